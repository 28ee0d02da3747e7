package com.jalvobex;

/**
 * The licences text, shown like ThankstActivity.
 */
public class LcenseActivity extends ThankstActivity {

	@Override
	protected int textId() {
		return R.string.license_text;
	}
}
