/*
 * Builds and shows the rate dialog, with the store name from App.Store in the message. "Rate" sets
 * SetAppLikeIs(true) and opens App.Link. "Later" stores a time two days ahead through SetLikeApp.
 * Closing the dialog without a button stores nothing.
 */
package com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvobex.App;
import com.jalvobex.R;
import com.jalvobex.system.MP;

/**
 * The rate-the-app prompt: "rate now" opens the store page and stops the prompt for good, "later"
 * shows it again two days on.
 */
public class LikeIsAlertDialogManager {

    public void showAlertDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.like_title)
                .setMessage(context.getString(R.string.like_message, App.Store(context)))
                .setPositiveButton(R.string.like_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MP.SetAppLikeIs(context, true);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.Link(context))));
                    }
                })
                .setNegativeButton(R.string.like_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. The L suffix keeps the product
                        // in long arithmetic from the start.
                        MP.SetLikeApp(context, System.currentTimeMillis() + 2L * 24 * 60 * 60 * 1000);
                    }
                })
                .show();
    }
}
