package com.jalvobex.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.loopj.android.http.RequestParams;
import com.jalvobex.DeviceUtils;
import com.jalvobex.system.MP;
import com.jalvobex.system.SDFiles;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API addresses and request defaults. new Constants(context) stores VERSION, LANG and IMEI into
 * the params store (MP.SetParamsConst), from where every request reads them.
 */
public class Constants {

    public static final String SITE_URL = "http://api.wallpapers.example";
    /** Read by Fn.getVersionCode: {"versionCode", "version", "updateURL", "gp"}. */
    public static final String UPDATE_URL = SITE_URL + "/update.json";
    public static final String APP_STORE = "GOOGLE_PLAY";
    /** The "key" every request sends. */
    private static final String API_KEY = "YOUR_API_KEY";
    /** Content levels from the safest up; a level index includes every level below it. */
    private static final String[] LEVELS = {"lowest", "middle", "highest"};
    public static final int LEVEL_L = 1;
    private static final int LIMIT = 150;

    public static String LANG = Locale.getDefault().getLanguage();
    /** Grid columns, set by MainActivity from orientation and screen size. */
    public static int NUM_OF_COLUMNS = 2;
    /** Cleared by TypeAccauntActivity after an account type change; MainActivity then relaunches. */
    public static boolean PRELOADS_ADS = true;

    private static final String TAG = "Constants";

    public Constants(Context context) {
        MP.SetParamsConst(context, "VERSION", DeviceUtils.getVersionName(context));
        String lang = MP.get_LANGUAGE(context);
        LANG = lang.isEmpty() ? Locale.getDefault().getLanguage() : lang;
        MP.SetParamsConst(context, "LANG", LANG);
        MP.SetParamsConst(context, "IMEI", deviceId(context));
    }

    /** The device id, or "-1" when it cannot be read (no READ_PHONE_STATE, no telephony). */
    private static String deviceId(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null || id.isEmpty() ? "-1" : id;
        } catch (Exception e) {
            Debug.e(TAG, "IMEI: " + e.getMessage());
            return "-1";
        }
    }

    /** The content levels up to and including level, e.g. LEVEL_L gives lowest and middle. */
    public static Set<String> Levels(int level) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i <= level && i < LEVELS.length; i++) set.add(LEVELS[i]);
        return set;
    }

    /** Parameters shared by the image list requests: first page of LIMIT images. */
    public static RequestParams BuildParams(Context context, int level) {
        RequestParams params = new RequestParams();
        params.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
        params.put("language", MP.GetParamsConst(context, "LANG", "en"));
        params.add("version_platform", "android");
        params.add("version", MP.GetParamsConst(context, "VERSION", "0"));
        params.put("key", API_KEY);
        params.put("levels", Levels(level));
        params.put("limit", "" + LIMIT);
        params.put("page", "1");
        return params;
    }

    /**
     * Category ids the user may not open: paid ("payment" state) catalogue categories while the
     * user has no paid status. With withFilter, also the ids ticked out in FILTER_CATEGORY.
     */
    public static Set<String> NoCats(Context context, boolean withFilter) {
        Set<String> set = catsInState(context, MP.GetPayStatus(context) ? null : "payment");
        if (withFilter) {
            for (String id : MP.GetCatalogFilter(context).split(",")) {
                id = id.trim();
                if (!id.isEmpty() && !id.equals("0")) set.add(id);
            }
        }
        return set;
    }

    /** Catalogue categories the server marks "disabled". */
    public static Set<String> DisableCats(Context context) {
        return catsInState(context, "disabled");
    }

    /** Ids of the saved catalogue's rows whose "state" equals state; empty for a null state. */
    private static Set<String> catsInState(Context context, String state) {
        Set<String> set = new HashSet<String>();
        String json = state == null ? null : new SDFiles(context).loadFromExternal("Catalog.json", null);
        if (json == null) return set;
        try {
            JSONArray rows = new JSONObject(json).getJSONObject("response").getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject cat = rows.getJSONObject(i);
                if (state.equals(cat.optString("state"))) set.add(cat.getString("id"));
            }
        } catch (Exception e) {
            Debug.e(TAG, "Catalog: " + e.getMessage());
        }
        return set;
    }
}
