/*
 * Settings entry for redeeming a promo code. app(Context, Preference) reads the stored expiry
 * through MP and shows either the days left or a lifetime label as the summary. A click opens a
 * dialog whose trimmed text SetCodeToSite sends to the payment endpoint through Utils.APIClient.
 * If the reply has error code "0" and payment is true, the returned expiry is saved through
 * setPreference and the pay status is set; any other error code is shown as a toast. The dialog
 * needs act and the request needs ctx, so both app overloads must run first.
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class Activatecode implements Preference.OnPreferenceClickListener , dSettings{

	private Activity act;
	private Context ctx;

	String TAG = "Settings Getcode";
	String URL = "http://api.wallpapers.example/user.payment";
	/**
	 * Rebuilt for each request, so values from an earlier code are not carried over.
	 */
	private RequestParams params;


	@Override
	public String app() {
		return "ACT_CODE";
	}
	
	@Override
	public void app(Activity activity, Preference preference) {
		this.act = activity;
		preference.setOnPreferenceClickListener(this);
	}

	@Override
	public void app(Context context, Preference preference) {
		this.ctx = context;
		
		String date = MP.GetPromoExpireDate(ctx);
		Debug.i(TAG, date);
		// The literal strings "null" and "Lifetime" mark no subscription and a lifetime
		// subscription; any other value is parsed as a date.
		if (!date.equals("null") && !date.equals("Lifetime")){
			Date dt = Parcedate(date);
		    Date currentDate = new Date(System.currentTimeMillis());
			String ss = getDateDiffString(currentDate,dt);
			// "0" means the date has passed or less than a full day is left, and the summary is
			// then left unchanged.
			if (!ss.equals("0")) {
				preference.setSummary(context.getString(R.string.endssubs,ss));
			}
    	} else if (date.equals("Lifetime")){
    		preference.setSummary(context.getString(R.string.lifetime));    			
    	}
	}

	@Override
	public void detach() {
		
	}
	 
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		final EditText input = new EditText(act);
		alert.setView(input);
		alert.setTitle(R.string.promocode);
		alert.setPositiveButton(act.getText(R.string.yes) , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				SetCodeToSite(value);
			}
		});
		alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}); 
		alert.show();
		return true;
	}
	
	/**
	 * Returns the whole days from dateOne to dateTwo, truncated toward zero, as text, or "0" when
	 * that count is not positive. An expiry 36 hours ahead gives 129,600,000 / 86,400,000 = 1, so
	 * "1"; one 20 hours ahead or already past gives "0".
	 */
	public String getDateDiffString(Date dateOne, Date dateTwo) {
		String s = "";
	    long timeOne = dateOne.getTime();
	    long timeTwo = dateTwo.getTime();
	    long oneDay = 1000 * 60 * 60 * 24;
	    long delta = (timeTwo - timeOne) / (oneDay);
	    if (delta > 0) {
	        s = "" + delta;
	    }
	    else {
	        delta *= -1;
	        s = "0";
	    }
	    return s;
	}

	public Date Parcedate (String dtStart){
		Debug.v(TAG, dtStart);
		// The pattern has no zone, so the text is read in the default time zone. parse(String)
		// ignores any text after the seconds, and text that doesn't match gives null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(dtStart);		

		} catch (ParseException e) {
		}
		return date;
	}
	
	public void SetCodeToSite(final String code) {
		params = new RequestParams();
		params.add("action", "code");
		params.add("code", code);
		params.put("session_key", MP.GetParamsConst(ctx,"SESKEY", "null"));
		params.add("version_platform","android");
		params.add("version",MP.GetParamsConst(ctx,"VERSION", "0")); // версия приложения

		params.put("key", "YOUR_API_KEY");
		Utils.APIClient.get(URL ,params,new AsyncHttpResponseHandler(){
			
			private String myjson;
			private boolean payment;

			@Override
			public void onFinish() {}
			
			@Override 
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try{ 
                	// Decoded with the handler's charset; the second element of the array from
                	// GetErrorCode is passed to GetError with the code.
                	myjson = responseBody == null ? null : new String(responseBody, getCharset());
                	String[] error = Util.GetErrorCode(ctx, myjson);

        			Debug.e("error_code", error[0]);
        			Debug.e(TAG, myjson);
           
        			// Success is read from response.row.payment in the reply; when payment is
        			// false, nothing is stored and no toast is shown.
        			if (error[0].equals("0")){
     	        	
        		    	JSONObject  json = new JSONObject(myjson);
         	    	    JSONObject response = json.getJSONObject("response");
         	    	    JSONObject row = response.getJSONObject("row");    	        	 
         	    	    payment = row.getBoolean("payment");
            	        if (payment == true){
 	    	    	         String payment_expire =  row.getString("payment_expire");            	        	 
 	    	    	         setPreference p = new setPreference();
 	    	    	         p.PromoExpireDate(ctx, payment_expire);
 	    					 MP.SetPayStatus(ctx, true);
 	    					Utils.ShowMyToast(ctx, "Код " + code + " успешно активирован.");

            	        }
        			}    	    	     	     
        			else {
        				String text_error = Util.GetError(ctx, error[0], error[1]);
				    	Utils.ShowMyToast(ctx, text_error);
        			}
                        
     	             
     	        } catch(Exception e) {
     	            // JSON errors and missing fields end here and are only logged; the user sees
     	            // no message.
     	            Debug.e("Error post", e.getMessage());
     	        }			                 	        
	            
     		}
            
            @Override
     		public void onFailure(int statusCode, Header[] headers,
     				byte[] responseBody, Throwable error) {
            	// Network failures are only logged, with no toast.
            	Debug.e(TAG, error.getMessage());
     		}
		});			
	}
}
