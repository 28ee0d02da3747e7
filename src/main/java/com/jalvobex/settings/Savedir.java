/*
 * Shows the current save directory as a settings entry and opens FileDialog to pick a new one.
 * app(Activity, ...) stores the activity and sets the click listener. app(Context, ...) reads the
 * directory from MP for the summary and disables the entry while MP says wallpapers go to the
 * gallery.
 */
package com.jalvobex.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.Html;

import com.jalvobex.system.FileDialog;
import com.jalvobex.system.MP;

public final class Savedir implements Preference.OnPreferenceClickListener, dSettings {

    private Context ctx;
    int REQUEST_SAVE = 1;
    int REQUEST_LOAD = 0;
    private String saveDirPath;
    private android.app.Activity activity;

    @Override
    public String app() {
        return "SAVE_DIRECTORY";
    }

    @Override
    public void app(android.app.Activity activity, android.preference.Preference pc) {
        this.activity = activity;
        pc.setOnPreferenceClickListener(this);
    }

    @Override
    public void app(Context context, android.preference.Preference pc) {
        ctx = context;
        saveDirPath = MP.get_SAVE_DIRECTORY(context);
        pc.setSummary(Html.fromHtml(saveDirPath));
        boolean saveToGallery = MP.get_SAVE_WALPAPER_GALLERY(ctx);
        pc.setEnabled(!saveToGallery);
    }

    @Override
    public void detach() {
        this.activity = null;
    }

    @Override
    public boolean onPreferenceClick(android.preference.Preference preference) {
        Intent intent = new Intent(ctx, FileDialog.class);

        intent.putExtra(FileDialog.START_PATH, saveDirPath);
        intent.putExtra(FileDialog.CAN_SELECT_DIR, true);
        String[] formatFilter = {"mamro"};
        intent.putExtra(FileDialog.FORMAT_FILTER, formatFilter);
        // The pick returns to the stored activity's onActivityResult with REQUEST_LOAD (0). The
        // start folder is saveDirPath from app(Context, ...), so that call must come before a
        // click.
        activity.startActivityForResult(intent, REQUEST_LOAD);
        return true;
    }
}
