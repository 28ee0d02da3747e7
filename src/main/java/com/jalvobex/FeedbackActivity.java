/*
 * Lets the user send a feedback message with a reply email to the site's "/common.feedback"
 * endpoint. A click validates the email and the text, saves the email, appends a block of device
 * and app details from info() and packageVersionInfo(), and posts the request asynchronously. The
 * response handler writes the outcome into the same fb_ok and fb_error views that onCreate found,
 * so those fields are set before any send. Screen open and close events are reported from onStart
 * and onStop.
 */
package com.jalvobex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

public class FeedbackActivity extends ActionBarActivity {

	/**
	 * The endpoint is built from Constants.SITE_URL when the activity instance is created.
	 */
	private String URLFEEDBACK = Constants.SITE_URL + "/common.feedback";
	private String TAG = "FeedbackActivity";

	private Context context;
	private TextView fb_ok, fb_error;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Removing the statusBar */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_feedback);

		/** Getting the actionbar */
        actionBar = getSupportActionBar();
		
		/** Show the up button */
        actionBar.setDisplayHomeAsUpEnabled(true);

		context = getApplicationContext();

		//tracker 
		Util.SendGaScreens(context, "Настройки/Обратная связь");

		fb_error = (TextView) findViewById(R.id.fb_error);
		fb_ok = (TextView) findViewById(R.id.fb_ok);

		final EditText fb_email = (EditText) findViewById(R.id.fb_email);
		final EditText fb_text = (EditText) findViewById(R.id.fb_text);

		final Button send = (Button) findViewById(R.id.fb_send);

		// "0" marks that no email has been stored yet; a stored email is filled in and focus moves
		// to the message field.
		String savedEmail = MP.GetParamsConst(context, "FeedbacEmail", "0");

		if (!savedEmail.equals("0")) {
			fb_email.setText(savedEmail);
			fb_text.requestFocus(0);
		}

		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ErrEmail;
				// A new parameter set is built on each click, so values from an earlier attempt
				// are not carried over.
				RequestParams params = new RequestParams();
				
				// If no session key is stored, the literal text "null" is sent.
				params.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
				params.put("language", MP.GetParamsConst(context, "LANG", "en"));
				
				params.put("language", MP.GetParamsConst(context, "LANG", "en"));
				params.put("key", "YOUR_FEEDBACK_API_KEY");

				String email = fb_email.getText().toString();
				String text = fb_text.getText().toString();
				// Both status lines are hidden first, so only the outcome of the current attempt
				// is shown.
				fb_error.setVisibility(TextView.GONE);
				fb_ok.setVisibility(TextView.GONE);

				if (Utils.isEmail(email)) {
					// The email is saved as soon as it is valid, even if the message is then
					// rejected, so the next visit fills it in.
					MP.SetParamsConst(context, "FeedbacEmail", email);

					// The length is checked before the details are appended: "Hello" (5
					// characters) is rejected and "Hello!" (6) is sent.
					if (text.length() > 5) {
						// Hiding the button blocks repeated sends while the request runs; nothing
						// here shows it again, even after a failure.
						send.setVisibility(Button.GONE);

						text = text + " \r\n" + info();							

						params.add("text", text);
						params.add("email", email);

						SendToFeedback(params);
					} else {
						String ErrShortText = getString(R.string.ErrShortText);
						fb_error.setText(ErrShortText);
						fb_error.setVisibility(TextView.VISIBLE);
					}
				} else {
					ErrEmail = getString(R.string.ErrEmail);
					fb_error.setText(ErrEmail);
					fb_error.setVisibility(TextView.VISIBLE);
				}
			}
		});

	}

	/**
	 * Posts the prepared parameters asynchronously. The response body is only logged, and the user
	 * sees the status set in onSuccess and onFailure.
	 */
	public void SendToFeedback(RequestParams requestparams) {

		Utils.APIClient.post(URLFEEDBACK, requestparams, new AsyncHttpResponseHandler() {
			String myjson;

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
	                // A missing body leaves myjson null; a decoding error is only logged.
	                myjson = responseBody == null ? null : new String(responseBody, getCharset());	                
	                Debug.i(TAG, myjson);
	            } catch (Exception e) {
	                Debug.e("Error post", e.getMessage());
	            }
				// An answer with an error code is a refusal: the message was not stored.
				if (!Util.GetErrorCode(context, myjson)[0].equals("0")) {
					// onFailure is reused with a null Throwable, so a refusal shows the same error
					// text as a network failure.
					onFailure(statusCode, headers, responseBody, null);
					return;
				}
				String SendsOK = getString(R.string.SendsOK);
				fb_ok.setText(SendsOK);
				fb_ok.setVisibility(TextView.VISIBLE);
				Utils.ShowMyToast(context, SendsOK);
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {				
				// Only the error text is shown; the send button stays hidden.
				String SendsError = getString(R.string.SendsError);
				fb_error.setText(SendsError);
				fb_error.setVisibility(TextView.VISIBLE);
			}
			
						
		});
	}

	/**
	 * Builds the block appended to the message: the email_content string and then eight lines,
	 * each ending in " \r\n". In order they are the store, brand, model, "Android" plus release,
	 * incremental build, UID/IMEI (defaults "0"/"-1"), package version and language. Example: a
	 * stored UID of 42 with no IMEI gives the line "42/-1".
	 */
	private String info() {

		
		StringBuilder stringbuilder = new StringBuilder(
				getString(R.string.email_content) + "\r\n");

		String language = "Language: " + MP.GetParamsConst(context, "LANG", "en");

		final Object[] arguments = new Object[8];

		arguments[0] = "Info app: ".concat(Constants.APP_STORE);

		arguments[1] = android.os.Build.BRAND;
		arguments[2] = android.os.Build.MODEL;
		arguments[3] = "Android " + Build.VERSION.RELEASE;
		arguments[4] = Build.VERSION.INCREMENTAL;
		arguments[5] = MP.GetParamsConst(context, "UID", "0") + "/" + MP.GetParamsConst(context, "IMEI", "-1");
		arguments[6] = packageVersionInfo();

		arguments[7] = language;

		for (int i = 0; i < arguments.length; ++i)
			stringbuilder.append(arguments[i]).append(" \r\n");

		return stringbuilder.toString();
	}

	/**
	 * Returns "package/versionCode/versionName", e.g. "com.jalvobex/12/1.2", formatted with
	 * Locale.US. Returns an empty string if the package is not found.
	 */
	private String packageVersionInfo() {
		String info= "";
		try {
			final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			info = String.format(Locale.US, "%s/%d/%s",
					pi.packageName, pi.versionCode, pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return info;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Util.pushOpenScreenEvent(this, "Feedback");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.pushCloseScreenEvent(this, "Feedback");
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }	
	
}
