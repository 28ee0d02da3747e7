/*
 * Runs start-up from SplashScreen under Robolectric and checks what it leaves behind: session
 * values stored through MP, JSON lists written to external storage, and the MainActivity it
 * starts. Other tests cover a server refusal and a retry from the error view, an offline start,
 * and the permission request on first start. rows reads a saved list file back as its response
 * rows. stopped runs the services started so far, then reports whether the splash has shown its
 * error or is finishing.
 */
package com.jalvobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.jalvobex.system.MP;
import com.jalvobex.system.SDFiles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 1: the start-up chain from SplashScreen against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashChainTest {

	@Before
	public void freshProcess() throws Exception {
		Device.forgetReceivers();
	}

	static List<JSONObject> rows(String file) throws Exception {
		// A null file means the chain never wrote it, and the test fails naming the file; the rows
		// sit under response.rows.
		String json = new SDFiles(Device.prepare()).loadFromExternal(file, null);
		assertNotNull(file, json);
		JSONArray rows = new JSONObject(json).getJSONObject("response").getJSONArray("rows");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
		return list;
	}

	private static TextView error(SplashScreen splash) {
		return (TextView) splash.findViewById(R.id.splash_error);
	}

	private static boolean stopped(SplashScreen splash) {
		// Each check first runs the services started so far; the chain counts as stopped when the
		// error view is visible or the splash is finishing, which covers both failure and success.
		Device.runStartedServices();
		return error(splash).getVisibility() == View.VISIBLE || splash.isFinishing();
	}

	@Test
	public void chainSavesTheListsAndOpensTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = Device.start();
		assertNotNull("MainActivity started", main);
		assertTrue(Device.lastSplash.isFinishing());
		// firststart 1 and offline "0" in MainActivity's intent mark a first start with a network.
		assertEquals(1, main.getIntent().getIntExtra("firststart", 0));
		assertEquals("0", main.getIntent().getStringExtra("offline"));

		Context app = Device.prepare();
		assertEquals(32, MP.GetParamsConst(app, "SESKEY", "").length());
		assertFalse(MP.GetParamsConst(app, "UID", "").isEmpty());
		assertEquals("1.0", MP.GetAppVersion(app));
		assertFalse("the installed app is the current one", MP.GetAppUpdateIs(app));
		assertTrue("an ads account sees the paid categories", MP.GetPayStatus(app));
		// No saved category row may have "highest" as its levels value.
		for (JSONObject cat : rows("Catalog.json")) {
			assertFalse("levels asked: lowest and middle", "highest".equals(cat.getString("levels")));
		}
		assertEquals(150, rows("ListImages.json").size());
		assertFalse(rows("ColorList.json").isEmpty());
		assertFalse(rows("ShortColorList.json").isEmpty());
	}

	@Test
	public void freeAccountWithoutPaymentGetsNoImagesOfPaidCategories() throws Exception {
		// The account type is stored before start, so the chain runs as a free account and the pay
		// status then reads false.
		MP.SetAccauntType(Device.prepare(), "free");
		assertNotNull(Device.start());
		Context app = Device.prepare();
		assertFalse(MP.GetPayStatus(app));
		assertEquals("free", MP.GetAccauntType(app));
		String paid = null;
		// The last category in state "payment" is the paid one; no image's category id array may
		// contain its id as text.
		for (JSONObject cat : rows("Catalog.json")) if ("payment".equals(cat.getString("state"))) paid = cat.getString("id");
		assertNotNull(paid);
		List<JSONObject> images = rows("ListImages.json");
		assertFalse(images.isEmpty());
		for (JSONObject image : images) assertFalse(image.getJSONArray("categories_ids").toString().contains(paid));
	}

	@Test
	public void serverErrorShowsItsTextAndRetryRunsTheChainAgain() throws Exception {
		Application app = Device.prepare();
		// An installed version older than the oldest one the server still signs in (user.challenge).
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.1";
		// A refused sign-in never reaches MainActivity, so Device.start returns null and the
		// splash is read from Device.lastSplash.
		assertNull(Device.start());
		SplashScreen splash = Device.lastSplash;
		String refusal = "Version 0.1 is no longer supported. Please update the app.";
		assertEquals(refusal, error(splash).getText().toString());
		assertEquals(View.GONE, splash.findViewById(R.id.pdesc).getVisibility());
		// When sign-in fails, no catalog file is written.
		assertNull(new SDFiles(app).loadFromExternal("Catalog.json", null));

		// The error text is cleared first, so the later check shows the retry wrote the refusal
		// again and that it is not left over.
		error(splash).setText("");
		assertTrue(error(splash).performClick());
		// Tapping the error hides it and shows pdesc while the chain runs again.
		assertEquals(View.GONE, error(splash).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.pdesc).getVisibility());
		assertTrue(StandIn.await(() -> stopped(splash)));
		assertEquals("the server answered again", refusal, error(splash).getText().toString());
		// The refusal stops the chain without finishing the splash.
		assertFalse(splash.isFinishing());
	}

	@Test
	public void retryAfterStartingOfflineRunsTheChainToTheMainScreen() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Device.prepare().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A disconnected Wi-Fi state makes the splash show its error straight after setup.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(View.VISIBLE, error(splash).getVisibility());

		// The earlier network is restored before the tap, so the retry can run the whole chain.
		shadowOf(cm).setActiveNetworkInfo(online);
		assertTrue(error(splash).performClick());
		assertTrue(StandIn.await(() -> stopped(splash)));
		assertEquals(View.GONE, error(splash).getVisibility());
		assertNotNull(Device.follow(splash, MainActivity.class));
	}

	@Test
	public void firstStartAsksForThePermissionsAndRunsTheChainOnceGrantedElseCloses() throws Exception {
		Application app = Device.prepare();
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
		shadowOf(app).denyPermissions(perms);
		ActivityController<SplashScreen> refused = Robolectric.buildActivity(SplashScreen.class).setup();
		assertFalse("waits for the answer", refused.get().isFinishing());
		// Storage denied with phone state granted is enough to finish the splash.
		refused.pause().get().onRequestPermissionsResult(shadowOf(refused.get()).getLastRequestedPermission().requestCode,
				perms, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertTrue(refused.get().isFinishing());

		ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = c.get();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		assertArrayEquals(perms, asked.requestedPermissions);
		assertFalse(splash.isFinishing());
		c.pause(); // the permission dialog covers the splash screen until the user answers
		shadowOf(app).grantPermissions(perms);
		splash.onRequestPermissionsResult(asked.requestCode, perms,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		c.resume();
		shadowOf(splash).clearNextStartedActivities(); // the permission dialogs
		// With both permissions granted, the chain runs through to MainActivity.
		assertTrue(StandIn.await(() -> stopped(splash)));
		assertNotNull(Device.follow(splash, MainActivity.class));
	}
}
