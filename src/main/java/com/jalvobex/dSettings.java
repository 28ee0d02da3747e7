/*
 * Contract: apply a Preference from an Activity or Context, reset, and return a String.
 */
package com.jalvobex;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;

public interface dSettings {
		public void app(Activity activity, Preference preference);
		public void app(Context context, Preference preference);
		public void reset();
		public String app();
}
