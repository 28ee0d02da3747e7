/*
 * Holds one menu entry. Id, Count_old and Count_new are converted with Utils.strtoint, a null
 * string gives 0, and an empty name becomes "N/A".
 */
package com.jalvobex;

import com.jalvobex.helper.Utils;

public class MenuItems {
	public int Position;
	public int Id;
	public int IconFile;
	public int Count_old;
	public int Count_new;
	public String levels;
	public String Name;
	public String Url;
	public String State;

	public MenuItems(int pPosition, String pId, int pIconFile, String pName, String pCount_old, String pCount_new, String pUrl, String pState, String pLevels) {
		
		Position = pPosition;
		Id = pId!=null? Utils.strtoint(pId) : 0;
		IconFile = pIconFile;
		levels = pLevels;
		
		if (!pName.isEmpty())
			Name = pName;
		else 
			Name = "N/A";

		State = pState;

		Count_old = pCount_old!=null? Utils.strtoint(pCount_old) : 0;
		Count_new = pCount_new!=null? Utils.strtoint(pCount_new) : 0; 
		Url = pUrl;

	}
}
