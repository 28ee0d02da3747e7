/*
 * Builds two static category lists from the cached Catalog.json. Items holds fixed entries first,
 * then the catalog rows that pass the content, hidden, catalog and disabled filters. Items_all
 * holds every row that is not disabled, numbered on its own. LoadModel must run before any lookup,
 * since the lists stay null until then. Lookups either match Position and return the item, or
 * match the numeric Id.
 */
package com.jalvobex;

import android.content.Context;

import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;
import com.jalvobex.system.SDFiles;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu {
	public static ArrayList<MenuItems> Items;
	public static ArrayList<MenuItems> Items_all;
	private static JSONObject catalog;
	private static String TAG = "MainMenu";

	public static boolean LoadModel(Context ctx) {
		// Both lists are replaced on every call, so references taken earlier keep the old
		// contents.
		Items = new ArrayList<MenuItems>();
		Items_all = new ArrayList<MenuItems>();
		int position = 1;
		SDFiles sdf = new SDFiles(ctx);
		String json = sdf.loadFromExternal("Catalog.json",null);

		// A missing file returns false and leaves both lists empty.
		if (json == null)
			return false;
		
		String typeAcc = MP.GetParamsConst(ctx, "SelectTypeAccaunt", "ads");
		
		Items.add(new MenuItems(position, "0", R.drawable.navigation_next_item, ctx.getString(R.string.cat1),null, null, "", "manual", "highest"));
		position += 1;
		Items.add(new MenuItems(position, "2", R.drawable.navigation_next_item, ctx.getString(R.string.cat2),null, null, "", "manual", "highest"));		
		
		// A "free" account gets only ids 0, 2 and 5 at positions 1–3. Any other account gets ids
		// 0, 2, 3, 4, 5 and 6 at positions 1–6.
		if (!typeAcc.equals("free"))
		{
			position += 1;
			Items.add(new MenuItems(position, "3", R.drawable.navigation_next_item, ctx.getString(R.string.cat3),null, null, "", "manual", "highest"));
			
			position += 1;
			Items.add(new MenuItems(position, "4", R.drawable.navigation_next_item, ctx.getString(R.string.cat4),null, null, "", "manual", "highest"));
		}
		
		position += 1;
		Items.add(new MenuItems(position, "5", R.drawable.navigation_next_item, ctx.getString(R.string.cat5),null, null, "", "manual", "highest"));
		
		if (!typeAcc.equals("free"))
		{
			position += 1;		
			Items.add(new MenuItems(position, "6", R.drawable.navigation_next_item, ctx.getString(R.string.cat6),null, null, "", "manual", "highest"));	
		}		
		
	
		// Catalog rows continue the numbering after the fixed entries, for example from 4 for a
		// "free" account.
		int nextPosition = Items.size() + 1;
		int allCount = 0;

		Set<String> nocat = Constants.NoCats(ctx, true);
		Set<String> disableCats = Constants.DisableCats(ctx);

		boolean safeContent = MP.GetSafeFilter(ctx);
		// When the safe filter is on, only rows whose "levels" is "middle" or "lowest" are
		// considered at all.
		String[] safeContentLevel = { "middle", "lowest" };

		// parse the catalog JSON
		try {
			catalog = new JSONObject(json);

			JSONObject response = catalog.getJSONObject("response");

			JSONArray catlist = response.getJSONArray("rows");

			/** Taking each cats, parses and adds to list object */
			for (int i = 0; i < catlist.length(); i++) {
				JSONObject cat = catlist.getJSONObject(i);

				// Both branches apply the same three id checks: the id is not in nocat, it passes
				// MP.inCatalogFilter, and it is not disabled.
				if (safeContent) {
					if (Utils.inArray(safeContentLevel,
							cat.getString("levels"))) {
						if (!Utils.inArraySet(nocat, cat.getString("id"))
								&& MP.inCatalogFilter(ctx,
										cat.getString("id"))
								&& !Utils.inArraySet(disableCats,
										cat.getString("id"))) {

							Items.add(new MenuItems(nextPosition, cat.getString("id"),
									R.drawable.navigation_next_item, cat
											.getString("name"), cat
											.getString("count_images_old"), cat
											.getString("count_images"), cat
											.getString("url"), cat
											.getString("state"), cat
											.getString("levels")));
							nextPosition++;
						}
					}
				} else {
					if (!Utils.inArraySet(nocat, cat.getString("id"))
							&& MP.inCatalogFilter(ctx,
									cat.getString("id"))
							&& !Utils.inArraySet(disableCats,
									cat.getString("id"))) {
						
						Items.add(new MenuItems(nextPosition, cat.getString("id"),
								R.drawable.navigation_next_item, cat
										.getString("name"), cat
										.getString("count_images_old"), cat
										.getString("count_images"), cat
										.getString("url"), cat
										.getString("state"), cat
										.getString("levels")));
						nextPosition++;
					}
				}
				
				/** Полный набор категорий, без фильтров контента */
				if (!Utils.inArraySet(disableCats, cat.getString("id"))) {
					Items_all.add(new MenuItems(allCount+1, cat.getString("id"),
						R.drawable.navigation_next_item, cat.getString("name"),
						cat.getString("count_images_old"), cat
						.getString("count_images"), 
						cat.getString("url"),
						cat.getString("state"), 
						cat.getString("levels")));	
                    allCount++;
				}
				
			}

		} catch (JSONException e) {
			// A malformed file, or a row missing any field, stops parsing there; rows added before
			// the error stay in both lists.
			Debug.e(TAG, "Could not parse malformed JSON: \"" + json + "\"");
			e.printStackTrace();
		}		
	
        // true only means the file was found, not that every row was parsed.
        return true;
	}

	/**
	 * Matches on Position, not the category id.
	 */
	public static MenuItems GetbyId(int IdSearch) {
		for (MenuItems item: Items) {
		    if (item.Position == IdSearch)
		    	return item;
		}
		
		return null;
	}	

	/**
	 * Returns the Position of the first entry whose numeric Id matches, searching the fixed
	 * entries first. A missing id gives 1, the same value as the first real entry.
	 */
	public static int GetbyPositionId(int IdSearch) {
		if (Items.size()>0) {
			for (MenuItems item: Items) {
		    if (item.Id == IdSearch)
		    	return item.Position;
			}
		}
		
		return 1;
	}
	

	/**
	 * Same lookup over Items_all; a missing id or an empty list also gives 1.
	 */
	public static int GetbyPositionIdAll(int IdSearch) {
		if (Items_all.size()>0) {
			for (MenuItems item: Items_all) {
		    if (item.Id == IdSearch)
		    	return item.Position;
			}
		}
		
		return 1;
	}	
	
	/**
	 * Matches Position in Items_all and returns null when nothing matches.
	 */
	public static MenuItems GetbyIdAll(int IdSearch) {
		if (Items_all.size()>0) {
			for (MenuItems item: Items_all) {
		    if (item.Position == IdSearch)
		    	return item;
			}
		}
		
		return null;
	}		
	

	/**
	 * Matches the numeric Id in Items_all and returns the first hit or null.
	 */
	public static MenuItems GetbyIdAlli(int IdSearch) {
		if (Items_all.size()>0) {
			for (MenuItems item: Items_all) {
		    if (item.Id == IdSearch)
		    	return item;
			}
		}
		
		return null;
	}					
	
}
