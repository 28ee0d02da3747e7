/*
 * Shows one string resource full screen in the About layout, with an Up button that closes the
 * screen. Subclasses choose the text by overriding textId.
 */
package com.jalvobex;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The thanks text on the About screen's layout; LcenseActivity shows another text the same way.
 */
public class ThankstActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.txtRawResource)).setText(textId());
	}

	/**
	 * The resource id that onCreate puts into txtRawResource. Override it to show a different
	 * text.
	 */
	protected int textId() {
		return R.string.thanks_text;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
