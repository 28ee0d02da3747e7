/*
 * Drives the settings screen under Robolectric. Each test opens it from the main screen's menu and
 * taps its preference entries by key. It then asserts what those entries store or start: the about
 * text, the update dialog, the save folder picker, the cache tools, the share intent, the licence
 * and thanks texts, the language and two checkboxes. The static main screen is shared between
 * tests and with SettingsFilterTest, which uses open, openEntry and the helpers here. open reuses
 * that screen only while it is alive and belongs to the current application, and builds a new one
 * otherwise. The FileDialog helpers find its views by child position, not by id.
 */
package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvobex.system.FileDialog;
import com.jalvobex.system.MP;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings jobs 19-22, 25, 26 and 30, each from the main screen's menu; helpers for the other settings tests. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Controller and activity of the main screen, kept between calls to open and static so other
	 * test classes reach the same screen.
	 */
	static ActivityController<MainActivity> mainScreen;
	static MainActivity main;

	/** Starts the app against the stand-in and opens Settings from the main screen's menu. */
	static SettingsActivity open() throws Exception {
		// Robolectric gives each test its own application, so a main screen left from an earlier
		// test fails the getApplication check and is rebuilt; a destroyed one is rebuilt too.
		if (main == null || main.isDestroyed() || RuntimeEnvironment.getApplication() != main.getApplication()) {
			// A device id of its own: the stand-in's user for it starts unpaid, whatever other tests did.
			shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
					.setDeviceId("settings-" + System.nanoTime());
			ActivityController<MainActivity> c = Device.start();
			// Device.start returns null when start-up does not reach the main screen, which fails
			// the test here with this message.
			assertNotNull("main screen", c);
			mainScreen = c;
			main = c.get();
		}
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_settings));
		SettingsActivity s = Device.follow(main, SettingsActivity.class).get();
		// Clears the dialogs from earlier steps, so getLatestAlertDialog only sees ones opened
		// from this settings screen.
		ShadowAlertDialog.reset();
		return s;
	}

	/** Taps the entry with the given key in the settings list. */
	/** Opens Settings, taps the entry and returns the screen it starts. */
	static <T extends android.app.Activity> T openEntry(String key, Class<T> screen) throws Exception {
		SettingsActivity s = open();
		click(s, key);
		return Device.follow(s, screen).get();
	}

	/**
	 * Searches the settings list for a Preference with this key and clicks its row with a freshly
	 * built view; only the first match is clicked, and an unknown key fails the test.
	 */
	static void click(PreferenceActivity s, String key) {
		ListView list = s.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	static String summary(PreferenceActivity s, String key) {
		// A preference with no summary gives null rather than a string.
		CharSequence c = s.findPreference(key).getSummary();
		return c == null ? null : c.toString();
	}

	static AlertDialog awaitDialog() throws InterruptedException {
		// The result of the wait is ignored, so this returns null if no dialog appears in time.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an entry of the open language list. Its dialog posts its own dismiss to a window that Robolectric never runs, so it is dismissed here. */
	static void chooseLanguage(int index) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(index);
		list.dismiss();
		// Idling the main looper runs the work the click posted, so the chosen language is stored
		// and the notice dialog is shown before the caller checks them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity a) {
		// The about, licence and thanks screens all show their text in the view txtRawResource.
		return ((TextView) a.findViewById(R.id.txtRawResource)).getText().toString();
	}

	@Test
	public void aboutShowsEnglishThenRussianText() throws Exception {
		SettingsActivity s = open();
		click(s, "ABOUT_PF");
		assertTrue(text(Device.follow(s, AboutActivity.class).get()).startsWith("JalvoBex\n\nA wallpaper app"));
		click(s, "APPLANG");
		// Index 1 of the language list stores "ru", as the language test confirms; Settings is
		// then reopened so the about text is read again in the new language.
		chooseLanguage(1);
		s = open();
		click(s, "ABOUT_PF");
		assertTrue(text(Device.follow(s, AboutActivity.class).get()).startsWith("JalvoBex\n\nПриложение с обоями"));
	}

	@Test
	public void versionShowsNameAndOffersTheUpdate() throws Exception {
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Version name 0.9 and version code 0 make the server's 1.0 count as newer, so tapping the
		// entry offers the update.
		installed.versionName = "0.9";
		installed.setLongVersionCode(0);
		SettingsActivity s = open();
		assertEquals("0.9", summary(s, "VERSION"));
		click(s, "VERSION");
		AlertDialog d = awaitDialog();
		assertEquals("Version 1.0 is available. Update now?", shadowOf(d).getMessage().toString());

		// The package cannot be stored (a file stands where its folder goes): no install is offered.
		assertTrue(new File(s.getExternalFilesDir(null), "Update").createNewFile());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failed download shows only as a log entry under this tag, so the test waits for that
		// log entry and not for a dialog.
		assertTrue(StandIn.await(() -> !ShadowLog.getLogsForTag("DownloadApplication Error: ").isEmpty()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The looper is idled first, so the absence of notification 1985 is checked only after any
		// posted work has run.
		assertNull(shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1985));
	}

	@Test
	public void saveFolderPickedInFileDialogAndReset() throws Exception {
		SettingsActivity s = open();
		// From KitKat on, saving to the gallery is forced on, and both folder entries stay disabled.
		assertTrue(((CheckBoxPreference) s.findPreference("SAVE_WALPAPER_GALLERY")).isChecked());
		assertFalse(s.findPreference("SAVE_WALPAPER_GALLERY").isEnabled());
		assertFalse(s.findPreference("SAVE_DIRECTORY").isEnabled());
		assertFalse(s.findPreference("RESET_SAVE_DIRECTORY").isEnabled());

		// An older device lets the user turn gallery saving off, which enables both.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is changed through reflection and restored in finally, since a changed static
		// field would carry over to later tests in the same process.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			s = open();
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The default folder is the storage root plus JalvoBex/Wallpapers/, with a trailing
			// slash.
			String def = root + "/JalvoBex/Wallpapers/";
			assertEquals(def, summary(s, "SAVE_DIRECTORY"));
			assertFalse(s.findPreference("SAVE_DIRECTORY").isEnabled());
			// Unticking gallery saving enables both folder entries, and the reset entry shows the
			// default folder in its summary.
			click(s, "SAVE_WALPAPER_GALLERY");
			assertTrue(s.findPreference("SAVE_DIRECTORY").isEnabled());
			assertTrue(s.findPreference("RESET_SAVE_DIRECTORY").isEnabled());
			assertEquals("Default: " + def, summary(s, "RESET_SAVE_DIRECTORY"));

			// Both folders are created so FileDialog can list and enter them.
			new File(root, "Pictures/Walls").mkdirs();
			new File(def).mkdirs();
			click(s, "SAVE_DIRECTORY");
			ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
			FileDialog fd = Robolectric.buildActivity(FileDialog.class, asked.intent).setup().get();
			// The picker shows its start folder without the trailing slash that the stored path
			// has.
			assertEquals(root + "/JalvoBex/Wallpapers", folder(fd));
			// Two steps up from JalvoBex/Wallpapers reach the root; the list shows the parent as
			// ".." and subfolders with a trailing slash.
			pick(fd, "..");
			pick(fd, "..");
			assertEquals(root, folder(fd));
			pick(fd, "Pictures/");
			pick(fd, "Walls/");
			// Going up and back into Walls must land on the same path.
			pick(fd, "..");
			pick(fd, "Walls/");
			assertEquals(root + "/Pictures/Walls", folder(fd));
			view(fd, 2).performClick();
			assertTrue(fd.isFinishing());
			// The finished dialog's result code and intent are passed to onActivityResult
			// directly, with the request code it was started with; the stored path gains a
			// trailing slash.
			s.onActivityResult(asked.requestCode, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
			assertEquals(root + "/Pictures/Walls/", MP.get_SAVE_DIRECTORY(s));
			assertEquals(root + "/Pictures/Walls/", summary(s, "SAVE_DIRECTORY"));

			click(s, "SAVE_DIRECTORY");
			fd = Robolectric.buildActivity(FileDialog.class, shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
			// Reopening the picker starts it in the folder just stored.
			assertEquals(root + "/Pictures/Walls", folder(fd));

			// Reset puts back the default in both the stored value and the summary.
			click(s, "RESET_SAVE_DIRECTORY");
			assertEquals(def, MP.get_SAVE_DIRECTORY(s));
			assertEquals(def, summary(s, "SAVE_DIRECTORY"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** FileDialog's views: 0 the folder shown, 1 its list, 2 the select button. */
	static android.view.View view(FileDialog fd, int i) {
		// Takes the first child of the content frame and then that child's i-th child, so these
		// helpers depend on FileDialog's view order and nesting.
		return ((ViewGroup) ((ViewGroup) fd.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}

	static String folder(FileDialog fd) {
		return ((TextView) view(fd, 0)).getText().toString();
	}

	static void pick(FileDialog fd, String name) {
		ListView list = (ListView) view(fd, 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				// No row view is passed; the position and the id are both i.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name + " in " + folder(fd));
	}

	@Test
	public void clearCacheThenCheckItsSize() throws Exception {
		SettingsActivity s = open();
		File root = Environment.getExternalStorageDirectory();
		// Each of the four cache folders gets one 3 Kb file, so clearing is checked folder by
		// folder.
		String[] dirs = {"JalvoBex/.Cache", "JalvoBex/.Preview", "JalvoBex/.WallpapersSet", "JalvoBex/tmp"};
		for (String d : dirs) {
			new File(root, d).mkdirs();
			Files.write(new File(root, d + "/a.jpg").toPath(), new byte[3 * 1024]);
		}
		click(s, "CLEAR_CACHE");
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		for (String d : dirs) assertFalse(d, new File(root, d + "/a.jpg").exists());

		for (String d : dirs) Files.write(new File(root, d + "/b.jpg").toPath(), new byte[3 * 1024]);
		// After clearing, each folder gets 3 Kb more and tmp/sub gets 4 Kb; with nothing else
		// present that is 4 × 3 + 4 = 16 Kb. cacheKb also counts any other files in the folders.
		new File(root, "JalvoBex/tmp/sub").mkdirs();
		Files.write(new File(root, "JalvoBex/tmp/sub/c.jpg").toPath(), new byte[4 * 1024]);
		click(s, "CHECK_CACHE");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cache", shadowOf(d).getTitle().toString());
		assertEquals("Cache size: " + cacheKb(root, dirs) + " Kb.", shadowOf(d).getMessage().toString());
	}

	static long cacheKb(File root, String[] dirs) throws Exception {
		long n = 0;
		for (String d : dirs) {
			try (java.util.stream.Stream<java.nio.file.Path> w = Files.walk(new File(root, d).toPath())) {
				n += w.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
			}
		}
		// Bytes from all folders are summed before one truncating division: 16384 bytes give 16,
		// and 16383 would give 15.
		return n / 1024;
	}

	@Test
	public void recommendSharesTheFilledInText() throws Exception {
		SettingsActivity s = open();
		click(s, "RECOMMEND");
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("JalvoBex Wallpapers", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The ACTION_SEND intent is nested in the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Great wallpapers on Google Play: market://details?id=com.jalvobex", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void licencesAndThanksShowTheirTexts() throws Exception {
		SettingsActivity s = open();
		click(s, "PO");
		assertTrue(text(Device.follow(s, LcenseActivity.class).get()).startsWith("This app uses Android Support Library"));
		click(s, "LIKE");
		assertTrue(text(Device.follow(s, ThankstActivity.class).get()).startsWith("Thanks to everyone"));
	}

	@Test
	public void languageNoticeAndCheckBoxesStoreWhatTheCodeReads() throws Exception {
		SettingsActivity s = open();
		click(s, "APPLANG");
		chooseLanguage(1);
		// chooseLanguage(1) stores "ru", and a notice then asks for a restart.
		assertEquals("ru", MP.get_LANGUAGE(s));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Language", shadowOf(notice).getTitle().toString());
		assertEquals("Restart the app to apply the new language.", shadowOf(notice).getMessage().toString());

		// Notification on save starts ticked and saving set wallpapers starts unticked; each tap
		// flips the value MP reads back.
		assertTrue(MP.get_SAVE_WALPAPERS_NOTIFICATION(s));
		click(s, "SAVE_WALPAPERS_NOTIFICATION");
		assertFalse(MP.get_SAVE_WALPAPERS_NOTIFICATION(s));
		assertFalse(MP.get_SAVE_WALPAPERS_SET(s));
		click(s, "SAVE_WALPAPERS_SET");
		assertTrue(MP.get_SAVE_WALPAPERS_SET(s));
	}
}
