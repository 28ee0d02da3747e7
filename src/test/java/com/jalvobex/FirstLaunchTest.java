package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalvobex.system.MP;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the first-launch prompts of the main screen (helper/Fn). */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; DAY / 24 is one hour, the tolerance used on stored
	 * dates.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static Application app;

	@Before
	public void device() throws Exception {
		Device.forgetReceivers();
		// Kept in a field so the helpers can read preferences and change the package record.
		app = Device.prepare();
	}

	/** Starts the app from its launcher screen to the main screen; returns the dialog it then shows, if any. */
	private static AlertDialog launch() throws Exception {
		// Without the reset, a dialog from an earlier launch could be taken for this one; a dialog
		// already dismissed also counts as none.
		ShadowAlertDialog.reset();
		assertNotNull(Device.start());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown != null && shown.isShowing() ? shown : null;
	}

	/** The update offer, which comes once the update check (update.json) has answered. */
	private static AlertDialog updateOffer() throws Exception {
		assertTrue(StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", title(offer));
		return offer;
	}

	/** Taps a dialog button; the dialog handles the tap on the main looper. */
	private static void click(AlertDialog dialog, int button) {
		assertTrue(dialog.getButton(button).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Makes the installed app older than the stand-in's current version 1.0 (versionCode 1). */
	private void installOlderVersion() {
		// This edits the package manager's own record, so the app's later version lookups see 0.9
		// and code 0.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.versionName = "0.9";
		installed.versionCode = 0;
	}

	@Test
	public void agreementShowsUntilAcceptedThenANewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
		installOlderVersion();
		assertEquals("User agreement", title(launch()));
		// Not accepting on the first launch leaves the flag unset, so the second launch must ask
		// again.
		AlertDialog agreement = launch();
		assertEquals("shown again while not accepted", "User agreement", title(agreement));
		click(agreement, DialogInterface.BUTTON_POSITIVE);
		// The flag is read with default false, so true here can only come from the tap.
		assertTrue(MP.GetParamsConst(app, "UserAgreement", false));

		launch();
		AlertDialog update = updateOffer();
		assertEquals("Version 1.0 is available. Update now?", shadowOf(update).getMessage().toString());
		click(update, DialogInterface.BUTTON_POSITIVE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test waits for both the notification and its tap action; the action is the install
		// intent checked below.
		assertTrue(StandIn.await(() -> shadowOf(nm).getNotification(1985) != null
				&& shadowOf(nm).getNotification(1985).contentIntent != null));
		Notification done = shadowOf(nm).getNotification(1985);
		assertEquals("Update downloaded", done.extras.getString(Notification.EXTRA_TEXT));
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(app.getExternalFilesDir(null), "Update/Update.apk"), apk);
		// Opening the file as a zip and finding an entry shows the whole package was downloaded.
		try (ZipFile zip = new ZipFile(apk)) {
			assertNotNull("the stand-in's update package", zip.getEntry("README.txt"));
		}
	}

	@Test
	public void updateOfferWaitsFourDaysAndRatePromptShowsOnceItsDateHasCome() throws Exception {
		installOlderVersion();
		// Accepting the agreement first lets the next launch reach the update check.
		click(launch(), DialogInterface.BUTTON_POSITIVE);
		launch();
		// "Later" sets the update date to now + 4 days (345,600,000 ms) and the rate date to now +
		// 2 days, each checked to within an hour.
		click(updateOffer(), DialogInterface.BUTTON_NEGATIVE);
		String updateAt = MP.GetAlertUpdateIs(app);
		assertTrue(Math.abs(Long.parseLong(updateAt) - System.currentTimeMillis() - 4 * DAY) < DAY / 24);
		long rateAt = Long.parseLong(MP.GetLikeApp(app));
		assertTrue(Math.abs(rateAt - System.currentTimeMillis() - 2 * DAY) < DAY / 24);

		MP.SetLikeApp(app, System.currentTimeMillis() - 1); // two days later
		AlertDialog rate = launch();
		assertEquals("Rate the app", title(rate));
		// The update date is unchanged, so this launch made no second check inside the four days.
		assertEquals("no second update check within four days", updateAt, MP.GetAlertUpdateIs(app));
		click(rate, DialogInterface.BUTTON_NEGATIVE);
		// The rate date is checked to be more than a day ahead, which allows some slack on the two
		// days.
		assertTrue("later: two more days", Long.parseLong(MP.GetLikeApp(app)) > System.currentTimeMillis() + DAY);

		MP.SetLikeApp(app, System.currentTimeMillis() - 1);
		click(launch(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.app_store_link_GOOGLE_PLAY), store.getDataString());
		// The date is due again, yet having rated keeps the prompt away, so launch returns null.
		MP.SetLikeApp(app, System.currentTimeMillis() - 1);
		assertNull("rated: never asked again", launch());
	}
}
