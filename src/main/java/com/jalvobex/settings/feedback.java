/*
 * Opens FeedbackActivity from a settings entry. app(Activity, ...) stores the activity and
 * registers this object as the click listener, and app(Context, ...) stores the context passed to
 * Util.SendGa.
 */
package com.jalvobex.settings;

import android.content.Context;
import android.preference.Preference;

import com.jalvobex.FeedbackActivity;
import com.jalvobex.Util;

public final class feedback implements Preference.OnPreferenceClickListener, dSettings {
    private Context ctx;

    @Override
    public String app() {
        return "SEND_FEEDBACK";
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

    private android.app.Activity activity;

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference) {
        // Both ctx and activity must be set, by the two app overloads, before a click. The
        // activity is cleared again by detach().
        Util.SendGa(ctx, "Settings", "SendFeedback", "Оставил отзыв");

        android.content.Intent i = new android.content.Intent(activity, FeedbackActivity.class);

        activity.startActivity(i);
        return true;
    }


}
