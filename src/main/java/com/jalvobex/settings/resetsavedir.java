/*
 * Resets the save directory to a fixed folder under external storage. app(Context, ...) builds
 * that path, shows it in the summary and disables the entry while MP says wallpapers go to the
 * gallery. A click then stores the path through setPreference.SaveDir_ using the activity from
 * app(Activity, ...).
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.text.Html;

import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

public final class resetsavedir implements Preference.OnPreferenceClickListener, dSettings {
    private String saveDirPath;
    private Context ctx;
    @Override
    public String app() {
        return "RESET_SAVE_DIRECTORY";
    }

    @Override
    public void app(Activity activity, Preference pc) {
        this.activity = activity;
        pc.setOnPreferenceClickListener(this);
    }

    @Override
    public void app(Context context, Preference pc) {
        // The path always ends in "/", which the click handler relies on when it cuts off the last
        // character. It must be computed here before any click.
        saveDirPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/JalvoBex/Wallpapers/";

        ctx = context;
        boolean saveToGallery = MP.get_SAVE_WALPAPER_GALLERY(ctx);
        Debug.d("Dir", saveDirPath);
        // The path fills the format argument of s_reset_save_directory_summary, and the result is
        // parsed as HTML.
        pc.setSummary(Html.fromHtml(context.getString(R.string.s_reset_save_directory_summary,saveDirPath)));
        pc.setEnabled(!saveToGallery);
    }

    @Override
    public void detach() {
        activity = null;
    }

    private Activity activity;
    @Override
    public boolean onPreferenceClick(Preference preference) {
        setPreference p = new setPreference();
        // saved without the trailing slash
        p.SaveDir_(activity, saveDirPath.substring(0, saveDirPath.length() - 1));
        // Util.SendGa gets the path with the trailing slash, unlike the saved value.
        Util.SendGa(ctx, "Settings", "ResetDir",saveDirPath);
        return true;
    }
}
