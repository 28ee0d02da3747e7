// Stand-in for Google Play services' AdView (com.google.android.gms.ads); not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/** A banner place holder: an empty view (no children, so wrap_content measures to nothing) that logs its calls. */
public class AdView extends FrameLayout {
	private static final String TAG = "AdView";

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad network here: the request is only logged and nothing is shown. */
	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + request);
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void destroy() {
		Log.i(TAG, "destroy");
	}
}
