// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android); not the real library.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Keeps the fields set on it and logs each hit (those fields plus the hit's own) instead of sending it. */
public class Tracker {
	private static final String TAG = "GAv3";
	private final Map<String, String> fields = new HashMap<>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(fields);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}
}
