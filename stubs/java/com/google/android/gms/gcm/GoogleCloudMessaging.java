// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm); not the real library.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	/** The scope of tokens that let a server send GCM messages to this app. */
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
