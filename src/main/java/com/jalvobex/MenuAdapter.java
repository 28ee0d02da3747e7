/*
 * Feeds the drawer list one row per entry of ids, each turned into a MainMenu entry by parsing it
 * as an int. getView builds a row in code only when none is given to reuse. Filling a reused row
 * relies on the child order: name, count, icon.
 */
package com.jalvobex;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drawer rows. ids holds the 1-based MainMenu positions as strings; each row shows the entry's
 * name, its image count (with the growth since the last count, e.g. "12 +3") and its icon.
 */
public class MenuAdapter extends BaseAdapter {

	private final Context ctx;
	private final String[] ids;

	public MenuAdapter(Context ctx, String[] ids) {
		this.ctx = ctx;
		this.ids = ids;
	}

	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public MenuItems getItem(int position) {
		// Each id must parse as an integer, or parseInt throws.
		return MainMenu.GetbyId(Integer.parseInt(ids[position]));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			// 12dp in pixels at the current density. The left side gets a third more, so at
			// density 2 pad is 24 and the left padding is 32.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
			row = new LinearLayout(ctx);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad + pad / 3, pad, pad, pad);
			TextView name = new TextView(ctx);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Zero width with weight 1 gives the name all the space left over, which pushes the
			// count and icon to the right edge.
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView count = new TextView(ctx);
			count.setPadding(pad, 0, pad, 0);
			row.addView(count);
			row.addView(new ImageView(ctx));
		}
		MenuItems item = getItem(position);
		((TextView) row.getChildAt(0)).setText(item.Name);
		// Stays empty when Count_new is 0 or less. The "+" part appears only when the count grew:
		// old 9 and new 12 give "12 +3", while old 12 and new 12 give "12".
		String count = "";
		if (item.Count_new > 0)
			count = item.Count_new + (item.Count_new > item.Count_old ? " +" + (item.Count_new - item.Count_old) : "");
		((TextView) row.getChildAt(1)).setText(count);
		((ImageView) row.getChildAt(2)).setImageResource(item.IconFile);
		return row;
	}
}
