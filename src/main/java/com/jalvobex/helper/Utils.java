/*
 * Static helpers for parsing, lookups, device state and toasts, plus instance methods tied to a
 * Context for screen size, saved image paths and unpacking API answers. PrepareJson and
 * PrepareJsonCollection both go through rows(), which runs Util.GetErrorCode on the body before it
 * parses response.rows. Any failure there gives an empty list, never an exception. Two nested
 * helpers round it out: RandomString builds random tokens, and APIClient sends its get and post
 * calls through one shared AsyncHttpClient.
 */
package com.jalvobex.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Patterns;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvobex.DeviceUtils;
import com.jalvobex.Util;
import com.jalvobex.system.MP;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Kept for the instance methods: screen size, the save-directory setting and the error check
     * in rows().
     */
    private final Context ctx;

    public Utils(Context context) {
        this.ctx = context;
    }

    /** 0 when s is not a whole number. */
    public static int strtoint(String s) {
        try {
            // Trimming first lets " 42 " parse to 42. A null s throws NullPointerException at
            // trim, which is caught and gives 0, the same as "4x" or an overflowing "3000000000".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String inttosr(int i) {
        return String.valueOf(i);
    }

    public static boolean inArray(String[] array, String value) {
        return Arrays.asList(array).contains(value);
    }

    public static boolean inArraySet(Collection<String> set, String value) {
        return set.contains(value);
    }

    public static boolean in_array(Collection<String> list, String value) {
        return list.contains(value);
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo is null when there is no active network, so both checks are needed
        // to report offline, e.g. in airplane mode.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTablet(Context context) {
        // screenLayout packs several bit fields, and the mask keeps only the size. The size
        // constants rise from small to xlarge, so >= LARGE takes in both large and xlarge.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void ShowMyToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** The text after the last '/', e.g. "http://h/a/b.jpg" gives "b.jpg". */
    public static String NameFromUrl(String url) {
        // With no '/', lastIndexOf gives -1 and the +1 makes it 0, so the whole string comes back.
        // A trailing '/' gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public int getScreenWidth() {
        return DeviceUtils.getScreenSize(ctx).x;
    }

    public int getScreenHeight() {
        return DeviceUtils.getScreenSize(ctx).y;
    }

    /**
     * Image files of the folder PreviewScreenActivity saves into: Pictures/JalvoBex from API 19,
     * else the save-directory setting. Sorted by name; empty when the folder is missing.
     */
    public ArrayList<String> getFilePaths() {
        File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/JalvoBex/")
                : new File(MP.get_SAVE_DIRECTORY(ctx));
        ArrayList<String> paths = new ArrayList<String>();
        File[] files = dir.listFiles();
        // listFiles is null when the folder is missing, is not a folder or cannot be read.
        if (files == null) return paths;
        // Files compare by path name, which is case-sensitive on Android, so "B.jpg" sorts before
        // "a.jpg".
        Arrays.sort(files);
        for (File f : files) {
            // Lower-casing lets "IMG.JPG" match. The isFile check keeps out a folder named like
            // "x.jpg".
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
                paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /** The rows of {"response":{"rows":[...]}}; empty for null, "" or an error body. */
    public ArrayList<JSONObject> PrepareJson(String json) {
        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray array = rows(json);
        // The null check in the loop condition covers a rejected or unparsable body. optJSONObject
        // skips rows that are not objects.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null) rows.add(row);
        }
        return rows;
    }

    /**
     * The images of collections.list: each row of {"response":{"rows":[...]}} is a collection
     * whose "images" array holds image rows like those of images.filter; they come back in order.
     */
    public ArrayList<JSONObject> PrepareJsonCollection(String json) {
        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray array = rows(json);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject collection = array.optJSONObject(i);
            // A collection with no "images" array adds nothing. For example, collections with 2
            // and 3 images give 5 rows, the first collection's images first.
            JSONArray images = collection == null ? null : collection.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                JSONObject image = images.optJSONObject(j);
                if (image != null) rows.add(image);
            }
        }
        return rows;
    }

    private JSONArray rows(String json) {
        // Only a first code of "0" lets parsing go ahead. Any other code returns null without
        // touching the JSON.
        if (!Util.GetErrorCode(ctx, json)[0].equals("0")) return null;
        try {
            // A missing "response" or "rows", or text that is not JSON, throws JSONException,
            // which is caught below.
            return new JSONObject(json).getJSONObject("response").getJSONArray("rows");
        } catch (Exception e) {
            Debug.e(TAG, "rows: " + e.getMessage());
            return null;
        }
    }

    /** Random lower-case letters and digits. */
    public static class RandomString {
        private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789";
        private final SecureRandom random = new SecureRandom();
        /**
         * The buffer is reused by every nextString call. new String copies it, so a returned
         * string does not change on later calls.
         */
        private final char[] buf;

        public RandomString(int length) {
            buf = new char[length];
        }

        public String nextString() {
            // Each of the length characters is drawn uniformly from 36 symbols, so length 5 gives
            // 36^5 = 60,466,176 possible strings. Length 0 gives "".
            for (int i = 0; i < buf.length; i++) buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
            return new String(buf);
        }
    }

    /** One shared AsyncHttpClient for all API calls. */
    public static class APIClient {
        /**
         * Created once when APIClient is first used, then shared by every get and post.
         */
        private static final AsyncHttpClient client = new AsyncHttpClient();

        public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
            client.get(url, params, handler);
        }

        public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
            client.post(url, params, handler);
        }
    }
}
