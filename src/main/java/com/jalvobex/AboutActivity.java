/*
 * Shows a full-screen screen of plain text read from a raw resource chosen by the language code in
 * Constants.LANG. The code "ru" selects aboutrus and any other code keeps abouteng. It reports the
 * screen to Util when created, started and stopped, and the up button closes it.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvobex.helper.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends ActionBarActivity{

	private int textResId;
	private ActionBar actionBar;
	private Context ctx;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_about);
		
		/** Getting the actionbar */
        actionBar = getSupportActionBar();
		
		/** Show the up button */
        actionBar.setDisplayHomeAsUpEnabled(true);
		
		ctx = getApplicationContext();
        String lang = Constants.LANG;
        
      //tracker
      		Util.SendGaScreens(ctx, "Настройки/О программе");
        
        // English is the default, so any language other than "ru" still gets a text.
        textResId = R.raw.abouteng;
        
        if (lang.equals("ru"))
        	textResId = R.raw.aboutrus;
        
		TextView tv = (TextView) findViewById(R.id.txtRawResource);
		// The text is read in full on the main thread before it is shown; if reading fails,
		// readRawTextFile returns null.
		String txt = readRawTextFile(ctx, textResId);		
		tv.setText(txt);			
	}

	@Override
	public void onStart() {
		super.onStart();
		Util.pushOpenScreenEvent(this, "About");
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		Util.pushCloseScreenEvent(this, "About");
	}	
	
	/**
	 * Reads the resource line by line and ends every line with '\n', so "\r\n" line endings become
	 * "\n" and the result always ends with a newline unless the resource is empty, which gives "".
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();

	    try {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        buffreader.close();
	    } catch (IOException e) {
	        // Any read error discards the lines read so far and gives null instead of a partial
	        // text.
	        return null;
	    }
	    return text.toString();
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up button finishes the activity, and every other item goes to the default handling.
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
