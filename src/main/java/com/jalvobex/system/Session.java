/*
 * Holds request fields and a registration URL, and its constructor builds a Constants from the
 * given context.
 */
package com.jalvobex.system;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.jalvobex.helper.Constants;

public class Session
{
	String md5key;
	RequestParams params_user;
	/**
	 * Field initializers run before the constructor body, so this uses SITE_URL as it stood before
	 * new Constants(context) runs.
	 */
	private String URLREGISTER = Constants.SITE_URL + "/user.challenge";
	String TAG = "Session";

	public Session(Context context)
	{
		new Constants(context);
	}
}
