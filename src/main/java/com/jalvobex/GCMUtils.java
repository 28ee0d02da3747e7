/*
 * Holds the push messaging constants and a helper that sends an app-wide broadcast with the
 * DISPLAY_MESSAGE_ACTION action.
 */
package com.jalvobex;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public class GCMUtils {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String DISPLAY_MESSAGE_ACTION = "com.jalvobex.DISPLAY_MESSAGE";

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_TYPE = "type";

	/**
	 * Read once, when the class is first loaded, so later locale changes are not seen here.
	 */
	public static final String LANG = Locale.getDefault().getLanguage();

	public static final String TAG = "GCMUtils";

	public GCMUtils() {
	}

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		// Receivers registered for DISPLAY_MESSAGE_ACTION read the text from the "message" extra.
		context.sendBroadcast(intent);
	}

	/**
	 * Ignores both arguments and always reports success.
	 */
	public static boolean UpdateGCMMySiteOpen(Context context, String reg_id) {
		return true;
	}

}
