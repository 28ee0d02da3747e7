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
	
	String TAG = "Сolors";
    static String uRL = "http://api.pictures.example/colors.list";
    static String uRLs = "http://api.pictures.example/colors.listShort";
	private JSONParser JSONParser;
	public ArrayList<JSONObject> objectdata = new ArrayList<JSONObject>();
	private ArrayList<NameValuePair> params;
	
    public Colors(Context ctx) {

    }
	  
	//Загружаем списки цветов и ждём результата
	public  ArrayList<JSONObject> LoadsUrls(String c, String cs) {
	    // Blocks the calling thread until the task ends. Returns null if the wait is interrupted
	    // or the task throws.
	    params = new ArrayList<NameValuePair>();
	    ArrayList<JSONObject> rez = null;
	    AsyncTask<String, String, ArrayList<JSONObject>> t = new LoadUrls(c, cs).execute();
	    try {
			rez = t.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	    return rez;
	}  		

	class LoadUrls extends AsyncTask<String, String, ArrayList<JSONObject>> {
    	
        private String jsonStr_color, jsonStr_color_short;
        private JSONObject row_color, row_color_short;
        private String COLOR, COLORSHORT;
	
   		public LoadUrls(String c, String cs){
   			COLOR = c;
   			COLORSHORT = cs;
		}
		
        @Override       
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here, before doInBackground runs, because the background step needs it.
            JSONParser = new JSONParser();
        }
 
        @Override
        protected ArrayList<JSONObject> doInBackground(String... args) {
        	// A null COLOR fetches both lists over HTTP. Otherwise both cached strings are used as
        	// given.
        	if (COLOR == null){
	            jsonStr_color = JSONParser.makeHttpRequest(uRL, "GET", params);
	              jsonStr_color_short = JSONParser.makeHttpRequest(uRLs, "GET", params);
				Debug.e(TAG, "Color from URL");
        	} else {
        		Debug.e(TAG, "Color from cache");
        		jsonStr_color =  COLOR;
        		jsonStr_color_short =  COLORSHORT;
        	}
            
            try {
        		// Short-list rows go in before full-list rows. Both strings must hold
        		// {"response":{"rows":[...]}}. A JSONException stops parsing, so a bad short list
        		// also skips the full list.
        		JSONObject jsonObt_short = new JSONObject(jsonStr_color_short);
    	        jsonObt_short = jsonObt_short.getJSONObject("response");
                JSONArray rows_color_short = jsonObt_short.getJSONArray("rows");  
                for (int i = 0; i < rows_color_short.length(); i++) {
 	                row_color_short = rows_color_short.getJSONObject(i);
	            	objectdata.add(row_color_short);
                } 
	
	            JSONObject jsonObt = new JSONObject(jsonStr_color);
                jsonObt = jsonObt.getJSONObject("response");
                JSONArray rows_color = jsonObt.getJSONArray("rows");  
                for (int i = 0; i < rows_color.length(); i++) {
                   row_color = rows_color.getJSONObject(i);
                   objectdata.add(row_color);
                } 
            } catch (JSONException e) {
				e.printStackTrace();
            }
            
	        // objectdata belongs to the Colors instance and is never cleared, so each call adds
	        // its rows after the rows of earlier calls.
	        return objectdata;
        	
        }
 
        protected ArrayList<JSONObject> onPostExecute(String file_url) {
        	return objectdata;
        }
    } 
}
