/*
 * Tests the image preview screen and provides the helpers that the download tests import. main
 * gives each call a new device id, starts the app through Device.start and waits until the grid
 * has items. position finds an image's grid index from the items' JSON "id". open clicks that
 * cell, follows to the PreviewScreenActivity and waits until either the title or the error is
 * visible. serverRow fetches the image's current row over HTTP, so counters that change between
 * tests are compared with live values. The tests cover the shown data, errors and retry, rating,
 * favourites, the catalogue line and the abuse link.
 */
package com.jalvobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvobex.helper.JSonEx;
import com.jalvobex.system.MP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Jobs 9, 10, 11 and 17: the image preview opened from a grid cell, its data, rating, favourites and abuse link. */
@RunWith(RobolectricTestRunner.class)
public class PreviewScreenTest {

	/** Starts the app as a device of its own (a new user on the stand-in); returns the main screen with its grid filled. */
	static MainActivity main() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The nanoTime suffix makes the device id differ on every call within a run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("h5-" + System.nanoTime());
		ActivityController<MainActivity> c = Device.start();
		assertNotNull(c);
		AdapterView<?> grid = (AdapterView<?>) c.get().findViewById(R.id.grid_view);
		// The adapter is null until loading finishes, so both conditions are needed.
		assertTrue(StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		return c.get();
	}

	/** Taps the grid cell of image id on the given screen; returns the preview once it shows its data or its error. */
	static PreviewScreenActivity open(Activity from, int id) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) from.findViewById(R.id.grid_view);
		int i = position(grid, id);
		// Clicks the view the adapter builds for that cell, so the cell's own click handling opens
		// the preview.
		grid.getAdapter().getView(i, null, (ViewGroup) grid).performClick();
		PreviewScreenActivity p = Device.follow(from, PreviewScreenActivity.class).get();
		// Either outcome ends the wait, so open also serves tests whose preview must fail.
		assertTrue(StandIn.await(() -> p.findViewById(R.id.title).getVisibility() == View.VISIBLE
				|| p.findViewById(R.id.error).getVisibility() == View.VISIBLE));
		return p;
	}

	/** The grid position of image id. */
	static int position(AdapterView<?> grid, int id) throws Exception {
		// Scans from index 0, comparing the id as a string, with no end check, so the id must be
		// in the grid. For example, with items of ids 3, 1, 2, position(grid, 1) returns 1.
		int i = 0;
		while (!new JSonEx((JSONObject) grid.getAdapter().getItem(i)).attr("id").equals("" + id)) i++;
		return i;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The image's row as the stand-in holds it now (its counters change as tests run). */
	static JSONObject serverRow(int id) {
		// Reads the whole body: the \A delimiter matches only at the start of input, so next()
		// returns everything. The body's response.row object is returned.
		try (InputStream in = new URL("http://api.wallpapers.example/images.get?id=" + id).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("response").getJSONObject("row");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void previewShowsTheImageAndItsData() throws Exception {
		MainActivity main = main();
		PreviewScreenActivity p = open(main, 1);
		assertEquals(View.GONE, p.findViewById(R.id.error).getVisibility());
		assertNotNull(((ImageView) p.findViewById(R.id.imagepreview)).getDrawable());
		assertEquals("Mountain lake", text(p, R.id.title));
		JSONObject row = serverRow(1);
		// Downloads, ratings and favourites are compared with the server's live row, since other
		// tests change them.
		assertEquals(row.getString("downloads"), text(p, R.id.score));
		assertEquals("Photo Bank", text(p, R.id.lc_text));
		assertEquals("Resolution: 1920x1080", text(p, R.id.imagesizerezol));
		assertEquals("Categories: Nature", text(p, R.id.cataloglist));
		ViewGroup tags = (ViewGroup) p.findViewById(R.id.tags);
		// Each tag is a Button child, in order; the first reads "lake" and the third "summer".
		assertEquals(3, tags.getChildCount());
		assertEquals("lake", ((Button) tags.getChildAt(0)).getText().toString());
		assertEquals("summer", ((Button) tags.getChildAt(2)).getText().toString());
		assertEquals(row.getJSONObject("rating").getString("u"), text(p, R.id.bt_positive));
		assertEquals(row.getJSONObject("rating").getString("d"), text(p, R.id.bt_negative));
		// Before any vote, the up button is enabled and the down button is shown.
		assertTrue(p.findViewById(R.id.bt_positive).isEnabled() && p.findViewById(R.id.bt_negative).isShown());
		assertEquals(row.getString("favorites"), text(p, R.id.favoritecount));
		assertEquals(View.GONE, p.findViewById(R.id.favorite_sign).getVisibility());
		// statistics.image counted the view that the screen showed
		int shown = Integer.parseInt(text(p, R.id.viewcount));
		assertTrue(StandIn.await(() -> serverRow(1).optInt("views") > shown));
	}

	@Test
	public void previewErrorsDisableTheButtons() throws Exception {
		MainActivity main = main();
		// an answer that cannot be read: the session the app holds is no longer known to the server
		String session = MP.GetParamsConst(main, "SESKEY", "null");
		MP.SetParamsConst(main, "SESKEY", "expired");
		PreviewScreenActivity p = open(main, 1);
		assertEquals("Could not load the image. Tap to retry.", text(p, R.id.error));
		assertFalse(p.findViewById(R.id.save).isEnabled() || p.findViewById(R.id.wallpaper).isEnabled()
				|| p.findViewById(R.id.favorite).isEnabled());
		// a tap on the error retries: with the session back the preview loads
		MP.SetParamsConst(main, "SESKEY", session);
		p.findViewById(R.id.error).performClick();
		assertTrue(StandIn.await(() -> p.findViewById(R.id.title).isShown()));
		// an image narrower than the screen
		RuntimeEnvironment.setQualifiers("w2000dp-h1200dp");
		PreviewScreenActivity narrow = open(main, 1);
		assertEquals(View.VISIBLE, narrow.findViewById(R.id.error).getVisibility());
		assertEquals(View.GONE, narrow.findViewById(R.id.title).getVisibility());
		assertFalse(narrow.findViewById(R.id.save).isEnabled() || narrow.findViewById(R.id.wallpaper).isEnabled());
	}

	@Test
	public void ratingUpAndDownShowTheNewCountAndHideTheOtherButton() throws Exception {
		MainActivity main = main();
		PreviewScreenActivity p = open(main, 1);
		// After the up vote, the count must be one higher and the down button gone; image 2 then
		// does the same with the down vote.
		int up = Integer.parseInt(text(p, R.id.bt_positive));
		p.findViewById(R.id.bt_positive).performClick();
		assertTrue(StandIn.await(() -> p.findViewById(R.id.bt_negative).getVisibility() == View.GONE));
		assertEquals("" + (up + 1), text(p, R.id.bt_positive));
		PreviewScreenActivity q = open(main, 2);
		int down = Integer.parseInt(text(q, R.id.bt_negative));
		q.findViewById(R.id.bt_negative).performClick();
		assertTrue(StandIn.await(() -> q.findViewById(R.id.bt_positive).getVisibility() == View.GONE));
		assertEquals("" + (down + 1), text(q, R.id.bt_negative));
		// opened again, each shows only the button used, disabled
		for (int[] c : new int[][] {{1, R.id.bt_positive, R.id.bt_negative}, {2, R.id.bt_negative, R.id.bt_positive}}) {
			PreviewScreenActivity again = open(main, c[0]);
			assertTrue(again.findViewById(c[1]).isShown());
			assertFalse(again.findViewById(c[1]).isEnabled());
			assertFalse(again.findViewById(c[2]).isShown());
		}
	}

	@Test
	public void favouriteAddThenRemove() throws Exception {
		MainActivity main = main();
		PreviewScreenActivity p = open(main, 2);
		ImageButton fav = (ImageButton) p.findViewById(R.id.favorite);
		// Both strings are fixed before the click: for example "4" gives "5" after adding and "4"
		// again after removing.
		String before = text(p, R.id.favoritecount), after = "" + (Integer.parseInt(before) + 1);
		fav.performClick();
		assertTrue(StandIn.await(() -> text(p, R.id.favoritecount).equals(after)));
		// The drawable is identified by the resource id it was created from.
		assertEquals(R.drawable.ic_bottom_favorite_ok, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, p.findViewById(R.id.favorite_sign).getVisibility());
		// opened again it shows the favourite; a tap there removes it
		PreviewScreenActivity q = open(main, 2);
		ImageButton fav2 = (ImageButton) q.findViewById(R.id.favorite);
		assertEquals(View.VISIBLE, q.findViewById(R.id.favorite_sign).getVisibility());
		assertEquals(R.drawable.ic_bottom_favorite_ok, shadowOf(fav2.getDrawable()).getCreatedFromResId());
		fav2.performClick();
		assertTrue(StandIn.await(() -> text(q, R.id.favoritecount).equals(before)));
		assertEquals(R.drawable.ic_bottom_favorite_no, shadowOf(fav2.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, q.findViewById(R.id.favorite_sign).getVisibility());
	}

	@Test
	public void catalogueLineDropsWhenACategoryIsUnknown() throws Exception {
		MainActivity main = main();
		// image 10 lies in Nature and in the disabled Archive, which the drawer's catalogue leaves out
		ShowTag tag = Robolectric.buildActivity(ShowTag.class, new Intent(main, ShowTag.class).putExtra("tag", "snow")).setup().get();
		AdapterView<?> grid = (AdapterView<?>) tag.findViewById(R.id.grid_view);
		assertTrue(StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
		PreviewScreenActivity p = open(tag, 10);
		assertEquals("Winter field", text(p, R.id.title));
		assertEquals(View.GONE, p.findViewById(R.id.cataloglist).getVisibility());
	}

	@Test
	public void abuseOpensTheImagesAbusePage() throws Exception {
		PreviewScreenActivity p = open(main(), 4);
		p.findViewById(R.id.bt_abuse).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The abuse URL ends with set_language taken from the LANG parameter, defaulting to "ru".
		assertEquals("http://wallpapers.example/feedback/abuse/image/4?set_language=" + MP.GetParamsConst(p, "LANG", "ru"), i.getDataString());
	}
}
