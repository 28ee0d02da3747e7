/*
 * Shows the preference screen from R.xml.settings and binds fourteen dSettings helpers, each to
 * the preference whose key its app() method returns. Binding runs in onCreate, again in onResume
 * and after every preference change, so each helper can refresh its preference from current
 * values. The change listener is registered in onResume and removed in onPause, so changes are
 * observed only while the screen is in front. A folder chosen through an activity result is stored
 * as the save directory, and from KitKat on the gallery-save checkbox is forced on and locked.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.settings.About;
import com.jalvobex.settings.Activatecode;
import com.jalvobex.settings.BillingPay;
import com.jalvobex.settings.CheckCache;
import com.jalvobex.settings.ClearCache;
import com.jalvobex.settings.GetCode;
import com.jalvobex.settings.Savedir;
import com.jalvobex.settings.Thanks;
import com.jalvobex.settings.dSettings;
import com.jalvobex.settings.feedback;
import com.jalvobex.settings.filter;
import com.jalvobex.settings.po;
import com.jalvobex.settings.recomend;
import com.jalvobex.settings.resetsavedir;
import com.jalvobex.settings.version;
import com.jalvobex.system.FileDialog;
import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static String TAG = "SettingsActivity";
    public static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Application context stored in onCreate; being static it outlives the activity, and it serves
	 * strings, analytics and preference writes.
	 */
	private static Context ctx;
    
    /**
     * These codes only pick which log line onActivityResult prints; either code saves the returned
     * path.
     */
    int REQUEST_SAVE = 1;
    int REQUEST_LOAD = 0;  
    
	private dSettings[] settingItems;
	public Locale locale;
    
    @SuppressLint("NewApi")
	@Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        ctx = getApplicationContext();
        
    	Util.SendGaScreens(ctx, "Настройки");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	Preference pref = findPreference("SAVE_WALPAPER_GALLERY");
        	((CheckBoxPreference) pref).setChecked(true);
        	getPreferenceScreen().findPreference("SAVE_WALPAPER_GALLERY").setEnabled(false);
        }
        
        new Constants(ctx);
        
        initSettingItems();
    }

	public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

	private void initSettingItems() {
	    // item.app() is called on every element in the loop below, so all fourteen slots must be
	    // filled.
	    settingItems = new dSettings[14];
	    
	    settingItems[0] = new About();
	    settingItems[1] = new version();
	    settingItems[2] = new Savedir();
	    settingItems[3] = new resetsavedir();
	    settingItems[4] = new ClearCache();
	    settingItems[5] = new CheckCache();
	    settingItems[6] = new filter();
	    settingItems[7] = new feedback();
	    settingItems[8] = new recomend();
	    settingItems[9] = new po();
	    settingItems[10] = new GetCode();
	    settingItems[11] = new  Activatecode();
	    settingItems[12] = new BillingPay();
	    settingItems[13] = new Thanks();
	    
        for (dSettings item : settingItems)
            item.app(this, findPreference(item.app()));
	}
	
	private void refreshSettingItems() {
		for (dSettings item : settingItems) {
            Preference pref = findPreference(item.app());
            item.app(this.getApplicationContext(), pref);
        }
		
	}

	private void Lang() {
		Locale locale;
    	String lang = MP.get_LANGUAGE(ctx);
    	if (!lang.isEmpty()) {
    		locale = new Locale(lang);
    		Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			ctx.getResources().updateConfiguration(config,
					ctx.getResources().getDisplayMetrics());
    	} else {
			ctx.getResources().updateConfiguration(Resources.getSystem().getConfiguration(),
			ctx.getResources().getDisplayMetrics());
    	}
    	getPreferenceScreen().removeAll();
	    addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data){
	         // Any OK result counts as a folder choice whatever the request code, and data must
	         // carry FileDialog.RESULT_PATH; a cancellation only logs.
	         if(resultCode == RESULT_OK){  
	            if (requestCode == REQUEST_SAVE) {              
	            	 System.out.println("Saving...");
	            } else if (requestCode  == REQUEST_LOAD) {
	                System.out.println("Loading...");
	            }
	            
	             String filePath = data.getStringExtra(FileDialog.RESULT_PATH);
	             Debug.d(TAG, filePath);
	             Util.SendGa(ctx, "Settings", "SaveDir", filePath);
	             setPreference p = new setPreference();
	             p.SaveDir_(ctx, filePath);
	         } else if (resultCode == RESULT_CANCELED) {
	             Debug.d(TAG, "file not selected");
	         }
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	      // Up navigation from Honeycomb on, a plain finish before it; either way the event is
	      // consumed.
	      case android.R.id.home:
	    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						NavUtils.navigateUpFromSameTask(this);
	    	        } else {
	    	        	finish();
	    	        }
	    	        return true;
	      default:
	        result = super.onOptionsItemSelected(item);
	        break;
	    }
	    return result;
	  }
	  
    @Override
    protected void onResume() {
        // Rebinding before the listener is registered picks up changes made while paused, which
        // the unregistered listener missed.
        refreshSettingItems();
        
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	super.onResume();

    }
    
    @Override
    protected void onPause() {
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    	super.onPause();
    }
    
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    	Debug.v(TAG, key);
			// A language change only shows an informational dialog whose button just closes it;
			// the screen is not reloaded here.
			if ("APPLANG".equals(key)) {
				String title = ctx.getString(R.string.settings_language_dialog_title);
				String message = ctx.getString(R.string.settings_language_dialog_text);
				
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);     
			    builder.setTitle(title);
			    builder.setMessage(message);
			    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {        
			    }
			    });        
			    AlertDialog dialog = builder.create();
			    dialog.show();
			}
    		// Runs for every changed key, APPLANG included, so all helpers rebind after any
    		// preference write.
    		refreshSettingItems();
		}
    
    @Override
    public void onStart() {
     super.onStart();
     // Paired with the close event in onStop under the same screen name.
     Util.pushOpenScreenEvent(this, "SettingsScreen");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Util.pushCloseScreenEvent(this, "SettingsScreen");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
