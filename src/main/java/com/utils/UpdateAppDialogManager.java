/*
 * Shows the update question with version put into the message. "Yes" opens App.Link with
 * ACTION_VIEW. "No" has a null listener, so it only closes the dialog.
 */
package com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvobex.App;
import com.jalvobex.R;

/**
 * Offers the store's newer version; "yes" opens the store page.
 */
public class UpdateAppDialogManager {

    public void showAlertDialog(final Context context, String version) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.AppUpdateTitle)
                .setMessage(context.getString(R.string.AppUpdateMessagess, version))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.Link(context))));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
