package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvobex.colorpiker.calendarstock.ColorPickerDialog;
import com.jalvobex.colorpiker.calendarstock.ColorPickerSwatch;
import com.jalvobex.system.MP;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Main screen jobs (JOBS.md 3 to 8) from the start-up chain against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity act;

	@Before
	public void start() throws Exception {
		act = Device.start().get();
		assertTrue(StandIn.await(() -> grid() != null && grid().getAdapter() != null));
	}

	private GridView grid() {
		// Looked up on each call, so callers read the view that is in the layout right now.
		return (GridView) act.findViewById(R.id.grid_view);
	}

	/** Titles of the rows the grid shows. */
	private List<String> titles() throws Exception {
		List<String> t = new ArrayList<String>();
		ListAdapter a = grid().getAdapter();
		// Each row is a JSONObject; getString throws when "title" is missing, which fails the
		// test.
		for (int i = 0; i < a.getCount(); i++) t.add(((JSONObject) a.getItem(i)).getString("title"));
		return t;
	}

	private Object field(String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(act);
	}

	/** The request parameters of the last load, as sent. */
	private String sent() throws Exception {
		// Wrapping in '&' lets contains("&key=value&") match a whole pair even at the first or
		// last place; "&category=101&" cannot match category=1010.
		return "&" + field("params") + "&";
	}

	/**
	 * Runs a user action and waits until the grid is replaced by a new one and the requests it set
	 * off are answered (a new sort spinner reloads the entry once more when it is laid out).
	 */
	private void after(Runnable action) throws Exception {
		// The wait is for a different adapter object, so an action that refilled the same adapter
		// would fail the assertion even with new rows.
		final Object old = grid().getAdapter();
		action.run();
		assertTrue(StandIn.await(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter() != old && Device.settled()));
	}

	/** The request parameters the last drawer tap sent, before any reload it set off. */
	private String tapped;

	/**
	 * Clicks every drawer row whose Name matches exactly, then checks the screen title took that
	 * name.
	 */
	private void choose(final String entry) throws Exception {
		final ListView drawer = (ListView) act.findViewById(R.id.left_drawer);
		after(() -> {
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				if (((MenuItems) drawer.getAdapter().getItem(i)).Name.equals(entry)) drawer.performItemClick(null, i, i);
			}
			// ReflectionHelpers is used inside the Runnable because field() throws a checked
			// exception; params is read right after the click, before the reload that after()
			// waits for can change it.
			tapped = "&" + ReflectionHelpers.getField(act, "params") + "&";
		});
		assertEquals(entry, field("mTitle").toString());
	}

	private List<String> drawer() {
		List<String> names = new ArrayList<String>();
		// Reads the static MainMenu.Items list rather than the ListView's adapter.
		for (MenuItems m : MainMenu.Items) names.add(m.Name);
		return names;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk that adds the view itself before its children, so results come in
	 * layout-tree order.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	private TextView error() {
		TextView e = (TextView) act.findViewById(R.id.main_errors);
		// Null while the error view is hidden, so error().getText() fails at once when no error
		// shows.
		return e.getVisibility() == View.VISIBLE ? e : null;
	}

	@Test
	public void browseShowsSavedListThenEachKindOfDrawerEntry() throws Exception {
		assertEquals(150, grid().getAdapter().getCount());
		assertEquals("Mountain lake", titles().get(0));
		// thumbnails come from the stand-in
		final ImageView cell = (ImageView) grid().getChildAt(0);
		// Thumbnails load after the grid is filled, so this waits for the first cell's image.
		assertTrue(StandIn.await(() -> cell.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		assertEquals(Arrays.asList("New", "Popular", "Random", "Favourites", "Summer", "Collections", "Nature", "Cities", "Space", "Cars", "Textures"), drawer());
		assertEquals(11, ((ListView) act.findViewById(R.id.left_drawer)).getAdapter().getCount());

		choose("Nature");
		assertEquals(Arrays.asList("Mountain lake", "Green forest", "Sunny beach", "Pink flowers", "Winter field"), titles());
		assertTrue(sent().contains("&category=101&"));
		choose("Popular");
		// Popular sends a period with its order; the first load uses today.
		assertTrue(sent().contains("&order=popular&") && sent().contains("&date_create=today&"));
		assertEquals(25, titles().size());
		choose("Random");
		assertTrue(sent().contains("&order=random&") && !sent().contains("order_by"));
		assertEquals(150, titles().size());
		choose("Favourites");
		assertTrue(sent().contains("&filter=favorites&"));
		// An empty answer gives no rows and shows the not-found view.
		assertEquals(0, titles().size());
		assertEquals(View.VISIBLE, act.findViewById(R.id.notfound404).getVisibility());
		// a favourite of this user, as the preview screen would add it
		new java.net.URL("http://api.wallpapers.example/user.favorites?action=insert&id=7&session_key=" + MP.GetParamsConst(act, "SESKEY", "")).openStream().close();
		choose("Favourites");
		assertEquals(Arrays.asList("Red planet"), titles());
		choose("Summer");
		assertEquals(Arrays.asList("Mountain lake", "Sunny beach", "Pink flowers"), titles());
		choose("Collections");
		assertEquals(Arrays.asList("Sunny beach", "Mountain lake", "Pink flowers", "Galaxy", "Red planet", "Sports car", "Night city", "Old bridge"), titles());
		// The colour menu item is hidden while Collections shows.
		assertFalse(act._menu.findItem(R.id.item_color_piker).isVisible());
		choose("New");
		// tapped holds the parameters sent by the tap itself, so this checks that New did not keep
		// Popular's order.
		assertTrue("Popular's period is no sort order", tapped.contains("&order=default&"));
		assertEquals("Mountain lake", titles().get(0));
		assertFalse(sent().contains("category="));
	}

	private void sort(final int position) throws Exception {
		// Takes the first Spinner found in the window's view tree.
		final Spinner spinner = views(act.getWindow().getDecorView(), Spinner.class, new ArrayList<Spinner>()).get(0);
		after(() -> spinner.setSelection(position));
	}

	@Test
	public void sortSpinnerReordersTheGrid() throws Exception {
		sort(1);
		assertTrue(sent().contains("&order=views&"));
		assertEquals(Arrays.asList("Galaxy", "Sunny beach", "Sports car"), titles().subList(0, 3));
		sort(2);
		assertTrue(sent().contains("&order=favorites&"));
		assertEquals(Arrays.asList("Galaxy", "Sunny beach", "Sports car"), titles().subList(0, 3));
		sort(0);
		assertEquals("Mountain lake", titles().get(0));
		choose("Popular");
		// Under Popular the spinner picks the period: position 3 sends year and position 1 sends
		// week, and the shorter period drops rows such as Galaxy.
		sort(3);
		assertTrue(sent().contains("&order=popular&") && sent().contains("&date_create=year&"));
		assertEquals(Arrays.asList("Galaxy", "Sunny beach", "Sports car"), titles().subList(0, 3));
		assertFalse(titles().contains("Winter field"));
		sort(1);
		assertTrue(sent().contains("&date_create=week&"));
		assertEquals(Arrays.asList("Sunny beach", "Sports car", "Green forest", "Night city"), titles().subList(0, 4));
		assertFalse(titles().contains("Galaxy"));
	}

	@Test
	public void pagingAppendsNextPagesUntilTheLast() throws Exception {
		choose("Textures");
		assertEquals(150, titles().size());
		// Selecting the last row asks for the next page: 150 rows, then 300, then 320, where the
		// last page has only 20.
		for (final int total : new int[] {300, 320}) {
			grid().setSelection(grid().getAdapter().getCount() - 1);
			assertTrue(StandIn.await(() -> grid().getAdapter().getCount() == total));
		}
		assertEquals("Texture 1", titles().get(0));
		// Pages are appended in order: row index 150 is the first row of page two.
		assertEquals("Texture 151", titles().get(150));
		assertEquals("Texture 320", titles().get(319));
	}

	@Test
	public void refreshReloadsTheEntryAndBackAsksBeforeClosing() throws Exception {
		choose("Space");
		// Refresh keeps the entry and its title and loads the same two rows again.
		after(() -> act.onOptionsItemSelected(act._menu.findItem(R.id.item_menu_refresh)));
		assertEquals("Space", field("mTitle").toString());
		assertEquals(Arrays.asList("Galaxy", "Red planet"), titles());
		act.onBackPressed();
		// No leaves the screen open; the dialog handles the tap on the main looper, hence the
		// idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(act.isFinishing());
		act.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// only up to the tap's message: Yes destroys the image loader, so later layout passes of the closing screen are not ours to run
		for (int i = 0; i < 20 && !act.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(act.isFinishing());
	}

	@Test
	public void searchShowsMatchesAndClosingRestoresTheList() throws Exception {
		choose("Nature");
		final MenuItem item = act._menu.findItem(R.id.item_search);
		MenuItemCompat.expandActionView(item);
		final SearchView search = (SearchView) MenuItemCompat.getActionView(item);
		// Passing true submits the query, which reloads the grid with a query parameter.
		after(() -> search.setQuery("city", true));
		assertTrue(sent().contains("&query=city&"));
		assertEquals(Arrays.asList("Night city", "Old bridge"), titles());
		// a second search: neither answer may become the list that closing restores
		after(() -> search.setQuery("galaxy", true));
		assertEquals(Arrays.asList("Galaxy"), titles());
		after(() -> MenuItemCompat.collapseActionView(item));
		// Closing the search brings back the Nature rows from before the first search, not either
		// answer.
		assertEquals(Arrays.asList("Mountain lake", "Green forest", "Sunny beach", "Pink flowers", "Winter field"), titles());
	}

	/** Opens the colour menu and taps the swatch sent as value. */
	private void pickColour(final String value) throws Exception {
		act.onOptionsItemSelected(act._menu.findItem(R.id.item_color_piker));
		idle();
		ColorPickerDialog picker = (ColorPickerDialog) act.getFragmentManager().findFragmentByTag("cal");
		// The swatch is picked at the same index as its value, so this relies on the swatches in
		// the view tree being in the order of "values"; an unknown value gives -1 and get throws.
		final int i = Arrays.asList(picker.getArguments().getStringArray("values")).indexOf(value);
		final View swatch = views(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class, new ArrayList<ColorPickerSwatch>()).get(i);
		after(() -> swatch.performClick());
	}

	@Test
	public void colourFilterShortAndFullColoursAndSameColourRestores() throws Exception {
		act.onOptionsItemSelected(act._menu.findItem(R.id.item_color_piker));
		idle();
		ColorPickerDialog picker = (ColorPickerDialog) act.getFragmentManager().findFragmentByTag("cal");
		String[] values = picker.getArguments().getStringArray("values");
		// the saved short list (15) first, then the saved full list (24): value = RGB + 1
		assertEquals(39, values.length);
		assertEquals("4207335", values[0]);
		assertEquals("" + (0x1b1f3b + 1), values[15]);
		assertEquals(0xff4032e6, picker.getArguments().getIntArray("colors")[0]);
		// cancel with no colour chosen shows the unfiltered list
		final android.app.Dialog dialog = picker.getDialog();
		// Cancelling with no colour chosen still reloads, giving the unfiltered 150 rows.
		after(() -> dialog.cancel());
		assertEquals(150, titles().size());
		// a drawer choice drops the saved lists: the picker then shows the stand-in's
		choose("New");
		pickColour("16520196");
		// A value from the short list is sent as color_short, one from the full list as color:
		// 0x009688 + 1 = 38537.
		assertTrue(sent().contains("&color_short=16520196&") && !sent().contains("&color="));
		assertEquals(Arrays.asList("Sports car", "Red planet"), titles());
		pickColour("" + (0x009688 + 1));
		assertTrue(sent().contains("&color=38537&") && !sent().contains("color_short"));
		assertEquals(64, titles().size());
		for (int i = 0; i < 64; i++) assertEquals("009688", ((JSONObject) grid().getAdapter().getItem(i)).getString("hex"));
		// Picking the colour already in force drops the filter and returns to New's unfiltered
		// list.
		pickColour("38537");
		assertEquals(150, titles().size());
		assertEquals("Mountain lake", titles().get(0));
	}

	@Test
	public void colourMenuOfAFreeAccountWithPaidStatusOffersTheAccountType() throws Exception {
		// A "free" account type with paid status gets no picker; the denial dialog's positive
		// button opens the account type screen instead.
		MP.SetParamsConst(act, "SelectTypeAccaunt", "free");
		MP.SetPayStatus(act, true);
		act.onOptionsItemSelected(act._menu.findItem(R.id.item_color_piker));
		idle();
		assertEquals(null, act.getFragmentManager().findFragmentByTag("cal"));
		android.app.AlertDialog denial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.color_denied_title), shadowOf(denial).getTitle().toString());
		denial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(Device.follow(act, TypeAccauntActivity.class));
	}

	@Test
	public void errorsShowTheSavedListWithTheirText() throws Exception {
		// With an expired key the server's error text shows, and the grid keeps the 150 saved rows
		// rather than emptying.
		MP.SetParamsConst(act, "SESKEY", "expired");
		choose("Nature");
		assertEquals("Invalid session key", error().getText().toString());
		assertEquals(150, titles().size());
		assertEquals("Mountain lake", titles().get(0));

		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final ListView drawer = (ListView) act.findViewById(R.id.left_drawer);
		// Index 7 is Cities in the 11-entry drawer listed above.
		after(() -> drawer.performItemClick(null, 7, 7));
		assertEquals(act.getString(R.string.error_internet), error().getText().toString());
		assertEquals(150, titles().size());
	}

	@Test
	public void drawerRulesAndRequestParameters() throws Exception {
		// Parameters for LEVEL_L include the lowest and middle levels, limit 150, page 1 and the
		// session key, but never highest.
		String params = "&" + com.jalvobex.helper.Constants.BuildParams(act, com.jalvobex.helper.Constants.LEVEL_L) + "&";
		for (String p : new String[] {"&levels=lowest&", "&levels=middle&", "&limit=150&", "&page=1&", "&session_key=" + MP.GetParamsConst(act, "SESKEY", "") + "&"})
			assertTrue(p, params.contains(p));
		assertFalse(params.contains("highest"));

		// without paid status the "payment" category leaves the drawer and is excluded from requests
		MP.SetPayStatus(act, false);
		// BuildCatMenu rebuilds the drawer list from the current settings, so the removal shows
		// without a restart.
		act.BuildCatMenu();
		assertEquals(Arrays.asList("New", "Popular", "Random", "Favourites", "Summer", "Collections", "Nature", "Cities", "Space", "Textures"), drawer());
		choose("Nature");
		assertTrue(sent().contains("&not_category=104&"));
		// the category filter, the disabled state and the "free" account's shorter drawer
		new com.jalvobex.system.setPreference().SetCattoFilter(act, "101", false);
		MP.SetParamsConst(act, "SelectTypeAccaunt", "free");
		act.BuildCatMenu();
		assertEquals(Arrays.asList("New", "Popular", "Summer", "Cities", "Space", "Textures"), drawer());
		assertEquals(new java.util.HashSet<String>(Arrays.asList("101", "104")), com.jalvobex.helper.Constants.NoCats(act, true));
		assertEquals(new java.util.HashSet<String>(Arrays.asList("106")), com.jalvobex.helper.Constants.DisableCats(act));
		assertEquals(5, MainMenu.Items_all.size());
		choose("Summer");
		// Summer is sent as a query with both excluded categories, and that answer has no rows.
		assertTrue(sent().contains("&query_boolean=0&") && sent().contains("&query=Summer&"));
		assertTrue(sent().contains("&not_category=101&") && sent().contains("&not_category=104&"));
		assertEquals(0, titles().size());
		// the safe filter keeps "highest" categories out of the drawer
		com.jalvobex.system.SDFiles files = new com.jalvobex.system.SDFiles(act);
		// replace changes every "middle" level in the saved catalog to "highest", so with the safe
		// filter on Space leaves the drawer, and turning the filter off brings it back.
		files.savedToExternal(files.loadFromExternal("Catalog.json", null).replace("\"middle\"", "\"highest\""), "Catalog.json", null);
		act.BuildCatMenu();
		assertEquals(Arrays.asList("New", "Popular", "Summer", "Cities", "Textures"), drawer());
		MP.SetSafeFilter(act, false);
		act.BuildCatMenu();
		assertEquals(Arrays.asList("New", "Popular", "Summer", "Cities", "Space", "Textures"), drawer());
	}
}
