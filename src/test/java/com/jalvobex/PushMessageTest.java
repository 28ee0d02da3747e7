/*
 * Tests push handling by starting MyGcmListenerService with the message's key/value pairs as
 * intent extras, and tests ButtonReceiver by calling onReceive directly. PostedNotifications
 * shadows NotificationManager, so every posted notification is kept in posting order. device runs
 * before each test: it prepares the app, grants SET_WALLPAPER, makes JalvoBex/tmp and clears that
 * list. The tests check the downloaded wallpaper offer and its two outcomes, ButtonReceiver's
 * resolution types and file removal, how merge and unmerge change the subscription and the
 * Settings entry, and which action messages post anything.
 */
package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.Preference;

import com.jalvobex.notification.ButtonReceiver;
import com.jalvobex.system.MP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Push messages (jobs 31, 32), delivered as the device does: MyGcmListenerService started with the message data as extras. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushMessageTest.PostedNotifications.class)
public class PushMessageTest {

	/** Keeps every notification posted, also those cancelled right after (the download progress). */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * Static, so device clears it before each test; index 0 is the first notification a push
		 * posted.
		 */
		static final List<Notification> posted = new ArrayList<>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// Recorded before delegating, so a later cancel leaves the entry in this list.
			posted.add(notification);
			super.notify(tag, id, notification);
		}
	}

	private Application app;
	private NotificationManager nm;
	private File root;

	@Before
	public void device() throws Exception {
		app = Device.prepare();
		shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		root = new File(Environment.getExternalStorageDirectory(), "JalvoBex");
		new File(root, "tmp").mkdirs(); // made by SplashScreen at every app start
		PostedNotifications.posted.clear();
	}

	/**
	 * keyValues alternate key and value, so an odd count fails on k + 1. "from" is always set
	 * first.
	 */
	private void push(String... keyValues) {
		Intent i = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234");
		for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
		// The assertions read results straight after push, so the message's effects are expected
		// by the time startCommand returns.
		Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
	}

	private void send(android.app.PendingIntent pi) throws Exception {
		pi.send();
		// Idling the main looper lets the receiver or activity targeted by the PendingIntent run
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap wallpaper() {
		// The bitmap the shadow recorded for the system wallpaper; null while none has been set.
		return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	@Test
	public void wallpaperPushDownloadsOffersAndSetsOnTap() throws Exception {
		String[] msg = {"type", "wallpaper", "id", "7",
				"thumb", "http://api.wallpapers.example/files/wall_1_300x169.jpg",
				"walls", "http://api.wallpapers.example/files/wall_1_1920x1080.jpg",
				"wall_width_min", "1080", "wall_height_min", "1920", "walls_width", "1920", "walls_height", "1080",
				"resolution_type", "recomended"};
		push(msg);
		// The first notification posted is the download progress, titled downloads_picture with a
		// maximum of 100.
		Notification progress = PostedNotifications.posted.get(0);
		assertEquals(app.getString(R.string.downloads_picture), progress.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The file is named after the last segment of the "walls" URL and saved in JalvoBex/tmp.
		File saved = new File(root, "tmp/wall_1_1920x1080.jpg");
		assertTrue(saved.length() > 0);
		// The offer uses the push's "id", 7, as its notification id.
		Notification offer = shadowOf(nm).getNotification(7);
		assertEquals(app.getString(R.string.title_notifi_wallset), offer.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(offer.extras.getParcelable(Notification.EXTRA_PICTURE));

		send(offer.actions[0].actionIntent); // "no": only removes the offer
		assertNull(shadowOf(nm).getNotification(7));
		assertNull(wallpaper());

		push(msg); // the same picture again: the saved file is reused
		send(shadowOf(nm).getNotification(7).contentIntent);
		assertEquals(1920, wallpaper().getWidth());
		assertEquals(1080, wallpaper().getHeight());
		// For "recomended", the stored size comes from wall_width_min and wall_height_min (1080
		// and 1920), not from the picture's 1920x1080.
		assertEquals(1080, MP.get_WALLPAPER_CX(app));
		assertEquals(1920, MP.get_WALLPAPER_CY(app));
		assertNull(shadowOf(nm).getNotification(7));
		assertTrue(saved.exists()); // JalvoBex/tmp is not JalvoBex/.WallpapersSet
	}

	/**
	 * Writes an all-black RGB JPEG of the given size with the desktop ImageIO, making parent
	 * folders first; returns f so calls can be chained.
	 */
	private static File jpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private void tap(String type, File f, int w, int h) {
		// Simulates a tap on the set button: type 1, notification 3, target size w by h, source
		// size 1600x1200 given as strings, plus the resolution type and the file path.
		new ButtonReceiver().onReceive(app, new Intent(app, ButtonReceiver.class).putExtra("type", 1)
				.putExtra("notificationId", 3).putExtra("width", w).putExtra("height", h)
				.putExtra("src_width", "1600").putExtra("src_height", "1200")
				.putExtra("resolution_type", type).putExtra("tofile", f.getPath()));
	}

	@Test
	public void resolutionTypesSizesAndFileRemoval() throws Exception {
		File kept = jpeg(new File(root, "tmp/a.jpg"), 1600, 1200);
		// "original" sets the picture at its full 1600 width and resets the stored size to -1 for
		// both sides.
		tap("original", kept, 800, 600);
		assertEquals(1600, wallpaper().getWidth());
		assertEquals(-1, MP.get_WALLPAPER_CX(app));
		assertEquals(-1, MP.get_WALLPAPER_CY(app));
		// "recomended" also keeps the full picture but stores the asked 800x600.
		tap("recomended", kept, 800, 600);
		assertEquals(1600, wallpaper().getWidth());
		assertEquals(800, MP.get_WALLPAPER_CX(app));
		assertEquals(600, MP.get_WALLPAPER_CY(app));
		// A file in JalvoBex/tmp survives being set.
		assertTrue(kept.exists());

		File set = jpeg(new File(root, ".WallpapersSet/b.jpg"), 1600, 1200);
		tap("mobile", set, 400, 300);
		assertEquals(400, wallpaper().getWidth()); // sample size 4
		assertEquals(300, wallpaper().getHeight());
		assertEquals(-1, MP.get_WALLPAPER_CX(app));
		// A file in .WallpapersSet is deleted once it has been set.
		assertFalse(set.exists());
		// This path names .WallpapersSet, but .. leads to tmp/a.jpg; the file must survive, so the
		// folder text alone does not trigger deletion.
		File outside = new File(root, ".WallpapersSet/../tmp/a.jpg");
		tap("recomended", outside, 800, 600);
		assertTrue(kept.exists());

		// the largest power-of-two reduction that still covers the asked size
		assertEquals(800, ButtonReceiver.decodeFile(kept.getPath(), 401, 300).getWidth());
		assertEquals(1600, ButtonReceiver.decodeFile(kept.getPath(), 1, 601).getWidth());

		// "Keep set wallpapers" ticked in Settings: the set file stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SAVE_WALPAPERS_SET", true).commit();
		// Recreates the set file deleted above, this time with the keep preference on.
		set = jpeg(set, 1600, 1200);
		tap("mobile", set, 400, 300);
		assertTrue(set.exists());
	}

	@Test
	public void mergeAndUnmergeSwitchSubscriptionAndSettingsEntry() throws Exception {
		// Settings is built before the pushes, so the AUTH_CODE entry must change in place when a
		// message arrives.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference entry = settings.findPreference("AUTH_CODE");
		assertEquals(app.getString(R.string.s_auth_title), entry.getTitle());

		// A merge message turns the set-walls subscription on, retitles the entry and posts
		// notification 5 with the message's title and text; tapping it removes it.
		push("type", "noactmessage", "id", "5", "action", "merge", "title", "Linked", "message", "Set walls on");
		assertTrue(MP.GetSubscribeSetWalls(app));
		assertEquals(app.getString(R.string.s_noauth_title), entry.getTitle());
		assertEquals(app.getString(R.string.s_noauth_summary), entry.getSummary());
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("Linked", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Set walls on", n.extras.getString(Notification.EXTRA_TEXT));
		send(n.contentIntent);
		assertNull(shadowOf(nm).getNotification(5));

		// Other actions, such as "news", leave the subscription as it is.
		push("type", "noactmessage", "id", "6", "action", "news", "title", "News", "message", "Hello");
		assertTrue(MP.GetSubscribeSetWalls(app));
		assertNotNull(shadowOf(nm).getNotification(6));

		// Unmerge turns the subscription off, restores the entry's title and posts again under id
		// 5 with the new title.
		push("type", "noactmessage", "id", "5", "action", "unmerge", "title", "Unlinked", "message", "Set walls off");
		assertFalse(MP.GetSubscribeSetWalls(app));
		assertEquals(app.getString(R.string.s_auth_title), entry.getTitle());
		assertEquals("Unlinked", shadowOf(nm).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void actionMessageOpensLinkOnlyForUrl() throws Exception {
		push("type", "actmessage", "id", "9", "action", "rate", "title", "T", "message", "M", "url", "http://example.org/a");
		// An action message whose action is "rate" posts no notification at all.
		assertEquals(0, shadowOf(nm).size());

		push("type", "actmessage", "id", "9", "action", "url", "title", "News", "message", "Read", "url", "http://example.org/a");
		Notification n = shadowOf(nm).getNotification(9);
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the "url" message's notification opens ACTION_VIEW on the pushed URL.
		send(n.contentIntent);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.org/a", opened.getDataString());
	}
}
