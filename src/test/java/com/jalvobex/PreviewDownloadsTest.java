/*
 * Tests the preview screen's three download paths under Robolectric: Save, Set as wallpaper and
 * the full view. Each test starts a fresh main screen and opens an image through
 * PreviewScreenTest's main, open and position helpers. Save and wallpaper then show a size dialog,
 * which pickSize reads and answers. The test waits for the resulting file, notification or started
 * activity and checks the picture's decoded bounds with size. MediaProvider records each path that
 * a media scan passes to call. The cancel test blocks the download thread through
 * ShadowLog.stream, so the cancel arrives while the file is only partly written.
 */
package com.jalvobex;

import static com.jalvobex.PreviewScreenTest.main;
import static com.jalvobex.PreviewScreenTest.open;
import static com.jalvobex.PreviewScreenTest.position;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvobex.helper.JSonEx;
import com.jalvobex.system.MP;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 12, 13 and 14: save, set as wallpaper and full view, each downloading the picked size. */
@RunWith(RobolectricTestRunner.class)
public class PreviewDownloadsTest {

	/** The device's media provider, as far as the media scan uses it: records the scanned files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static and never cleared here, so the save test checks contains rather than the list's
		 * size. Synchronized so that call can add while the test thread reads it inside
		 * StandIn.await.
		 */
		static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
			return out;
		}

		/**
		 * The remaining provider methods do nothing: onCreate returns true so the provider can be
		 * set up, queries give no cursor and writes change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The sizes the size dialog lists; picks the one at index pick. */
	static List<String> pickSize(int pick) {
		// Takes the newest AlertDialog, so this must run after the click that opens the size
		// dialog; its list items are cast to String.
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		List<String> sizes = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sizes.add((String) list.getAdapter().getItem(i));
		// Clicks a freshly built view of the item, passing pick as both position and id. The sizes
		// are collected before the click, so the whole list is returned even after the dialog
		// closes.
		list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
		return sizes;
	}

	static int[] size(File f) {
		// inJustDecodeBounds reads only the stored width and height without building a bitmap; the
		// result is {width, height}.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[] {o.outWidth, o.outHeight};
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveDownloadsThePickedSizeToPictures() throws Exception {
		// Registers MediaProvider under the "media" authority, so the app's scan call after saving
		// reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MainActivity m = main();
		// the grid has cached image 1's thumbnail, as a user sees it before opening the picture
		AdapterView<?> grid = (AdapterView<?>) m.findViewById(R.id.grid_view);
		String thumb = new JSonEx((JSONObject) grid.getAdapter().getItem(position(grid, 1))).attr("thumbnails");
		// The notification's large icon is checked below, so this waits until the thumbnail URL is
		// in the image loader's disk cache before the preview opens.
		assertTrue(StandIn.await(() -> ImageLoader.getInstance().getDiskCache().get(thumb) != null));
		PreviewScreenActivity p = open(m, 1);
		p.findViewById(R.id.save).performClick();
		// the original size first, then every smaller one the server offers
		assertEquals(Arrays.asList("1920x1080", "1600x900", "1280x720", "1024x576", "800x450", "640x360", "480x270", "320x180"), pickSize(2));
		// Path built as Pictures/JalvoBex/wall_<id>_<size>.jpg: image 1 at the size picked above,
		// index 2, which is 1280x720.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JalvoBex/wall_1_1280x720.jpg");
		NotificationManager nm = (NotificationManager) p.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Notification id 1 must exist with the title "Picture saved" before its file and icon are
		// checked.
		assertTrue(StandIn.await(() -> shadowOf(nm).getNotification(1) != null
				&& "Picture saved".equals(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE))));
		assertArrayEquals(new int[] {1280, 720}, size(saved));
		// the large icon is that thumbnail (the stand-in's #3a6ea5), not the not-found picture
		Bitmap icon = ((BitmapDrawable) shadowOf(nm).getNotification(1).getLargeIcon().loadDrawable(p)).getBitmap();
		// Compares the centre pixel with 0x3a, 0x6e, 0xa5 by the summed absolute channel
		// difference. For example, (0x3c, 0x6d, 0xa2) gives 2+1+3=6, which is under 30 and passes.
		// The message shows the pixel in hex.
		int centre = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		assertTrue(Integer.toHexString(centre), Math.abs(Color.red(centre) - 0x3a) + Math.abs(Color.green(centre) - 0x6e) + Math.abs(Color.blue(centre) - 0xa5) < 30);
		// The notification's tap intent must view the saved file's own file uri.
		Intent view = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertTrue(StandIn.await(() -> MediaProvider.scanned.contains(saved.getAbsolutePath())));
		// the network goes away: Save shows the error and disables the buttons, on the UI thread
		shadowOf((ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		p.findViewById(R.id.save).performClick();
		pickSize(2);
		// Waits on favourite becoming disabled, then checks that the error shows and that Save is
		// disabled too.
		assertTrue(StandIn.await(() -> !p.findViewById(R.id.favorite).isEnabled()));
		assertEquals(View.VISIBLE, p.findViewById(R.id.error).getVisibility());
		assertFalse(p.findViewById(R.id.save).isEnabled());
	}

	@Test
	public void setAsWallpaperHandsTheDownloadedFileToTheSystem() throws Exception {
		MainActivity m = main();
		PreviewScreenActivity p = open(m, 1);
		p.findViewById(R.id.wallpaper).performClick();
		pickSize(2);
		// A ProgressDialog shows while the wallpaper size downloads.
		assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent[] started = new Intent[1];
		// A lambda cannot assign a local variable, so the intent goes into a one-element array.
		// getNextStartedActivity consumes the intent, so it must be kept on the first non-null
		// result.
		assertTrue(StandIn.await(() -> (started[0] = shadowOf(p).getNextStartedActivity()) != null));
		// The progress dialog is closed by the time the system activity starts.
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_ATTACH_DATA, started[0].getAction());
		assertEquals("image/*", started[0].getType());
		File file = new File(started[0].getData().getPath());
		// Wallpaper downloads go to external storage under JalvoBex/.WallpapersSet, named like
		// saved files.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "JalvoBex/.WallpapersSet/wall_1_1280x720.jpg"), file);
		assertArrayEquals(new int[] {1280, 720}, size(file));
		// Exactly one activity was started.
		assertNull(shadowOf(p).getNextStartedActivity());

		// another picture while the session has expired: the refused answer downloads nothing
		PreviewScreenActivity p2 = open(m, 2);
		// Only this screen's session key is replaced, so the request for image 2 is refused.
		MP.SetParamsConst(p2, "SESKEY", "expired");
		p2.findViewById(R.id.wallpaper).performClick();
		pickSize(2);
		// Clears the recorded dialogs, so the null check below sees only dialogs shown after this
		// point.
		ShadowDialog.reset();
		File answer = new File(Environment.getExternalStorageDirectory(), "JalvoBex/Json/2_getUrlfromDownloads.json");
		// The Json answer file for image 2 must be written, together with Device.settled, before
		// the absence of a dialog or activity is checked.
		assertTrue(StandIn.await(() -> answer.exists() && Device.settled()));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(p2).getNextStartedActivity());
	}

	@Test
	public void fullViewOpensALargeImageAtTheFirstSmallerSize() throws Exception {
		// No size dialog here: tapping the picture starts the download at once.
		PreviewScreenActivity p = open(main(), 3);
		p.findViewById(R.id.imagepreview).performClick();
		assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Intent[] started = new Intent[1];
		assertTrue(StandIn.await(() -> (started[0] = shadowOf(p).getNextStartedActivity()) != null));
		// The full view gets the downloaded file's path in the "imageFilePath" extra.
		File file = new File(started[0].getStringExtra("imageFilePath"));
		// Full-view files go to the app's own cache directory under JalvoBex/.Preview/.
		assertEquals(new File(StorageUtils.getOwnCacheDirectory(p, "JalvoBex/.Preview/"), "wall_3_2560x1440.jpg"), file);
		assertArrayEquals(new int[] {2560, 1440}, size(file));
		// Builds ShowFullImages from the very intent the preview started, then idles the main
		// looper so posted work finishes before the action bar is read.
		ShowFullImages full = Robolectric.buildActivity(ShowFullImages.class, started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View photo = full.findViewById(R.id.iv_photo);
		// The action bar starts hidden and each tap toggles it.
		assertFalse(full.getSupportActionBar().isShowing());
		tap(photo);
		assertTrue(full.getSupportActionBar().isShowing());
		tap(photo);
		assertFalse(full.getSupportActionBar().isShowing());
	}

	static void tap(View v) {
		// A down and an up at the view's centre, sharing downTime t, 50 ms apart, with no modifier
		// state.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	@Test
	public void cancellingTheFullViewDownloadDeletesThePart() throws Exception {
		PreviewScreenActivity p = open(main(), 1);
		// holds the download thread at its first progress line, so the cancel comes mid-download
		CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
		// Output is discarded; only println(String) is overridden, so only lines written that way
		// are inspected.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// The getCount check makes only the first progress line block; later lines pass
				// straight through.
				if (line.contains("Progress: ") && reached.getCount() > 0) {
					reached.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						// An interrupt while blocked surfaces as an AssertionError on the logging
						// thread.
						throw new AssertionError(e);
					}
				}
			}
		};
		try {
			p.findViewById(R.id.imagepreview).performClick();
			assertTrue(StandIn.await(() -> reached.getCount() == 0));
			File part = new File(StorageUtils.getOwnCacheDirectory(p, "JalvoBex/.Preview/"), "wall_1_1920x1080.jpg");
			// Mid-download, the partly written file already sits at its final name.
			assertTrue(part.exists());
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Cancel is pressed and the main looper is idled while the download thread is still
			// held. Only then is the thread released, so it resumes after the cancel and must
			// delete the partial file.
			progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			release.countDown();
			assertTrue(StandIn.await(() -> !part.exists()));
			assertFalse(progress.isShowing());
			assertNull(shadowOf(p).getNextStartedActivity());
			// the picture can be tapped again: the full view opens
			p.findViewById(R.id.imagepreview).performClick();
			assertTrue(StandIn.await(() -> shadowOf(p).getNextStartedActivity() != null));
		} finally {
			// Runs even if an assertion failed, so the download thread is never left blocked.
			// countDown at zero has no effect, so the second release is harmless. The null stream
			// restores the default log output.
			release.countDown();
			ShadowLog.stream = null;
		}
	}
}
