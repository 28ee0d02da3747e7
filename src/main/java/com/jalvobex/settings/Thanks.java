/*
 * Opens ThankstActivity from a settings entry. app(Activity, ...) stores the activity and sets the
 * click listener, and app(Context, ...) keeps the context used for Util.SendGa.
 */
package com.jalvobex.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalvobex.ThankstActivity;
import com.jalvobex.Util;

public final class Thanks implements Preference.OnPreferenceClickListener, dSettings {
    private android.app.Activity activity;
    private Context ctx;

    @Override
    public String app() {
        return "LIKE";
    }

    @Override
    public void app(android.app.Activity activity, android.preference.Preference pc) {
        this.activity = activity;
        pc.setOnPreferenceClickListener(this);
    }

    @Override
    public void app(Context context, android.preference.Preference pc) {
        ctx = context;
    }

    @Override
    public void detach() {
        this.activity = null;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference) {
        // Logs the click through Util.SendGa using ctx, then starts ThankstActivity from the
        // stored activity. This works only between app(Activity, ...) and detach().
        Util.SendGa(ctx, "Settings", "Click", "Благодарность");
        Intent i = new Intent(activity, ThankstActivity.class);

        activity.startActivity(i);

        return true;
    }
}
