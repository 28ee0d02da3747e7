/*
 * Shares a plain-text recommendation through the system chooser when the settings entry is
 * clicked. app(Activity, ...) stores the activity and registers the listener. formatString fills
 * store placeholders in string resources using that activity, and onPreferenceClick puts the
 * results into an ACTION_SEND intent.
 */
package com.jalvobex.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalvobex.App;
import com.jalvobex.R;
import com.jalvobex.Util;

public final class recomend implements Preference.OnPreferenceClickListener, dSettings {
    @Override
    public String app() {
        return "RECOMMEND";
    }

    private android.app.Activity activity;
    private Context ctx;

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

    /**
     * Replaces each "$APP_STORE_NAME$" with App.Store(activity) and each "$APP_STORE_LINK$" with
     * App.Link(activity). For example, "Get it on $APP_STORE_NAME$: $APP_STORE_LINK$" becomes that
     * text with both values filled in. A resource with neither placeholder comes back unchanged.
     * It needs a non-null activity.
     */
    private String formatString(int id) {
        String content = activity.getString(id);
        String storeLink = App.Link(activity);
        String storeName = App.Store(activity);
        content = content.replace("$APP_STORE_NAME$", storeName);
        content = content.replace("$APP_STORE_LINK$", storeLink);
        return content;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Util.SendGa(ctx, "Settings", "Recommend", "Пользователь рекоммендовал нас");
        // The same app_name2 string is the share title and the chooser title. The body is
        // recommend_content after placeholder replacement.
        Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TITLE, formatString(R.string.app_name2));
        i.putExtra(android.content.Intent.EXTRA_TEXT, formatString(R.string.recommend_content));
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.app_name2)));
        return true;
    }


}
