package com.jalvobex;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jalvobex.helper.Debug;
import com.jalvobex.settings.Activatecode;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Analytics hits, API error codes, dates and file helpers shared by the screens.
 */
public final class Util {

	private static final String TAG = "Util";

	private static Tracker tracker(Context context) {
		return GoogleAnalytics.getInstance(context).getTracker(context.getString(R.string.ga_trackingId));
	}

	public static void SendGa(Context context, String category, String action, String label) {
		tracker(context).send(MapBuilder.createEvent(category, action, label, null).build());
	}

	public static void SendGaScreens(Context context, String screen) {
		tracker(context).send(MapBuilder.createAppView().set("&cd", screen).build());
	}

	/** A load time in milliseconds, sent as the value of an event. */
	public static void onLoadGa(Context context, long time, String category, String action, String label) {
		tracker(context).send(MapBuilder.createEvent(category, action, label, time).build());
	}

	public static void pushOpenScreenEvent(Context context, String screen) {
		tracker(context).send(MapBuilder.createEvent("Screen", "openScreen", screen, null).build());
	}

	public static void pushCloseScreenEvent(Context context, String screen) {
		tracker(context).send(MapBuilder.createEvent("Screen", "closeScreen", screen, null).build());
	}

	/**
	 * {code, message} of an API response. A body without "error" gives {"0", ""}; an "error"
	 * object gives its "code" and "message". A null or unreadable body gives {"-1", ""}.
	 */
	public static String[] GetErrorCode(Context context, String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (!obj.has("error"))
				return new String[] { "0", "" };
			JSONObject error = obj.optJSONObject("error");
			if (error == null)
				return new String[] { obj.getString("error"), "" };
			return new String[] { error.optString("code", "-1"), error.optString("message", "") };
		} catch (Exception e) {
			Debug.e(TAG, "Unreadable response: " + e.getMessage());
			return new String[] { "-1", "" };
		}
	}

	/** The server's message when there is one, else a generic text with the code. */
	public static String GetError(Context context, String code, String message) {
		if (message != null && !message.isEmpty())
			return message;
		return context.getString(R.string.error_code, code);
	}

	/** As the promo-code entry counts them: whole days from dateOne to dateTwo, "0" when not ahead. */
	public static String getDateDiffString(Date dateOne, Date dateTwo) {
		return new Activatecode().getDateDiffString(dateOne, dateTwo);
	}

	/** As the promo-code entry parses it: "yyyy-MM-dd'T'HH:mm:ss", null when the text does not match. */
	public static Date Parcedate(String dtStart) {
		return new Activatecode().Parcedate(dtStart);
	}

	/** True for "Lifetime" and for a date still ahead. */
	public static boolean getDateDiffStringValid(String date) {
		if ("Lifetime".equals(date))
			return true;
		Date dt = Parcedate(date);
		return dt != null && dt.getTime() > System.currentTimeMillis();
	}

	/** Deletes file, or a folder with everything in it. */
	public static void DeleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				DeleteRecursive(child);
		file.delete();
	}
}
