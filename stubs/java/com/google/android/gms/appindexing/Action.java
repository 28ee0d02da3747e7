// Stand-in for Google Play services' App Indexing Action (com.google.android.gms.appindexing); not the real library.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** A user action on a page of the app, with its web and app addresses. */
public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";
	private final String type, name;
	private final Uri webUrl, appUri;

	private Action(String type, String name, Uri webUrl, Uri appUri) {
		this.type = type;
		this.name = name;
		this.webUrl = webUrl;
		this.appUri = appUri;
	}

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action(type, name, webUrl, appUri);
	}

	@Override
	public String toString() {
		return type + " \"" + name + "\" " + webUrl + " " + appUri;
	}
}
