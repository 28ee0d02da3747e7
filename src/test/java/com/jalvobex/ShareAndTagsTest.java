/*
 * Covers sharing an image from the preview screen to apps registered in Robolectric's package
 * manager. It also covers opening a tag's own image grid from the preview and the row wrapping of
 * TagsLayout. Preview screens come from PreviewScreenTest.open on PreviewScreenTest.main. install
 * registers share targets, and choose taps one in the share dialog's grid and returns the intent
 * it started. The extras differ by target, so each target app is checked on its own.
 */
package com.jalvobex;

import static com.jalvobex.PreviewScreenTest.main;
import static com.jalvobex.PreviewScreenTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.jalvobex.helper.JSonEx;
import com.jalvobex.helper.Utils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.utils.ShareHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Jobs 15 and 16: share through the apps on the device, and a tag's own image grid. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndTagsTest {

	/** Installs an app with an activity that takes ACTION_SEND of the given types, as a device has it. */
	static void install(String pkg, String... types) throws Exception {
		// Each app gets a single activity named pkg + ".Send", the name choose expects.
		ComponentName c = new ComponentName(pkg, pkg + ".Send");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		for (String type : types) {
			IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
			f.addDataType(type);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
		}
	}

	/** Picks the app of package pkg in the share grid and returns the intent it was started with. */
	static Intent choose(PreviewScreenActivity p, String pkg) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) d.findViewById(R.id.resolver_grid);
		int i = 0;
		while (!((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName.equals(pkg)) i++;
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		// Picking an app closes the dialog and starts an explicit intent to that app's Send
		// activity.
		assertFalse(d.isShowing());
		Intent sent = shadowOf(p).getNextStartedActivity();
		assertEquals(new ComponentName(pkg, pkg + ".Send"), sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent;
	}

	@Test
	public void shareSendsTheImageToThePickedApp() throws Exception {
		PreviewScreenActivity p = open(main(), 1);
		p.onOptionsItemSelected(new RoboMenuItem(R.id.item_share));
		// With no app installed, the share action shows only a toast.
		assertEquals("No apps to share with", ShadowToast.getTextOfLatestToast());
		install("com.twitter.android", "image/*");
		install("com.example.mail", "image/*", "text/html");
		install("com.example.notes", "image/*");
		p.onOptionsItemSelected(new RoboMenuItem(R.id.item_share));
		assertEquals(3, ((GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resolver_grid)).getAdapter().getCount());
		Intent twitter = choose(p, "com.twitter.android");
		// The shared stream is image 1's preview file, cached under JalvoBex/.Preview/ in the
		// image loader's storage folder.
		Uri preview = Uri.fromFile(new File(StorageUtils.getOwnCacheDirectory(p, "JalvoBex/.Preview/"), "wall_1_320x180.jpg"));
		assertEquals(preview, twitter.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue("the sent file is the cached preview", new File(preview.getPath()).isFile());
		String text = twitter.getStringExtra(Intent.EXTRA_TEXT);
		// The first target gets the image link, then hashtags that end with the image's tags lake,
		// mountains and summer.
		assertTrue(text, text.startsWith("http://wallpapers.example/image/1 #") && text.endsWith("#Картинки #lake #mountains #summer"));
		assertEquals("Share", twitter.getStringExtra(Intent.EXTRA_SUBJECT));
		p.onOptionsItemSelected(new RoboMenuItem(R.id.item_share));
		Intent mail = choose(p, "com.example.mail");
		// The mail target gets two links on separate lines and the file name as subject, unlike
		// the other targets.
		assertEquals("http://wallpapers.example/image/1\nhttp://wallpapers.example/", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("wall_1_320x180.jpg", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		p.onOptionsItemSelected(new RoboMenuItem(R.id.item_share));
		Intent notes = choose(p, "com.example.notes");
		// The notes target gets only the link, plus the same stream.
		assertEquals("http://wallpapers.example/image/1", notes.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(preview, notes.getParcelableExtra(Intent.EXTRA_STREAM));
		// hashtags: spaces dropped, tags under 3 letters left out; no tags leave the single space
		new ShareHelper(p, "S", "u", "http://h/a.jpg", new String[] {"big cat", "ab", "sea"}).share();
		assertTrue(choose(p, "com.twitter.android").getStringExtra(Intent.EXTRA_TEXT).endsWith("#Картинки #bigcat #sea"));
		new ShareHelper(p, "S", "u", "http://h/a.jpg", null).share();
		assertTrue(choose(p, "com.twitter.android").getStringExtra(Intent.EXTRA_TEXT).endsWith("#Картинки "));
	}

	@Test
	public void tagOpensItsImagesPagedLikeTheMainGrid() throws Exception {
		PreviewScreenActivity p = open(main(), 1000);
		ViewGroup tags = (ViewGroup) p.findViewById(R.id.tags);
		assertEquals("texture", ((android.widget.Button) tags.getChildAt(0)).getText().toString());
		tags.getChildAt(0).performClick();
		ShowTag tag = Device.follow(p, ShowTag.class).get();
		assertEquals("texture", tag.getTitle().toString());
		GridView grid = (GridView) tag.findViewById(R.id.grid_view);
		// the first page, and the next one loaded as the grid shows
		assertTrue(StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 300));
		grid.setSelection(290);
		assertTrue(StandIn.await(() -> grid.getAdapter().getCount() == 320));
		Set<String> ids = new HashSet<String>();
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) ids.add(new JSonEx((JSONObject) a.getItem(i)).attr("id"));
		// A set of 320 distinct ids, from 1000 to 1319, shows that the second page added new
		// images and did not repeat the first.
		assertEquals(320, ids.size());
		assertTrue(ids.contains("1000") && ids.contains("1319"));
		// back on the preview, Save still offers and saves this image
		tag.finish();
		p.findViewById(R.id.save).performClick();
		assertEquals("1920x1080", PreviewDownloadsTest.pickSize(0).get(0));
		assertTrue(StandIn.await(() -> new Utils(p).getFilePaths().toString().contains("/wall_1000_1920x1080.jpg")));
	}

	@Test
	public void tagsLayoutWrapsTagsIntoRows() {
		TagsLayout layout = new TagsLayout(RuntimeEnvironment.getApplication());
		int[][] sizes = {{40, 10}, {40, 20}, {30, 15}, {10, 10}};
		for (int[] s : sizes) {
			View v = new View(RuntimeEnvironment.getApplication());
			v.setLayoutParams(new ViewGroup.LayoutParams(s[0], s[1]));
			layout.addView(v);
		}
		// The fourth child is GONE, so it takes no place and adds nothing to the measured size.
		layout.getChildAt(3).setVisibility(View.GONE);
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 7 px gaps (7 dp at mdpi): 40 + 7 + 40 fits in 100, the third starts a row below the taller first row
		assertEquals(47, layout.getChildAt(1).getLeft());
		assertEquals(0, layout.getChildAt(1).getTop());
		assertEquals(0, layout.getChildAt(2).getLeft());
		assertEquals(27, layout.getChildAt(2).getTop());
		assertEquals(100, layout.getMeasuredWidth());
		assertEquals(42, layout.getMeasuredHeight());
	}
}
