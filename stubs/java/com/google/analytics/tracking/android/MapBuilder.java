// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android); not the real library.
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameter map of one hit, with the v3 "&" parameter names. */
public class MapBuilder {
	/** Campaign query parameters and the hit parameters they become. */
	private static final String[] CAMPAIGN = {"utm_source", "&cs", "utm_medium", "&cm", "utm_campaign", "&cn",
			"utm_term", "&ck", "utm_content", "&cc", "utm_id", "&ci", "gclid", "&gclid"};
	private final Map<String, String> map = new HashMap<>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label);
		if (value != null) b.set("&ev", value.toString());
		return b;
	}

	public MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		map.putAll(params);
		return this;
	}

	/** Copies the utm_* and gclid parameters of the url's query into the campaign fields. */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		Uri uri = Uri.parse(url);
		for (int i = 0; i < CAMPAIGN.length; i += 2) {
			String v = uri.getQueryParameter(CAMPAIGN[i]);
			if (v != null) map.put(CAMPAIGN[i + 1], v);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<>(map);
	}
}
