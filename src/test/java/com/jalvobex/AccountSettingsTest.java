/*
 * Robolectric tests for the settings screen's account entries: authorization code, promo code and
 * account type behind an age check. Each test opens SettingsActivity through SettingsTest.open,
 * taps preferences by key and checks MP values, shadow dialogs, toasts and logs. Server answers
 * are read from the "Settings Getcode" log tag. promoCodeChecksWithTheServer writes
 * stubs/api/promo.txt and deletes it in finally.
 */
package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-29: authorization code, promo code, account type; the days-left, lifetime and age rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	/** The answers user.accounts gave, as GetCode logs them. */
	static String accountsAnswers() {
		StringBuilder b = new StringBuilder();
		// Joins every message logged under the tag so far, one per line, so contains() searches
		// all earlier answers too.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Settings Getcode")) b.append(l.msg).append('\n');
		return b.toString();
	}

	@Test
	public void authCodeSentThenUnmergedOnceSubscribed() throws Exception {
		SettingsActivity s = SettingsTest.open();
		assertEquals("Authorization code", s.findPreference("AUTH_CODE").getTitle().toString());
		assertEquals("Get a code to link this device", SettingsTest.summary(s, "AUTH_CODE"));
		// An expired session: the server stores no code, so none is shown.
		String session = MP.GetParamsConst(s, "SESKEY", "");
		MP.SetParamsConst(s, "SESKEY", "expired");
		ShadowAlertDialog.reset();
		SettingsTest.click(s, "AUTH_CODE");
		assertTrue(StandIn.await(() -> accountsAnswers().contains("Invalid session key")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(s.findPreference("AUTH_CODE").isEnabled());
		MP.SetParamsConst(s, "SESKEY", session);
		SettingsTest.click(s, "AUTH_CODE");
		AlertDialog d = SettingsTest.awaitDialog();
		String message = shadowOf(d).getMessage().toString();
		// The message must end in whitespace and then five capital letters or digits, e.g.
		// "AB12C".
		assertTrue(message, message.matches("Enter this code on the website:\\s+[A-Z0-9]{5}"));
		// Takes the last five characters in lower case, e.g. "ab12c", the form the logged answer
		// is expected to hold.
		String code = message.substring(message.length() - 5).toLowerCase();
		assertTrue(accountsAnswers(), accountsAnswers().contains("\"code\":\"" + code + "\""));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(s.findPreference("AUTH_CODE").isEnabled());

		// A "merge" push subscribes this device; the entry then unlinks it.
		Bundle push = new Bundle();
		for (String[] kv : new String[][] {{"from", "1"}, {"type", "noactmessage"}, {"action", "merge"},
				{"id", "7"}, {"title", "Linked"}, {"message", "Your device is linked"}})
			push.putString(kv[0], kv[1]);
		// Runs the push service once with these extras. The assertions after it expect the entry
		// to switch to unlinking.
		Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(push)).create().startCommand(0, 1);
		assertEquals("Unlink device", s.findPreference("AUTH_CODE").getTitle().toString());
		assertEquals("This device is linked to your account", SettingsTest.summary(s, "AUTH_CODE"));
		ShadowAlertDialog.reset();
		SettingsTest.click(s, "AUTH_CODE");
		// Unlinking is expected to send the code as null.
		assertTrue(StandIn.await(() -> accountsAnswers().contains("\"code\":null")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(s.findPreference("AUTH_CODE").isEnabled());
	}

	/** Types the code into the promo dialog and confirms it. */
	static void promo(SettingsActivity s, String code) throws Exception {
		ShadowAlertDialog.reset();
		SettingsTest.click(s, "ACT_CODE");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Promo code", shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText(code);
		// Reset so the wait below only ends on a toast raised by this confirmation.
		ShadowToast.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result is not asserted here; callers check the toast text afterwards.
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void promoCodeChecksWithTheServer() throws Exception {
		SettingsActivity s = SettingsTest.open();
		MP.SetPayStatus(s, false);
		// The string "null" is what MP reports before any promo is saved.
		assertEquals("null", MP.GetPromoExpireDate(s));
		assertNull(SettingsTest.summary(s, "ACT_CODE"));

		promo(s, "NOSUCHCODE");
		assertEquals("Unknown promo code", ShadowToast.getTextOfLatestToast());
		assertEquals("null", MP.GetPromoExpireDate(s));
		assertFalse(MP.GetPayStatus(s));
		assertNull(SettingsTest.summary(s, "ACT_CODE"));

		// the one way to a paid code: the test gives the billing stand-in its codes
		Path codes = Path.of("stubs/api/promo.txt");
		// Each line is kind|code|expiry, and "Lifetime" stands in the expiry field.
		Files.write(codes, List.of("promo|SUMMER2028|2028-12-31T23:59:59", "promo|FOREVER|Lifetime"));
		try {
			// Lower case with spaces around it, to check that the entered code is trimmed and
			// still matches SUMMER2028.
			promo(s, " summer2028 ");
			assertEquals("Код summer2028 успешно активирован.", ShadowToast.getTextOfLatestToast());
			assertEquals("2028-12-31T23:59:59", MP.GetPromoExpireDate(s));
			assertTrue(MP.GetPayStatus(s));
			// Computed like the summary is: integer division keeps whole days, so 2.9 days gives
			// 2.
			long days = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2028-12-31T23:59:59").getTime() - System.currentTimeMillis()) / 86400000L;
			assertEquals("Subscription ends in " + days + " days", SettingsTest.summary(s, "ACT_CODE"));

			promo(s, "FOREVER");
			assertEquals("Lifetime", MP.GetPromoExpireDate(s));
			assertEquals("Lifetime subscription", SettingsTest.summary(s, "ACT_CODE"));
		} finally {
			Files.delete(codes);
		}
	}

	@Test
	public void promoSummaryRules() throws Exception {
		SettingsActivity s = SettingsTest.open();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long now = System.currentTimeMillis(), hour = 3600000L;
		setPreference p = new setPreference();
		// Less than a day left, or past: no days shown.
		p.PromoExpireDate(s, f.format(new Date(now - 48 * hour)));
		assertNull(SettingsTest.summary(s, "ACT_CODE"));
		// 12 hours ahead is under a day, so there is still no summary.
		p.PromoExpireDate(s, f.format(new Date(now + 12 * hour)));
		assertNull(SettingsTest.summary(s, "ACT_CODE"));
		// Whole days only: one day and a bit is one day.
		p.PromoExpireDate(s, f.format(new Date(now + 30 * hour)));
		// 30 h / 24 h = 1.25, truncated to 1.
		assertEquals("Subscription ends in 1 days", SettingsTest.summary(s, "ACT_CODE"));
		p.PromoExpireDate(s, f.format(new Date(now + 10 * 24 * hour + hour)));
		// 241 h / 24 h = 10.04, truncated to 10.
		assertEquals("Subscription ends in 10 days", SettingsTest.summary(s, "ACT_CODE"));
		p.PromoExpireDate(s, "Lifetime");
		assertEquals("Lifetime subscription", SettingsTest.summary(s, "ACT_CODE"));
	}

	/** Taps Account type and, when the date picker shows, sets the birth date that many years and days ago. */
	static SettingsActivity askAge(int years, int daysLess) throws Exception {
		SettingsActivity s = SettingsTest.open();
		SettingsTest.click(s, "PREMIUM");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d instanceof DatePickerDialog) {
			assertEquals("Date of birth", shadowOf(d).getTitle().toString());
			assertFalse(s.findPreference("PREMIUM").isEnabled());
			Calendar born = Calendar.getInstance();
			// Example: askAge(16, 1) puts the birth date one day short of 16 years ago, so the
			// person turns 16 tomorrow.
			born.add(Calendar.YEAR, -years);
			born.add(Calendar.DAY_OF_MONTH, daysLess);
			((DatePickerDialog) d).updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work the click posted to the main thread before the caller's assertions.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		return s;
	}

	@Test
	public void accountTypeAfterTheAgeCheck() throws Exception {
		SettingsActivity s = SettingsTest.open();
		SettingsTest.click(s, "PREMIUM");
		// The negative button cancels the date picker. The entry must then be enabled again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("cancelled: can be tapped again", s.findPreference("PREMIUM").isEnabled());
		s = askAge(16, 0);
		assertTrue(MP.GetAgeStatus(s));
		assertTrue(s.findPreference("PREMIUM").isEnabled());
		// t is the TypeAccauntActivity that the settings screen is expected to have started.
		TypeAccauntActivity t = Device.follow(s, TypeAccauntActivity.class).get();
		// Asked once: the next tap goes straight on.
		ShadowAlertDialog.reset();
		// The age was already given, so no picker appears and askAge skips its date branch.
		s = askAge(0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Device.follow(s, TypeAccauntActivity.class) != null);

		// The assertions below read tpac_var1 as the ads type and tpac_var4 as the free type.
		RadioButton ads = (RadioButton) t.findViewById(R.id.tpac_var1), free = (RadioButton) t.findViewById(R.id.tpac_var4);
		assertTrue(ads.isChecked());
		free.performClick();
		t.findViewById(R.id.vybor).performClick();
		assertEquals("Account type saved", ShadowToast.getTextOfLatestToast());
		// Saving the free type expects no paid status and an AdsOff of "0".
		assertEquals("free", MP.GetAccauntType(t));
		assertFalse(MP.GetPayStatus(t));
		assertEquals("0", MP.GetAdsOff(t));

		ads.performClick();
		t.findViewById(R.id.vybor).performClick();
		assertEquals("ads", MP.GetAccauntType(t));
		assertEquals("ads", MP.GetParamsConst(t, "SelectTypeAccaunt", ""));
		assertTrue(MP.GetPayStatus(t));
		long adsOff = Long.parseLong(MP.GetAdsOff(t)) - System.currentTimeMillis();
		// AdsOff holds a millisecond time about 30 days ahead. The window (29, 30] days allows for
		// time spent between saving and this check.
		assertTrue(adsOff > 29 * 86400000L && adsOff <= 30 * 86400000L);
		assertEquals("Without ads (30 days)", free.getText().toString());
		// After the ads type is saved, the free option is relabelled with its 30 days and
		// disabled.
		assertFalse(free.isEnabled());

		// Back on the main screen the app restarts from its launcher.
		SettingsFilterTest.backToMain();
		Intent restart = shadowOf(SettingsTest.main).getNextStartedActivity();
		// The first activity the main screen starts is expected to be SplashScreen.
		assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void youngerThan16DisablesTheEntry() throws Exception {
		SettingsActivity s = askAge(16, 1);
		assertFalse(MP.GetAgeStatus(s));
		assertFalse(s.findPreference("PREMIUM").isEnabled());
		// Under 16, the entry stays disabled and no activity is started.
		assertEquals(null, shadowOf(s).getNextStartedActivity());
	}
}
