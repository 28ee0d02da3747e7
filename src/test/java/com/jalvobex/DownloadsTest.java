/*
 * Checks that the downloads screen opened from the main menu lists only the wallpapers saved in
 * the app's pictures folder, and that tapping one opens a pager over the same set at the tapped
 * image. It writes three files into external storage and follows each started activity with
 * Device.follow. It idles the main looper after a page change so the pager has applied it before
 * the checks.
 */
package com.jalvobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvobex.downloadslist.DownloadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** Job 18: the saved wallpapers from the main menu, and the pager over them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Test
	public void downloadsListsTheSavedWallpapersAndPagesThroughThem() throws Exception {
		MainActivity main = PreviewScreenTest.main();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JalvoBex");
		// mkdirs does nothing when the folder is already there, so a second run does not fail
		// here.
		dir.mkdirs();
		// notes.txt also gets JPEG bytes, so the count of 2 below shows the list is chosen by file
		// name, not by content.
		for (String name : new String[] {"wall_1_1920x1080.jpg", "wall_2_1280x800.jpg", "notes.txt"}) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_downloads));
		DownloadsActivity downloads = Device.follow(main, DownloadsActivity.class).get();
		GridView grid = (GridView) ((ViewGroup) downloads.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second of the two images, so the pager opening on item 1 shows the
		// tapped one.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		FullScreenViewActivity full = Device.follow(downloads, FullScreenViewActivity.class).get();
		assertTrue(full.getActionBar().isShowing());
		ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// Runs whatever the page change posted to the main looper before the checks read the
		// pager.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
	}
}
