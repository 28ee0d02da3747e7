/*
 * Holds a title, an icon value and a position, which are set once in the constructor and only read
 * through getters.
 */
package com.jalvobex.images;

public class SpinnerNavItem {
	private String title;
	private int icon;
	private int pos;

	public SpinnerNavItem(String title, int icon, int pos){
		this.title = title;
		this.icon = icon;
		this.pos = pos;
	}

	public String getTitle(){
		return this.title;
	}
	
	public int getIcon(){
		return this.icon;
	}
	
	public int getPos(){
		return this.pos;
	}	
}
