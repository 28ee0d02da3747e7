/*
 * Settings entry "PREMIUM" that opens TypeAccauntActivity only after an age check. If MP already
 * records the age status as true, a click opens the activity at once. Otherwise a birth date
 * picker appears and the entry is disabled while it is open; cancelling the picker enables the
 * entry again. A chosen date goes through the date listener into myCalendar, and updateLabel
 * computes the age: 16 or more stores true, enables the entry and opens the activity, while a
 * lower age stores false and leaves the entry disabled.
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.DatePicker;

import com.jalvobex.R;
import com.jalvobex.TypeAccauntActivity;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.settings.helper.MyDatePickerDialog;
import com.jalvobex.system.MP;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class BillingPay implements Preference.OnPreferenceClickListener , dSettings{

	private Activity activity;
	private Context ctx;
	private String TAG = "BilingPay";
	/**
	 * Starts at the current time, so the picker first shows today and later shows the last date
	 * picked on this instance.
	 */
	private Calendar myCalendar = Calendar.getInstance();
	private Preference myPreferences;
	
	@Override
	public String app() {
		return "PREMIUM";
	}
	
	@Override
	public void app(Activity activity, Preference preference) {
		this.activity = activity;
		preference.setOnPreferenceClickListener(this);
	}

	@Override
	public void app(Context context, Preference preference) {
		this.ctx = context;
	}

	@Override
	public void detach() {
		this.activity = null;		
	}

	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

		    myCalendar.set(Calendar.YEAR, year);
		    myCalendar.set(Calendar.MONTH, monthOfYear);
		    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    updateLabel();
		}
	};
	 
	@Override
	public boolean onPreferenceClick(Preference preference) {	 
		Util.SendGa(ctx, "Settings", "Open", "Select Type Accaunt");
		// Kept so the picker callbacks can enable or disable the entry that was tapped.
		myPreferences = preference;
		if (MP.GetAgeStatus(ctx) == true){
			Toselect();
		} else {
			MyDatePickerDialog dpd = new MyDatePickerDialog(activity, date,
				    myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
				    myCalendar.get(Calendar.DAY_OF_MONTH));
			dpd.setPermanentTitle(ctx.getString(R.string.dayofbyrth));
			// Cancelled without a date: the entry can be tapped again.
			dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					myPreferences.setEnabled(true);
				}
			});
			dpd.show();
			myPreferences.setEnabled(false);
		}
		return true; 
	}
	private void Toselect(){
	    Intent i = new Intent(activity, TypeAccauntActivity.class);			   
	    activity.startActivity(i);
	}

	/**
	 * Takes the difference in years and subtracts one if today's day of year is before the birth
	 * day of year. With a difference of 17, today at day 100 and the birthday at day 150, the
	 * result is 16.
	 */
	private int getAge(int year, int month, int day){
		//year,  month,  day
	    Calendar dob = Calendar.getInstance();  
	    Calendar today = Calendar.getInstance();  
	
	    // Month is zero-based, as DatePicker supplies it, and the time of day stays at the current
	    // time.
	    dob.set(year, month, day);  
	    
	    int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
	  
	    if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
	      age--;  
	    }
	    return age;
	}
	private void updateLabel() {

	    String myFormat = "dd.MM.yyyy";
	    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
	    int myage = getAge(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
	    Util.SendGa(ctx, "Settings", "Возраст пользователя", ""+myage);
	    // 16 is the threshold; the stored status decides whether later clicks skip the picker.
	    if (myage  >= 16){
	    	MP.SetAgeStatus(ctx,true);
	    	myPreferences.setEnabled(true);
	    	Toselect();
	    } else {
	    	MP.SetAgeStatus(ctx,false);
	    	myPreferences.setEnabled(false);	
	    }
	    Debug.v(TAG,"Мой возраст: "  + myage);
	    Debug.v(TAG,sdf.format(myCalendar.getTime()));
	}
}
