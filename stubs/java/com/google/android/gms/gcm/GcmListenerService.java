// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm); not the real library.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages as started intents: the intent's extras are the message data, the "from"
 * extra is the sender. Each message is handled on the calling thread, then the service stops.
 */
public abstract class GcmListenerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = intent.getExtras();
		onMessageReceived(data.getString("from"), data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public abstract void onMessageReceived(String from, Bundle data);
}
