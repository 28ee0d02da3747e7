package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvobex.system.MP;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: feedback from Settings, its e-mail and length checks, the post to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/** Fills in the form, taps Send and returns the error shown, or null. */
	static String send(FeedbackActivity f, String email, String text) {
		((EditText) f.findViewById(R.id.fb_email)).setText(email);
		((EditText) f.findViewById(R.id.fb_text)).setText(text);
		f.findViewById(R.id.fb_send).performClick();
		TextView error = (TextView) f.findViewById(R.id.fb_error);
		// Null means only that no error shows yet: a server refusal appears later, so callers wait
		// for it with StandIn.await.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	@Test
	public void feedbackChecksThenPostsAndRemembersTheEmail() throws Exception {
		FeedbackActivity f = SettingsTest.openEntry("SEND_FEEDBACK", FeedbackActivity.class);
		// Each bad address comes with a long enough text, so only the e-mail check can fail; the
		// address is the assertion message, so a failing case names itself.
		for (String bad : new String[] {"", "user@", "@example.com", "user.example.com", "a b@example.com"})
			assertEquals(bad, "Please enter a valid e-mail", send(f, bad, "A long enough text"));
		String email = "u" + System.nanoTime() + "@example.com";
		assertEquals("The message is too short (6 characters or more)", send(f, email, "12345"));
		// The address is kept even so; six characters are enough.
		assertEquals(email, MP.GetParamsConst(f, "FeedbacEmail", "0"));
		// An expired session: the server refuses, and that is what shows.
		String session = MP.GetParamsConst(f, "SESKEY", "");
		// The real key is kept first and restored below, since the later send needs a valid
		// session.
		MP.SetParamsConst(f, "SESKEY", "expired");
		assertNull(send(f, email, "123456"));
		TextView refused = (TextView) f.findViewById(R.id.fb_error);
		assertTrue(StandIn.await(() -> refused.getVisibility() == View.VISIBLE));
		assertEquals("Your message could not be sent", refused.getText().toString());
		assertEquals(View.GONE, f.findViewById(R.id.fb_ok).getVisibility());
		MP.SetParamsConst(f, "SESKEY", session);
		f = SettingsTest.openEntry("SEND_FEEDBACK", FeedbackActivity.class);
		assertNull(send(f, email, "123456"));
		TextView ok = (TextView) f.findViewById(R.id.fb_ok);
		assertTrue(StandIn.await(() -> ok.getVisibility() == View.VISIBLE));
		assertEquals("Thank you, your message was sent", ok.getText().toString());
		assertEquals(View.GONE, f.findViewById(R.id.fb_send).getVisibility());
		String kept = Files.readString(Path.of(System.getProperty("java.io.tmpdir"), "ApiServer-feedback.txt"));
		assertTrue(kept.contains("<" + email + ">\n123456 \r\nDevice info:"));

		f = SettingsTest.openEntry("SEND_FEEDBACK", FeedbackActivity.class);
		assertEquals(email, ((EditText) f.findViewById(R.id.fb_email)).getText().toString());
	}
}
