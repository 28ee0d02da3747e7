/*
 * Lets the user either send a new random code to a remote API and then see it in a dialog, or send
 * an "unmerge" action, depending on a subscription flag read from MP. The host must call
 * app(Activity, ...) first, which stores the activity and attaches the click listener, and then
 * app(Context, ...), which reads the flag and uses that activity to pick the title and summary. A
 * click routes to merge or unmerge. Both fill the shared params field and then call SetCodeToSite,
 * which sends the GET request through Utils.APIClient. detach() drops the activity, so clicks need
 * it attached.
 */
package com.jalvobex.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Html;
import android.text.Spanned;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import cz.msebera.android.httpclient.Header;

public final class GetCode implements Preference.OnPreferenceClickListener, dSettings {

    /**
     * Every request goes to this endpoint, with params as the query.
     */
    String URL = "https://api.wallstudio.example/user.accounts";
    private Context ctx;

    private Activity activity;
    /**
     * Read once in app(Context, ...). When false, the entry shows the "auth" texts and clicks take
     * the merge path. When true, it shows the "noauth" texts and clicks take the unmerge path.
     */
    private boolean subs;
    /**
     * Rebuilt by merge or unmerge just before SetCodeToSite reads it, so it must be filled before
     * that call.
     */
    private RequestParams params;


    /**
     * Built by merge and shown later by the response handler in SetCodeToSite.
     */
    private AlertDialog.Builder builder;

    String TAG = "Settings Getcode";

    @Override
    public String app() {
        return "AUTH_CODE";
    }

    @Override
    public void app(android.app.Activity activity, android.preference.Preference pc) {
        this.activity = activity;
        pc.setOnPreferenceClickListener(this);
    }

    @Override
    public void app(Context context, android.preference.Preference pc) {
        ctx = context;
        boolean isLogin = MP.get_AUTH_CODE(ctx);
        if (isLogin) {
            pc.setEnabled(isLogin);
        } else {
            pc.setEnabled(!isLogin);
        }
        // The flag is taken from the context, but the strings come from activity, so app(Activity,
        // ...) must already have run.
        subs = MP.GetSubscribeSetWalls(context);
        if (!subs) {
            String summary = activity.getString(R.string.s_auth_summary);
            String title = activity.getString(R.string.s_auth_title);

            pc.setSummary(summary);
            pc.setTitle(title);

        } else {
            String summary = activity.getString(R.string.s_noauth_summary);
            String title = activity.getString(R.string.s_noauth_title);
            pc.setSummary(summary);
            pc.setTitle(title);
        }
    }

    @Override
    public void detach() {
        this.activity = null;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean onPreferenceClick(final Preference preference) {

        if (!subs) {
            merge(preference);
        } else {
            unmerge(preference);
        }

        return true;
    }

    public void unmerge(final Preference preference) {
        params = new RequestParams();
        // MP.GetParamsConst is given the fallbacks "null" for the session key and "en" for the
        // language.
        params.put("session_key", MP.GetParamsConst(ctx,"SESKEY","null"));
        params.put("language", MP.GetParamsConst(ctx,"LANG","en"));
        params.add("action", "unmerge");
        params.put("key", "YOUR_API_KEY");
        // Passing false means no dialog is shown after the server answers.
        SetCodeToSite(preference, false);

    }

    public void merge(final Preference preference) {
        // The code comes from Utils.RandomString built with 5. The same value goes to Util.SendGa,
        // the dialog and the request.
        Utils.RandomString cod = new Utils.RandomString(5);
        String code = cod.nextString();
        String textcode = activity.getString(R.string.textcode);
        String authorization_code = activity.getString(R.string.authorization_code);
        Util.SendGa(ctx, "Settings", "Auth code", code.toUpperCase());
        // The dialog and Util.SendGa get the upper-cased code, while the request below sends code
        // exactly as generated.
        Spanned codehtml = Html.fromHtml(textcode + "<br><br><b>" + code.toUpperCase() + "<b>");
        // The dialog is only built here. It is shown from onSuccess once the code is stored, and
        // it cannot be cancelled, so only the close button dismisses it.
        builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(codehtml);
        builder.setTitle(authorization_code);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Re-enables the entry when the user closes the dialog.
                preference.setEnabled(true);
            }
        })
                .create();

        params = new RequestParams();
        params.add("action", "code");
        params.add("code", code);
        params.put("session_key", MP.GetParamsConst(ctx,"SESKEY","null"));
        params.put("language", MP.GetParamsConst(ctx,"LANG","en"));

        params.put("key", "YOUR_API_KEY");
        SetCodeToSite(preference, true);
        Debug.v(TAG, "Auth code generated");
    }

    /**
     * The entry is disabled while the request runs, to block repeat clicks. onFinish runs after
     * both success and failure, so it always re-enables the entry. When b is true, the code dialog
     * shows only once the server has answered without an error, that is, has stored the code.
     */
    public void SetCodeToSite(final Preference preference, final boolean b) {
        preference.setEnabled(false);
        Utils.APIClient.get(URL, params, new AsyncHttpResponseHandler() {
            private String myjson;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfByte) {

                try {
                    myjson = (arrayOfByte == null) ? null : new String(arrayOfByte, getCharset());
                    Debug.e(TAG, myjson);
                    // When the first element from Util.GetErrorCode is "0", the dialog is shown;
                    // for unmerge, b is false and nothing is shown. An exception here, for example
                    // while decoding the body, is logged and swallowed.
                    if (b && Util.GetErrorCode(ctx, myjson)[0].equals("0"))
                        builder.show();
                    preference.setEnabled(true);
                } catch (Exception e) {
                    Debug.e("Error post", e.getMessage());
                }

            }

            @Override
            public void onFinish() {
                preference.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request is only logged. No dialog appears, and onFinish re-enables the
                // entry.
                Debug.e(TAG, error.getMessage());
            }
        });
    }

}
