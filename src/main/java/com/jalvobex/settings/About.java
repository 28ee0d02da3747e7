/*
 * Settings entry, found by the key ABOUT_PF, that opens AboutActivity on tap. app(Activity,
 * Preference) stores the activity and registers the click listener. app(Context, Preference)
 * supplies the context used for the analytics event. Both must be called before a click, and
 * detach clears the activity afterwards.
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalvobex.AboutActivity;
import com.jalvobex.Util;

public final class About implements Preference.OnPreferenceClickListener , dSettings{

	private Activity activity;
	private Context ctx;

	@Override
	public String app() {
		return "ABOUT_PF";
	}
	
	@Override
	public void app(Activity activity, Preference preference) {
		this.activity = activity;
		preference.setOnPreferenceClickListener(this);
	}

	@Override
	public void app(Context context, Preference preference) {
		this.ctx = context;
	}

	@Override
	public void detach() {
		this.activity = null;		
	}
	 
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Util.SendGa(ctx, "Settings", "Click", "About");
		Intent i = new Intent(activity, AboutActivity.class);			   
		activity.startActivity(i);
		return true; 
	}
}
