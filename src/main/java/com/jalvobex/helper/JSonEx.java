/*
 * Wraps one JSON object from a server item and turns a short field name into a string value read
 * from a top-level or nested key. attr maps the name to a Rows constant and then to a key path, so
 * a caller only needs the constant names. Lists are flattened into delimited strings: tag names
 * joined by "@@" and category ids by commas. The value and the nested objects are held in static
 * fields shared by every instance.
 */
package com.jalvobex.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSonEx {

    static String TAG = "JSonEx";
    private static String value;
    private JSONObject data;
    private static JSONObject big;
    private static JSONObject preview;
    private static JSONObject subObject;
    private JSONArray jsonArray;
    String mtags = "";

    public JSonEx(JSONObject data) {
        this.data = data;
    }

    /**
     * Valid names for attr; every constant has a case there, so each accepted name assigns a
     * value.
     */
    private enum Rows {
        tags,
        download_size_w,
        download_size_h,
        catalog,
        sources,
        id,
        favorites,
        favorited,
        title,
        url_pf,
        rating_u,
        israted,
        rating_d,
        download_url,
        thumbnails,
        big,
        hex,
        index,
        width,
        height,
        views,
        downloads_score,
    }


    /**
     * An unknown name makes Rows.valueOf throw IllegalArgumentException; a missing key or wrong
     * JSON type throws JSONException. getString also returns numbers and booleans in text form.
     */
    public String attr(String name) throws JSONException {
        Rows field = Rows.valueOf(name);

        switch (field) {
            case id:
                value = data.getString("id");
                break;
            case title:
                value = data.getString("title");
                break;
            case url_pf:
                // Some names differ from their JSON keys: url_pf reads "url", israted reads
                // "rated", downloads_score reads "downloads".
                value = data.getString("url");
                break;
            case israted:
                value = data.getString("rated");
                break;
            case favorited:
                value = data.getString("favorited");
                break;
            case favorites:
                value = data.getString("favorites");
                break;
            case rating_u:
                subObject = data.getJSONObject("rating");
                value = subObject.getString("u");
                break;
            case rating_d:
                subObject = data.getJSONObject("rating");
                value = subObject.getString("d");
                break;
            case download_url:
                value = data.getString("download_url");
                break;
            case thumbnails:
                subObject = data.getJSONObject("thumbnails");
                // thumbnails returns thumbnails.small.url, while big returns thumbnails.big.url.
                preview = subObject.getJSONObject("small");
                value = preview.getString("url");
                break;
            case big:
                subObject = data.getJSONObject("thumbnails");
                big = subObject.getJSONObject("big");
                value = big.getString("url");
                break;
            case hex:
                value = data.getString("hex");
                break;
            case index:
                value = data.getString("index");
                break;
            case width:
                subObject = data.getJSONObject("size");
                value = subObject.getString("width");
                break;
            case download_size_w:
                subObject = data.getJSONObject("download_size");
                value = subObject.getString("width");
                break;
            case download_size_h:
                subObject = data.getJSONObject("download_size");
                value = subObject.getString("height");
                break;
            case height:
                subObject = data.getJSONObject("size");
                value = subObject.getString("height");
                break;
            case sources:
                jsonArray = data.getJSONArray("sources");
                // Only the first source is read; an empty array throws JSONException.
                subObject = jsonArray.getJSONObject(0);
                value = subObject.getString("name");
                break;
            case tags:
                // Reset on each call because mtags lives on the instance and would otherwise keep
                // the previous result.
                mtags = "";
                jsonArray = data.getJSONArray("tags");
                for (int i = 0; i < jsonArray.length(); i++) {
                    subObject = jsonArray.getJSONObject(i);
                    // Names shorter than three characters are dropped: tags "art", "ok" and "sky"
                    // give "art@@sky@@", each kept name followed by the delimiter.
                    if (subObject.getString("name").length() >= 3) {
                        mtags += subObject.getString("name") + "@@";
                    }
                }
                value = mtags;
                break;
            case downloads_score:
                value = data.getString("downloads");
                break;
            case views:
                value = data.getString("views");
                break;
            case catalog:
                String listcat = "";
                jsonArray = data.getJSONArray("categories_ids");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int cat = jsonArray.getInt(i);
                    // Ids 3 and 17 give "3,17," with a trailing comma; an empty array gives "".
                    listcat += cat + ",";
                }
                value = listcat;
                break;

        }
        // The result lives in a static field, so calls running at the same time on different
        // instances can overwrite each other's value before it is returned.
        return value;
    }

}
