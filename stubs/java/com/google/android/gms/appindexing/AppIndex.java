// Stand-in for Google Play services' AppIndex (com.google.android.gms.appindexing); not the real library.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** There is no on-device index here: the start and end of each action are logged. */
public final class AppIndex {
	public static final Api API = new Api("AppIndex.API");

	public static final class AppIndexApi {
		private static final String TAG = "AppIndex";

		public static void start(GoogleApiClient client, Action action) {
			Log.i(TAG, "start " + action + " via " + client);
		}

		public static void end(GoogleApiClient client, Action action) {
			Log.i(TAG, "end " + action + " via " + client);
		}
	}
}
