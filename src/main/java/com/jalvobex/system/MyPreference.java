/*
 * Reads and writes app settings in the default SharedPreferences. Most keys have a fixed getter
 * and setter pair, and the SetParamsConst and GetParamsConst overloads cover arbitrary keys. Every
 * setter commits synchronously, and most also copy the value into a static Bundle. Every getter
 * except GetCatalogFilter and inCatalogFilter copies what it read into that Bundle, so it holds
 * the last value seen for each key across all instances. Static methods need only a Context, while
 * the protected final writers are reached through a subclass instance such as the one
 * setPreference exposes. The category filter is one comma-separated string that SettoFilter
 * rewrites and inCatalogFilter searches, and ADS_OFF_DATE, ALERT_VERSION_DATE and ALERT_LIKE_DATE
 * hold longs stored as decimal text.
 */
package com.jalvobex.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.jalvobex.helper.Debug;

import java.io.Serializable;
import java.util.Map;

public abstract class MyPreference {
    private static String TAG = "myPreference";
    /**
     * A copy of values read or written here, keyed by preference name. Because it is static, every
     * subclass instance shares it, and because it lives only in memory, it starts empty in each
     * new process.
     */
    private static final Bundle cache = new Bundle();

    /**
     * Every method goes through this one default file, so all keys here share one namespace with
     * any other code that reads the default preferences.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Copies one stored entry into the cache whatever its type. For a missing key, getAll's map
     * yields null, and a null entry is cached under that key.
     */
    public void cacheValue(SharedPreferences sp, String key) {
        Map<String, ?> entries = sp.getAll();
        Object value = entries.get(key);
        cache.putSerializable(key, (Serializable) value);

    }

    /**
     * commit writes to disk on the calling thread, and the cache is updated only after that write.
     */
    protected final void SetIntPref(Context context, String name, int value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putInt(name, value);
        PE.commit();
        cache.putInt(name, value);
    }

    // Stored with a trailing slash; the cache keeps the raw value
    protected final void SAVE_DIRECTORY(Context context, String name,
                                        String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        // Example: "/sdcard/Pics" is stored as "/sdcard/Pics/", matching the trailing slash of the
        // default in get_SAVE_DIRECTORY. The cache keeps "/sdcard/Pics" until the next
        // get_SAVE_DIRECTORY replaces it with the stored form.
        PE.putString(name, value + "/");
        PE.commit();
        cache.putString(name, value);
    }

    protected final void PROMO_EXPIRE_DATE(Context context, String name,
                                           String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString(name, value);
        PE.commit();
        cache.putString(name, value);
    }

    /**
     * When nothing was saved, this returns the four-letter text "null", not a null reference, so
     * callers must compare against that string.
     */
    public static String GetPromoExpireDate(Context context) {
        String value = "null";

        SharedPreferences PM = getPrefs(context);
        value = PM.getString("PROMO_EXPIRE_DATE", "null");

        cache.putString("PROMO_EXPIRE_DATE", value);
        return value;
    }

    public static final void SetAppVersion(Context context, String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString("APP_VERSION", value);
        PE.commit();
        cache.putString("APP_VERSION", value);
    }

    public static String GetAppVersion(Context context) {
        String value = "null";
        SharedPreferences PM = getPrefs(context);
        // As with the promo date, an unset version comes back as the text "null".
        value = PM.getString("APP_VERSION", "null");
        cache.putString("APP_VERSION", value);
        return value;
    }

    public static final void SetAppUpdateIs(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("IS_UPDATE", value);
        PE.commit();
        cache.putBoolean("IS_UPDATE", value);
    }

    public static boolean GetAppUpdateIs(Context context) {
        boolean value;
        SharedPreferences PM = getPrefs(context);
        value = PM.getBoolean("IS_UPDATE", false);
        cache.putBoolean("IS_UPDATE", value);
        return value;
    }

    /**
     * The long is stored as its decimal text, so 1500 becomes "1500". GetAdsOff returns that
     * string, or "0" if it was never set, and readers must parse it to get a number.
     */
    public static void SetAdsOff(Context context, long value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString("ADS_OFF_DATE", String.valueOf(value));
        PE.commit();

        cache.putString("ADS_OFF_DATE", String.valueOf(value));

    }

    public static String GetAdsOff(Context context) {
        SharedPreferences PM = getPrefs(context);

        String value = PM.getString("ADS_OFF_DATE", "0");
        cache.putString("ADS_OFF_DATE", value);

        return value;
    }

    public static final void SetAlertUpdateIs(Context context, long value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        // Uses the same decimal-text storage as SetAdsOff, and GetAlertUpdateIs returns "0" when
        // this key is unset.
        PE.putString("ALERT_VERSION_DATE", String.valueOf(value));
        PE.commit();

        cache.putString("ALERT_VERSION_DATE", String.valueOf(value));

    }

    public static String GetAlertUpdateIs(Context context) {
        SharedPreferences PM = getPrefs(context);

        String value = PM.getString("ALERT_VERSION_DATE", "0");
        cache.putString("ALERT_VERSION_DATE", value);

        return value;
    }

    public static final void SetPayStatus(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("PAY_STATUS", value);
        PE.commit();
        cache.putBoolean("PAY_STATUS", value);
    }

    public static boolean GetPayStatus(Context context) {
        boolean value;
        SharedPreferences PM = getPrefs(context);

        value = PM.getBoolean("PAY_STATUS", false);
        cache.putBoolean("PAY_STATUS", value);

        return value;
    }

    public static final void SetAgeStatus(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("AGE_TRUE", value);
        PE.commit();
        cache.putBoolean("AGE_TRUE", value);
    }

    public static boolean GetAgeStatus(Context context) {
        boolean value;
        SharedPreferences PM = getPrefs(context);

        value = PM.getBoolean("AGE_TRUE", false);
        cache.putBoolean("AGE_TRUE", value);

        return value;
    }

    public static final void SetSafeFilter(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("SAFE_FILTER", value);
        PE.commit();
        cache.putBoolean("SAFE_FILTER", value);
    }

    public static boolean GetSafeFilter(Context context) {
        boolean value;
        SharedPreferences PM = getPrefs(context);

        // Defaults to true when unset, so the filter is on until SetSafeFilter(context, false) has
        // been committed.
        value = PM.getBoolean("SAFE_FILTER", true);
        cache.putBoolean("SAFE_FILTER", value);

        return value;
    }

    // Removes the category from the comma-separated filter and re-adds it unless subscribe is set
    protected final void SettoFilter(Context context, String name, String value, boolean subscribe) {
        // The source list is always FILTER_CATEGORY whatever name is, so the result replaces that
        // same list only when name is FILTER_CATEGORY, which is the key setPreference passes.
        String storedFilter = GetCatalogFilter(context);
        String newFilter = "";

        // split drops trailing empty strings, so the comma left at the end of each rewrite adds no
        // empty entry. Only the whole string is trimmed, not each entry.
        String[] entries = storedFilter.trim().split(",");
        // The sort is lexical, so "10" comes before "9".
        java.util.Arrays.sort(entries);

        // Trace: stored "0,5," with value "5" gives "0," here, then "0,5," when subscribe is
        // false, and it stays "0," when subscribe is true. Every copy of value is dropped, while
        // other duplicates are kept.
        for (String x : entries) {
            if (!x.equals(value)) newFilter += x + ",";
        }

        // The re-added value goes last, after the sorted entries, so the saved list is not fully
        // ordered until the next rewrite sorts it again.
        if (!subscribe) newFilter += value + ",";

        Debug.d(TAG, newFilter);

        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString(name, newFilter);
        PE.commit();
        cache.putString(name, newFilter);
    }

    public static String get_SAVE_DIRECTORY(Context context) {
        // The default path already ends with "/", the same form that SAVE_DIRECTORY stores.
        String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/JalvoBex/Wallpapers/";


        SharedPreferences PM = getPrefs(context);
        String value = PM.getString("SAVE_DIRECTORY", defaultDir);
        cache.putString("SAVE_DIRECTORY", value);

        return value;
    }

    public static long get_WALLPAPER_TIME(Context context) {

        long value = getPrefs(context).getLong("WALLPAPER_TIME", 0);
        cache.putLong("WALLPAPER_TIME", value);

        return value;
    }


    /**
     * Unlike the getter, this leaves the cache unchanged. A null Long throws NullPointerException
     * when it is unboxed for putLong.
     */
    public static final void set_WALLPAPER_TIME(Context context, Long value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putLong("WALLPAPER_TIME", value);
        PE.commit();
    }

    public static int get_WALLPAPER_CX(Context context) {
        // Returns -1 when no value was ever saved, and get_WALLPAPER_CY does the same.
        int value = getPrefs(context).getInt("WALLPAPER_CX", -1);
        cache.putInt("WALLPAPER_CX", value);
        return value;
    }

    /**
     * Writes only to storage, so the cache entry changes on the next get_WALLPAPER_CX call. The
     * same holds for set_WALLPAPER_CY.
     */
    public static final void set_WALLPAPER_CX(Context context, int value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putInt("WALLPAPER_CX", value);
        PE.commit();
    }

    public static int get_WALLPAPER_CY(Context context) {
        int value = getPrefs(context).getInt("WALLPAPER_CY", -1);
        cache.putInt("WALLPAPER_CY", value);
        return value;
    }

    public static final void set_WALLPAPER_CY(Context context, int value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putInt("WALLPAPER_CY", value);
        PE.commit();
    }

    public static boolean get_AUTH_CODE(Context context) {
        boolean value = getPrefs(context).getBoolean("AUTH_CODE", false);
        cache.putBoolean("AUTH_CODE", value);
        return value;
    }

    // Always reports true regardless of the stored value
    public static boolean get_USE_DEFAULT_WALLPAPER_MANAGER(Context context) {

        // The stored flag is still read and cached, so the cache can hold false while callers
        // receive true.
        boolean value = getPrefs(context).getBoolean("USE_DEFAULT_WALLPAPER_MANAGER", true);
        cache.putBoolean("USE_DEFAULT_WALLPAPER_MANAGER", value);
        return true;
    }

    public static boolean get_SAVE_WALPAPERS_NOTIFICATION(Context context) {
        boolean value = getPrefs(context).getBoolean("SAVE_WALPAPERS_NOTIFICATION", true);
        cache.putBoolean("SAVE_WALPAPERS_NOTIFICATION", value);
        return value;
    }

    public static String get_LANGUAGE(Context context) {

        String value = getPrefs(context).getString("APPLANG", "");
        cache.putString("APPLANG", value);

        return value;
    }


    public static boolean get_SAVE_WALPAPER_GALLERY(Context context) {
        // On KITKAT (API 19) and later the result is true without reading storage. Only older
        // versions read the flag, which defaults to false there.
        boolean value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true :
                getPrefs(context).getBoolean("SAVE_WALPAPER_GALLERY", false);
        cache.putBoolean("SAVE_WALPAPER_GALLERY", value);

        return value;
    }

    public static boolean get_SAVE_WALPAPERS_SET(Context context) {
        boolean value = getPrefs(context).getBoolean("SAVE_WALPAPERS_SET", false);
        cache.putBoolean("SAVE_WALPAPERS_SET", value);
        return value;
    }

    public static boolean GetSubscribeSetWalls(Context context) {
        boolean value = getPrefs(context).getBoolean("SUBSCRIBE_SET_WALL", false);
        cache.putBoolean("SUBSCRIBE_SET_WALL", value);
        return value;
    }

    public static String GetCatalogFilter(Context context) {

        // Returns "0" when nothing was saved, so the first SettoFilter call starts from a list
        // holding "0". This getter does not touch the cache.
        String filter = getPrefs(context).getString("FILTER_CATEGORY", "0");

        return filter;
    }

    // Returns false when the category is listed in the filter
    public static boolean inCatalogFilter(Context context, String value) {

        // The comparison is exact and case-sensitive, so " 5" does not match "5". Before any
        // filter is saved, the "0" default makes inCatalogFilter(context, "0") return false.
        String storedFilter = getPrefs(context).getString("FILTER_CATEGORY", "0");

        String[] entries = storedFilter.trim().split(",");
        java.util.Arrays.sort(entries);

        for (String x : entries) {
            if (x.equals(value)) return false;
        }
        return true;
    }

    /**
     * Replaces the whole comma-separated list at once and, unlike SettoFilter, leaves the cache
     * unchanged.
     */
    protected final void SetFilterCatPref(Context context, String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString("FILTER_CATEGORY", value);
        PE.commit();
    }

    /**
     * Like SetSubscribeSetWalls and SetStringPref below, this writes to storage only and does not
     * update the cache.
     */
    protected final void SetLongPref(Context context, String name, long value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putLong(name, value);
        PE.commit();
    }

    protected final void SetSubscribeSetWalls(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("SUBSCRIBE_SET_WALL", value);
        PE.commit();
    }

    protected final void SetStringPref(Context context, String name, String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString(name, value);
        PE.commit();
    }

    public static final void SetAccauntType(Context context, String value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString("ACC_TYPE", value);
        PE.commit();
        cache.putString("ACC_TYPE", value);
    }

    public static String GetAccauntType(Context context) {
        SharedPreferences PM = getPrefs(context);
        // Defaults to "ads" when no account type has been saved.
        String value = PM.getString("ACC_TYPE", "ads");
        cache.putString("ACC_TYPE", value);

        return value;
    }

    public static final void SetParamsConst(Context context, String name, String value) {
        // Logs the key and value before writing. Each overload stores a different type, and
        // SharedPreferences throws ClassCastException if a key is later read with a GetParamsConst
        // overload of another type.
        Debug.i(TAG, "Key: " + name + ", Value: " + value);
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putString(name, value);
        PE.commit();
        cache.putString(name, value);
    }

    public static final void SetParamsConst(Context context, String name, int value) {
        Debug.i(TAG, "Key: " + name + ", Value: " + value);
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putInt(name, value);
        PE.commit();
        cache.putInt(name, value);
    }

    public static final void SetParamsConst(Context context, String name, boolean value) {
        Debug.i(TAG, "Key: " + name + ", Value: " + value);
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean(name, value);
        PE.commit();
        cache.putBoolean(name, value);
    }

    public static boolean GetParamsConst(Context context, String name, boolean def) {
        // def is returned only when the key is absent, and the overload chosen must match the type
        // SetParamsConst stored.
        boolean value = getPrefs(context).getBoolean(name, def);
        cache.putBoolean(name, value);
        return value;
    }

    public static String GetParamsConst(Context context, String name, String def) {
        String value = getPrefs(context).getString(name, def);
        cache.putString(name, value);
        return value;
    }

    public static int GetParamsConst(Context context, String name, int def) {
        int value = getPrefs(context).getInt(name, def);
        cache.putInt(name, value);
        return value;
    }


    public static void SetLikeApp(Context context, long value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        // Uses the same decimal-text storage as SetAdsOff, and GetLikeApp returns "0" when this
        // key is unset.
        PE.putString("ALERT_LIKE_DATE", String.valueOf(value));
        PE.commit();
        cache.putString("ALERT_LIKE_DATE", String.valueOf(value));

    }

    public static String GetLikeApp(Context context) {
        SharedPreferences PM = getPrefs(context);

        String value = PM.getString("ALERT_LIKE_DATE", "0");
        cache.putString("ALERT_LIKE_DATE", value);
        return value;
    }

    public static boolean GetAppLikeIs(Context context) {
        boolean value;

        SharedPreferences PM = getPrefs(context);
        value = PM.getBoolean("IS_LIKED", false);
        cache.putBoolean("IS_LIKED", value);

        return value;
    }

    public static final void SetAppLikeIs(Context context, boolean value) {
        SharedPreferences.Editor PE = getPrefs(context).edit();
        PE.putBoolean("IS_LIKED", value);
        PE.commit();
        cache.putBoolean("IS_LIKED", value);
    }
}
