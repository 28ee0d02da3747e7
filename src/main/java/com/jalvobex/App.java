package com.jalvobex;

import android.content.Context;

public final class App {

	/**
	 * Store name and link both come from string resources, so they are changed there.
	 */
	public static final String Store(Context acontext) {
		final int appNameGooglePlay = R.string.app_store_name_GOOGLE_PLAY;
	    return acontext.getString(appNameGooglePlay);
	}

	public static final String Link(Context acontext) {
		final int appLin = R.string.app_store_link_GOOGLE_PLAY;
	    return acontext.getString(appLin);
	}	
}
