/*
 * Fetches a short and a full list of colors, either by HTTP GET or from JSON strings handed in
 * from a cache, and merges the "rows" arrays under each "response" object into one list of
 * JSONObjects. LoadsUrls starts a LoadUrls task and blocks on its result. The task builds the
 * shared parser in onPreExecute, then doInBackground reads both strings and appends each row to
 * the enclosing objectdata list, which it also returns.
 */
package com.jalvobex.images;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvobex.helper.Debug;
import com.utils.JSONParser;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Colors {
	
	/**
	 * Tag passed to the Debug calls that report whether colors came from the network or the cache.
	 */
	String TAG = "Сolors";
    static String colorsUrl = "http://api.pictures.example/colors.list";
    static String shortColorsUrl = "http://api.pictures.example/colors.listShort";
	private JSONParser jsonParser;
	public ArrayList<JSONObject> objectdata = new ArrayList<JSONObject>();
	private ArrayList<NameValuePair> params;
	
    public Colors(Context ctx) {

    }
	  
	//Загружаем списки цветов и ждём результата
	public  ArrayList<JSONObject> LoadsUrls(String cachedColors, String cachedShortColors) {
	    params = new ArrayList<NameValuePair>();
	    ArrayList<JSONObject> rows = null;
	    // The empty params list set just above is sent with both GET requests; execute() runs
	    // onPreExecute, which creates jsonParser, before doInBackground needs it.
	    AsyncTask<String, String, ArrayList<JSONObject>> task = new LoadUrls(cachedColors, cachedShortColors).execute();
	    try {
			// get() waits for doInBackground to finish; if the wait is interrupted or the task
			// throws, rows stays null and null is returned.
			rows = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	    return rows;
	}  		

	/**
	 * Inner, non-static class, so it reads and writes the enclosing instance's jsonParser, params
	 * and objectdata.
	 */
	class LoadUrls extends AsyncTask<String, String, ArrayList<JSONObject>> {
    	
        private String jsonStr_color, jsonStr_color_short;
        private JSONObject row_color, row_color_short;
        private String COLOR, COLORSHORT;
	
   		public LoadUrls(String cachedColors, String cachedShortColors){
   			COLOR = cachedColors;
   			COLORSHORT = cachedShortColors;
		}
		
        @Override       
        protected void onPreExecute() {
            super.onPreExecute();
            jsonParser = new JSONParser();
        }
 
        @Override
        protected ArrayList<JSONObject> doInBackground(String... args) {
        	// Only cachedColors decides the source: when it is non-null, cachedShortColors is used
        	// as it is, without a check of its own.
        	if (COLOR == null){
	            jsonStr_color = jsonParser.makeHttpRequest(colorsUrl, "GET", params);
	              jsonStr_color_short = jsonParser.makeHttpRequest(shortColorsUrl, "GET", params);
				Debug.e(TAG, "Color from URL");
        	} else {
        		Debug.e(TAG, "Color from cache");
        		jsonStr_color =  COLOR;
        		jsonStr_color_short =  COLORSHORT;
        	}
            
            try {
        		// The short list is parsed first, so its rows come before the full list's rows. A
        		// JSONException stops parsing, but rows already added stay: with three short rows
        		// and a full list lacking "response", three rows are returned.
        		JSONObject shortResponse = new JSONObject(jsonStr_color_short);
    	        shortResponse = shortResponse.getJSONObject("response");
                JSONArray rows_color_short = shortResponse.getJSONArray("rows");  
                for (int i = 0; i < rows_color_short.length(); i++) {
 	                row_color_short = rows_color_short.getJSONObject(i);
	            	objectdata.add(row_color_short);
                } 
	
	            JSONObject response = new JSONObject(jsonStr_color);
                response = response.getJSONObject("response");
                JSONArray rows_color = response.getJSONArray("rows");  
                for (int i = 0; i < rows_color.length(); i++) {
                   row_color = rows_color.getJSONObject(i);
                   objectdata.add(row_color);
                } 
            } catch (JSONException e) {
				e.printStackTrace();
            }
            
	        return objectdata;
        	
        }
 
        protected ArrayList<JSONObject> onPostExecute(String file_url) {
        	return objectdata;
        }
    } 
}
