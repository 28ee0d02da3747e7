package com.jalvobex.colorpiker;

import android.content.Context;

import com.jalvobex.helper.JSonEx;
import com.jalvobex.helper.Utils;
import com.jalvobex.images.Colors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CPUtils {

	public static boolean isTablet(Context ctx) {
		return Utils.isTablet(ctx);
	}

	public static class ColorUtils {

		/**
		 * One entry: the colours to draw (each row's "hex", with or without '#') mapped to the values
		 * to send for them (each row's "index"), short list first. Rows lacking either are skipped.
		 */
		public static Map<int[], String[]> colorChoice(Context ctx, String COLOR, String COLORSHORT) {
			ArrayList<JSONObject> rows = new Colors(ctx).LoadsUrls(COLOR, COLORSHORT);
			ArrayList<Integer> colors = new ArrayList<Integer>();
			ArrayList<String> values = new ArrayList<String>();
			if (rows != null) {
				for (JSONObject row : rows) {
					try {
						JSonEx r = new JSonEx(row);
						int color = 0xFF000000 | (int) Long.parseLong(r.attr("hex").replace("#", ""), 16);
						values.add(r.attr("index"));
						colors.add(color);
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			int[] colorArray = new int[colors.size()];
			for (int i = 0; i < colorArray.length; i++)
				colorArray[i] = colors.get(i);
			Map<int[], String[]> map = new HashMap<int[], String[]>();
			map.put(colorArray, values.toArray(new String[0]));
			return map;
		}
	}
}
