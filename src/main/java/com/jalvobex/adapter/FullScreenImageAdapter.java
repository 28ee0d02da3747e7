/*
 * Pages a ViewPager through image file paths. Each page is a new black-backed ImageView holding
 * the file decoded at screen size; it is added to the container when created and removed when
 * destroyed.
 */
package com.jalvobex.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvobex.ShowFullImages;

import java.util.ArrayList;

/**
 * A page per image file, decoded at about screen size.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private final Activity act;
	private final ArrayList<String> paths;

	public FullScreenImageAdapter(Activity act, ArrayList<String> paths) {
		this.act = act;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so comparing identities is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		ImageView imageView = new ImageView(act);
		imageView.setBackgroundColor(Color.BLACK);
		// Decoded again each time the pager creates this page, on the thread that calls
		// instantiateItem.
		imageView.setImageBitmap(ShowFullImages.decodeFile(paths.get(position), dm.widthPixels, dm.heightPixels));
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
