package com.jalvobex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalvobex.helper.Debug;
import com.jalvobex.system.MP;

/**
 * Gets the GCM token, keeps it where SplashScreen.getRegistrationId reads it (with the
 * versionCode it belongs to), records in "sentTokenToServer" whether the site took it, and sends
 * the local "registrationComplete" broadcast.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String token = InstanceID.getInstance(this).getToken(GCMUtils.SENDER_ID,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			getSharedPreferences(SplashScreen.class.getSimpleName(), MODE_PRIVATE).edit()
					.putString(SplashScreen.PROPERTY_REG_ID, token)
					.putInt("appVersion", versionCode)
					.commit();
			MP.SetParamsConst(this, "sentTokenToServer", GCMUtils.UpdateGCMMySiteOpen(this, token));
		} catch (Exception e) {
			Debug.e(TAG, "Token refresh failed: " + e.getMessage());
			MP.SetParamsConst(this, "sentTokenToServer", false);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
	}
}
