/*
 * Contract for settings-entry handlers: a constant string, an activity setup that attaches the
 * listener, a context setup, and detach().
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;

public interface dSettings {
    String app();
    void app( Activity activity, Preference pc);
    void app(Context context, Preference pc);
    void detach();
}
