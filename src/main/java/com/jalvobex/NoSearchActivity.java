package com.jalvobex;

import android.app.Activity;

/**
 * Simple activity that overrides {@link #onSearchRequested()} to prevent
 * search box from appearing.
 */
public class NoSearchActivity extends Activity {

    /**
     * Subclasses inherit this, so none of them opens the search box unless it overrides again.
     */
    @Override
    public boolean onSearchRequested() {
        // Returning false to prevent search box from appearing
        return false;
    }

}
