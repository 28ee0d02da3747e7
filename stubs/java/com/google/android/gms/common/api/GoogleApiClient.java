// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api); not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** A client over the APIs it was built with; connecting only records and logs the state. */
public class GoogleApiClient {
	private static final String TAG = "GoogleApiClient";
	private final List<Api> apis;
	private boolean connected;

	private GoogleApiClient(List<Api> apis) {
		this.apis = apis;
	}

	public void connect() {
		connected = true;
		Log.i(TAG, "connect " + apis);
	}

	public void disconnect() {
		connected = false;
		Log.i(TAG, "disconnect " + apis);
	}

	@Override
	public String toString() {
		return "GoogleApiClient" + apis + (connected ? " connected" : " disconnected");
	}

	public static final class Builder {
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new ArrayList<>(apis));
		}
	}
}
