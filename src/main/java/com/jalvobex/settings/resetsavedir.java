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
    private String imageFilePath;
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
        // The default directory on external storage, kept with a trailing slash. The summary below
        // shows it with the slash.
        imageFilePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/JalvoBex/Wallpapers/";

        ctx = context;
        boolean savetogll = MP.get_SAVE_WALPAPER_GALLERY(ctx);
        Debug.d("Dir", imageFilePath);
        pc.setSummary(Html.fromHtml(context.getString(R.string.s_reset_save_directory_summary,imageFilePath)));
        // Disabled while saving to the gallery is on, matching the save directory entry.
        pc.setEnabled(!savetogll);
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
        p.SaveDir_(activity, imageFilePath.substring(0, imageFilePath.length() - 1));
        // Analytics gets the path with its slash. The stored path drops only the last character,
        // so ".../Wallpapers/" is saved as ".../Wallpapers".
        Util.SendGa(ctx, "Settings", "ResetDir",imageFilePath);
        return true;
    }
}
