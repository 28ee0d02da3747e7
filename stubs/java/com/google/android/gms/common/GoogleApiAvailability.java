// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common); not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** The stand-ins need no services program on the device, so they always count as available. */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Codes 1 to 3 (services missing, outdated, disabled) are the ones a user can fix. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode >= 1 && errorCode <= 3;
	}

	/** A plain message dialog naming the error code. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
