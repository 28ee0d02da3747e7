/*
 * Reads the store name and the store link from string resources of the given context.
 */
package com.jalvobex;

import android.content.Context;

public final class App {

	public static final String Store(Context context) {
		return context.getString(R.string.app_store_name_GOOGLE_PLAY);
	}

	public static final String Link(Context context) {
		return context.getString(R.string.app_store_link_GOOGLE_PLAY);
	}	
}
