/*
 * Lets the user pick an account type in a radio group and applies it with the vybor button,
 * storing it through MP. SetRadioButon turns a group position into selectedtype and subscribeday,
 * and for the paid positions also into PAY_SUBSCRIPTION_ID. The click listener acts on
 * selectedtype. onStart restores the screen from the stored ads-off time, then calls
 * updatepayexpare, which may move the selection again from the promo expiry date.
 */
package com.jalvobex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import java.util.Date;

public class TypeAccauntActivity extends ActionBarActivity {
	private ActionBar actionBar;
	private Context ctx;
	private RadioButton rb1, rb4;
	/**
	 * Set only by SetRadioButon. onStart always sets it before the button can be tapped, and the
	 * vybor listener branches on it.
	 */
	private String selectedtype;
	public String TAG = "TypeAccauntActivity";
	private Button vybor, test;
	private int pos;
	private boolean payds = false;
	private String subscribeday;
	private static final String TEST_ID = "android.test.purchased";
	/**
	 * Static, so every instance shares it. It stays null until SetRadioButon reaches position 4 or
	 * 6, which store the yearly or the monthly product id.
	 */
	private static String PAY_SUBSCRIPTION_ID = null;
	private static final String PAY_1SUBSCRIPTION_ID = "buy_1_v3";
	private static final String PAY_12SUBSCRIPTION_ID = "subs_12_month_v3";

	int ADS_OFF_DAY = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_typeaccaunt);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		ctx = getApplicationContext();

		 rb1 = (RadioButton) findViewById(R.id.tpac_var1);
		 rb4 = (RadioButton) findViewById(R.id.tpac_var4);

		vybor = (Button) findViewById(R.id.vybor);
		test  = (Button) findViewById(R.id.test);
		
		Util.SendGaScreens(ctx, "Настройки/Выбор типа аккаунта");

		final RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Counts every child of the group, not only radio buttons. SetRadioButon handles
				// 0, 2, 4 and 6 and treats any other index like 0.
				pos = rg.indexOfChild(findViewById(checkedId));
				vybor.setText(ctx.getString(R.string.vybor));
				SetRadioButon(pos);

			}
		});

		View.OnClickListener mCorkyListener = new View.OnClickListener() {
			public void onClick(View v) {
				Debug.v(TAG, "Click bt: " + selectedtype);
				Constants.PRELOADS_ADS = false;

				String toasttext = ctx.getString(R.string.toasttext);

				// The free choice stores an ads-off time of 0, which onStart reads as nothing
				// running.
				if (selectedtype.equals("free")) {
					MP.SetAdsOff(ctx, 0);
					MP.SetAccauntType(ctx, selectedtype);

					Utils.ShowMyToast(ctx, toasttext);
					MP.SetPayStatus(ctx, false);

				} else if (selectedtype.equals("ads")) {

					Utils.ShowMyToast(ctx, toasttext);
					MP.SetAccauntType(ctx, selectedtype);

					MP.SetPayStatus(ctx, true);
					MP.SetParamsConst(ctx, "SelectTypeAccaunt",
							selectedtype);
					MP.SetParamsConst(ctx, "SubscribeDay",
							subscribeday);
					Date currentDate = new Date(System.currentTimeMillis());
					// The arithmetic must be long: 30 days is 2,592,000,000 ms, more than an int
					// holds.
					long oneDay = 24L * 60 * 60 * 1000;
					long curent = currentDate.getTime();

					Date nextdayOff = new Date(ADS_OFF_DAY * oneDay + curent);
					// Stored as epoch milliseconds; onStart reads it back with Long.parseLong.
					MP.SetAdsOff(ctx, nextdayOff.getTime());

					String ss = Util.getDateDiffString(currentDate, nextdayOff);

					// rb4 shows the days left and is disabled, while the selection goes back to
					// position 0.
					rb4.setText(ctx.getString(R.string.adsofftitle, ss));
					rb4.setEnabled(false);
					SetRadioButon(0);

				} else if (selectedtype.equals("month")) {

					MP.SetAdsOff(ctx, 0);
					MP.SetAccauntType(ctx, selectedtype);

					if (MP.GetAgeStatus(ctx)) {
					}

				} else if (selectedtype.equals("year")) {

					if (MP.GetAgeStatus(ctx)) { 
					}

				}
			}
		};

		vybor.setOnClickListener(mCorkyListener);
		
		View.OnClickListener mCorkyListener2 = new View.OnClickListener() {
			public void onClick(View v) {
				Debug.v(TAG, "Click test: "+PAY_SUBSCRIPTION_ID);
			}
		};
		
		test.setOnClickListener(mCorkyListener2);

	}

	private void showToast(String message) {
		Toast.makeText(TypeAccauntActivity.this, message, Toast.LENGTH_LONG)
				.show();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
	}

	/**
	 * Resets rb1's title, then sets payds and the selection from the promo expiry text. A date
	 * with days left, or "Lifetime", selects position 4; a date with "0" days left selects 0; the
	 * text "null" leaves the selection unchanged.
	 */
	public void updatepayexpare() {
		String curent_title = ctx.getString(R.string.tpac_var1);
		rb1.setText(curent_title);

		String date = MP.GetPromoExpireDate(ctx);
		Debug.i(TAG, date);

		if ((date.equals("null")) || (date.equals("Lifetime"))) {
		}

		else {
			Date dt = Util.Parcedate(date);
			Date currentDate = new Date(System.currentTimeMillis());
			String ss = Util.getDateDiffString(currentDate, dt);

			payds = false;

			if (!ss.equals("0")) {
				rb4.setText(ctx.getString(R.string.adsofftitle, ss));

				payds = true;

				SetRadioButon(4);
			} else if (ss.equals("0")) {
				payds = false;
				SetRadioButon(0);
			}
		}
		// Checked after the if/else because the first branch does nothing for "Lifetime".
		if (date.equals("Lifetime")) {

			payds = true;
			SetRadioButon(4);
			
		}

	}

	/**
	 * Cases 4 and 6 set only the type, the day count and the product id, and check no button.
	 * Cases 0 and 2 and the default check rb1 or rb4.
	 */
	public void SetRadioButon(int position) {

		switch (position) {
		case 0:
			selectedtype = "ads";
			rb1.setChecked(true);
			subscribeday = "0";

			break;


		case 2:
			selectedtype = "free";
			rb4.setChecked(true);
			subscribeday = "0";
			break;


		case 4:
			selectedtype = "year";
			if (payds) {
			} else {
			}
			subscribeday = "365";
			PAY_SUBSCRIPTION_ID = PAY_12SUBSCRIPTION_ID;
			break;

		case 6:
			PAY_SUBSCRIPTION_ID = PAY_1SUBSCRIPTION_ID;
			selectedtype = "month";
			if (payds) {
			} else {
			}
			subscribeday = "30";
			break;

		default:
			selectedtype = "ads";
			subscribeday = "0";
			rb1.setChecked(true);
			break;
		}
		
		Debug.i(TAG, selectedtype);

	}

	@Override
	public void onStart() {
		super.onStart();

		Debug.v(TAG, "GetAccauntType: " + MP.GetAccauntType(ctx));

		Date currentDate = new Date(System.currentTimeMillis());

		String times = MP.GetAdsOff(ctx);
		
		// Throws NumberFormatException if the stored value is not a whole number.
		long l = Long.parseLong(times);

		Date nextdayOff = new Date(l);
		String day = Util.getDateDiffString(currentDate, nextdayOff);

		// When days are left on the ads-off time, rb4 is disabled with the count and position 2
		// (type free) is selected. Otherwise rb4 is enabled and position 0 is selected.
		if (Utils.strtoint(day)> 0) {
			rb4.setText(ctx.getString(R.string.adsofftitle, day));
			rb4.setEnabled(false);
			SetRadioButon(2);

		} else if (times.equals("0")) {
			rb4.setEnabled(true);
			SetRadioButon(0);

		} else {
			rb4.setEnabled(true);
			SetRadioButon(0);

		}
		// Runs last, so a promo still ahead, or Lifetime, replaces the selection made above.
		updatepayexpare();

	 Util.pushOpenScreenEvent(this, "TypeAccaunt");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Debug.v(TAG, "onStop");

	 Util.pushCloseScreenEvent(this, "TypeAccaunt");
	}

	@Override
	public void onDestroy() {
		Debug.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
