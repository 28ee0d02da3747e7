/*
 * Checks the category filter screen and the comma list of filtered-out category ids that it
 * stores. The rows, drawer and gridWithout helpers turn the filter list, the main screen's drawer
 * and its image grid into plain values to assert on. Both drawer and gridWithout read
 * SettingsTest.main, so SettingsTest.openEntry must have run first to set it. One test unticks a
 * category, follows the change into the drawer and a refreshed grid, then ticks it back. The other
 * calls setPreference.SetCattoFilter directly and reads the list back through MP.GetCatalogFilter
 * and MP.inCatalogFilter.
 */
package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Job 23: the category filter screen, and the filter list rules it stores through. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFilterTest {

	/** Each row as "name count ticked/unticked enabled/disabled". */
	static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row each time, so the checkbox
			// state read here comes from the adapter's current data and not from a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			CheckBox box = row.findViewById(R.id.checkBox);
			// No separator goes between the checkbox text and the code view's text, so any space
			// between name and count comes from those views; only " ticked" or " unticked" and "
			// disabled" are added here.
			r.add(box.getText() + ((TextView) row.findViewById(R.id.code)).getText().toString() + " "
					+ (box.isChecked() ? "ticked" : "unticked") + (box.isEnabled() ? "" : " disabled"));
		}
		return r;
	}

	static List<String> drawer() {
		// Reads the drawer of the main screen that SettingsTest keeps and collects each item's
		// Name in adapter order.
		ListAdapter a = ((ListView) SettingsTest.main.findViewById(R.id.left_drawer)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) names.add(((MenuItems) a.getItem(i)).Name);
		return names;
	}

	/** True when the grid shows images and none of them is in the category. */
	static boolean gridWithout(int category) {
		ListAdapter a = ((GridView) SettingsTest.main.findViewById(R.id.grid_view)).getAdapter();
		// An absent or empty adapter counts as false, so a grid that has not loaded yet never
		// passes; this keeps StandIn.await waiting after a refresh.
		if (a == null || a.getCount() == 0) return false;
		for (int i = 0; i < a.getCount(); i++) {
			// The \b boundaries match the id as a whole number in the array text: 101 matches
			// [7,101] but not [1010].
			if (((JSONObject) a.getItem(i)).optJSONArray("categories_ids").toString().matches(".*\\b" + category + "\\b.*")) return false;
		}
		return true;
	}

	static void backToMain() {
		// Drives the kept main screen through pause, stop, restart, start and resume, the sequence
		// of coming back to it from another screen; the drawer checks that follow expect the new
		// filter there.
		SettingsTest.mainScreen.pause().stop().restart().start().resume();
	}

	@Test
	public void untickedCategoryLeavesDrawerAndRequests() throws Exception {
		SettingsFilterActivity f = SettingsTest.openEntry("FILTER_CATEGORY", SettingsFilterActivity.class);
		ListView list = (ListView) f.findViewById(R.id.list);
		assertEquals("Cars (1) ticked", rows(list).get(3));
		// Without paid status (a "free" account) the paid category is forbidden.
		MP.SetPayStatus(f, false);
		// Reopened so the rows are built again after the pay status change.
		f = SettingsTest.openEntry("FILTER_CATEGORY", SettingsFilterActivity.class);
		list = (ListView) f.findViewById(R.id.list);
		assertEquals(List.of("Nature (5) +2 ticked", "Cities (2) ticked", "Space (3) +1 ticked",
				"Cars (1) unticked disabled", "Textures (320) +20 ticked"), rows(list));
		assertTrue(drawer().contains("Nature"));
		assertFalse(gridWithout(101));

		// Unticking the box takes Nature out; the forbidden Cars row does not react.
		View nature = list.getAdapter().getView(0, null, list);
		nature.findViewById(R.id.checkBox).performClick();
		// Nature is category 101; the stored list keeps the default "0" first and ends every id
		// with a comma.
		assertEquals("0,101,", MP.GetCatalogFilter(f));
		// A click on the disabled Cars row, at position 3, must leave the list as it was.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals("0,101,", MP.GetCatalogFilter(f));

		backToMain();
		assertFalse(drawer().contains("Nature"));
		assertTrue(drawer().contains("Cities"));
		// The refresh item reloads the grid; gridWithout turns true only once images show again
		// and none of them carries 101.
		SettingsTest.main.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_refresh));
		assertTrue(StandIn.await(() -> gridWithout(101)));

		// Tapping the row ticks it back in.
		f = SettingsTest.openEntry("FILTER_CATEGORY", SettingsFilterActivity.class);
		list = (ListView) f.findViewById(R.id.list);
		assertEquals("Nature (5) +2 unticked", rows(list).get(0));
		// A click on the row itself, not just on its checkbox, toggles it; removing 101 leaves
		// only the default "0,".
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("0,", MP.GetCatalogFilter(f));
		assertEquals("Nature (5) +2 ticked", rows(list).get(0));
		backToMain();
		assertTrue(drawer().contains("Nature"));
	}

	@Test
	public void filterListRules() {
		Context c = RuntimeEnvironment.getApplication();
		// SetCattoFilter(context, id, ticked) writes the list that GetCatalogFilter returns; false
		// adds the id and true removes it.
		setPreference p = new setPreference();
		// Nothing stored: only "0" is listed.
		assertFalse(MP.inCatalogFilter(c, "0"));
		assertTrue(MP.inCatalogFilter(c, "101"));
		p.SetCattoFilter(c, "101", false);
		p.SetCattoFilter(c, "9", false);
		// Unticked ids are appended after the default in call order.
		assertEquals("0,101,9,", MP.GetCatalogFilter(c));
		// Unticking again keeps one entry; whole ids only.
		p.SetCattoFilter(c, "101", false);
		// Unticking 101 again moves it to the end instead of adding a second entry: "0,101,9,"
		// becomes "0,9,101,".
		assertEquals("0,9,101,", MP.GetCatalogFilter(c));
		assertFalse(MP.inCatalogFilter(c, "101"));
		// Ids match whole: 10 and 1 begin like 101, yet both still pass.
		assertTrue(MP.inCatalogFilter(c, "10"));
		assertTrue(MP.inCatalogFilter(c, "1"));
		// Ticking removes it; ticking one that is not listed changes nothing.
		p.SetCattoFilter(c, "101", true);
		assertEquals("0,9,", MP.GetCatalogFilter(c));
		assertTrue(MP.inCatalogFilter(c, "101"));
		// Ticking 5, which is not listed, leaves the string unchanged.
		p.SetCattoFilter(c, "5", true);
		assertEquals("0,9,", MP.GetCatalogFilter(c));
		assertFalse(MP.inCatalogFilter(c, "9"));
	}
}
