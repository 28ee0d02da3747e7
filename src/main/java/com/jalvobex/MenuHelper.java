package com.jalvobex;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

public class MenuHelper {

	/** The message of the last failed storage check. */
	public static String SD_CARD_STATE = null;

	/**
	 * True, with a toast and SD_CARD_STATE set, when external storage cannot be written.
	 */
	public static boolean showStorageToast(Activity activity) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return false;
		SD_CARD_STATE = activity.getString(R.string.storage_error, state);
		Toast.makeText(activity, SD_CARD_STATE, Toast.LENGTH_LONG).show();
		return true;
	}
}
