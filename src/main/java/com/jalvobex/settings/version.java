/*
 * Shows the installed version name in a settings entry and starts the update routine in Fn when
 * the entry is clicked. app(Context, ...) reads the version from PackageManager, and app(Activity,
 * ...) supplies the activity that Fn needs alongside ctx.
 */
package com.jalvobex.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;

import com.jalvobex.helper.Fn;
import com.jalvobex.system.MP;

public final class version implements Preference.OnPreferenceClickListener, dSettings {
    private  Context ctx;
    @Override
    public String app() {
        return "VERSION";
    }
    @Override
    public void app(android.app.Activity activity, android.preference.Preference pc) {
        this.activity = activity;
        pc.setOnPreferenceClickListener(this);
    }

    private android.app.Activity activity;
    private String versionName;

    @Override
    public void app(Context context, android.preference.Preference pc) {
        ctx = context;
        try {
            // If the package lookup throws NameNotFoundException, the trace is printed and the
            // summary keeps its previous text.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            pc.setSummary(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void detach() {
        this.activity = null;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference) {
        // MP.SetAlertUpdateIs is set to 0L before fn.UpdateApp runs.
        MP.SetAlertUpdateIs(ctx, 0L);
        Fn fn = new Fn(activity, ctx);
        fn.UpdateApp();
        return true;
    }
}
