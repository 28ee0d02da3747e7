/*
 * Installs MultiDex when the base context is attached, before onCreate, which only logs a debug
 * line under the class tag.
 */
package com.jalvobex;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.jalvobex.helper.Debug;

public class UILApplication extends Application {

	private String TAG = "UILApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		Debug.d(TAG, "Run");
	}
	
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
	
}
