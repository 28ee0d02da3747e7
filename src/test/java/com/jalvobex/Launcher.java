/*
 * Runs the start-up chain once and prints what it reached instead of asserting. It prints either
 * the splash screen's error text or the main screen's title, drawer entry names, grid image count
 * and any error shown. The title is read from the private mTitle field by reflection.
 */
package com.jalvobex;

import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): runs the app from SplashScreen under Robolectric against the API
 * stand-in and prints what the main screen shows. Left out of `mvn test`; run with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> main = Device.start();
		// Null from Device.start means the splash stayed on its error, and Device.lastSplash still
		// holds that screen.
		if (main == null) {
			System.out.println("Splash screen: " + ((TextView) Device.lastSplash.findViewById(R.id.splash_error)).getText());
			return;
		}
		MainActivity act = main.get();
		GridView grid = (GridView) act.findViewById(R.id.grid_view);
		// The wait's result is ignored: if the grid never gets an adapter, the count below prints
		// 0 and the run does not fail.
		StandIn.await(() -> grid != null && grid.getAdapter() != null);
		java.lang.reflect.Field title = MainActivity.class.getDeclaredField("mTitle");
		title.setAccessible(true);
		System.out.println("Main screen: " + title.get(act));
		ListAdapter drawer = ((android.widget.ListView) act.findViewById(R.id.left_drawer)).getAdapter();
		// The null check in the loop condition prints no entries when the drawer has no adapter.
		for (int i = 0; drawer != null && i < drawer.getCount(); i++) {
			System.out.println("  drawer: " + ((MenuItems) drawer.getItem(i)).Name);
		}
		System.out.println("  images in the grid: " + (grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()));
		TextView error = (TextView) act.findViewById(R.id.main_errors);
		if (error != null && error.getVisibility() == android.view.View.VISIBLE) System.out.println("  error: " + error.getText());
	}
}
