/*
 * Action-bar spinner adapter that reuses the platform's simple spinner layouts for both the closed
 * spinner and its drop-down rows. It replaces the text ArrayAdapter would take from toString()
 * with each item's getTitle().
 */
package com.jalvobex.images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Action-bar spinner adapter showing each SpinnerNavItem's title.
 */
public class TitleNavigationAdapter extends ArrayAdapter<SpinnerNavItem> {

	public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> items) {
		// simple_spinner_item draws the closed spinner. The drop-down resource set next draws the
		// open list.
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		// The cast relies on the platform layouts being a single TextView. Setting the text here
		// replaces the toString() text super put in.
		view.setText(getItem(position).getTitle());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).getTitle());
		return view;
	}
}
