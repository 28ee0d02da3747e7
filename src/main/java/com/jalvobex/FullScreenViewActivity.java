/*
 * Shows the images from Utils.getFilePaths() in a swipeable pager, one FullScreenImageAdapter page
 * per path. The intent extra "position", which defaults to 0, chooses the first page shown, and
 * the up button closes the activity.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.jalvobex.adapter.FullScreenImageAdapter;
import com.jalvobex.downloadslist.HackyViewPager;
import com.jalvobex.helper.Utils;

public class FullScreenViewActivity extends Activity {

	private Utils utils;
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
	private String TAG = "FullScreenViewActivity";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        
		setContentView(R.layout.activity_fullscreen_view);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The pager is found in activity_fullscreen_view and then made the whole content view.
		viewPager = (HackyViewPager) findViewById(R.id.pager);
		setContentView(viewPager);

		utils = new Utils(getApplicationContext());

		// get intent data
		Intent i = getIntent();

		// Selected image position
		int position = i.getIntExtra("position", 0);
		
		// The adapter gets the full path list, so "position" is an index into that list.
		adapter = new FullScreenImageAdapter(FullScreenViewActivity.this, utils.getFilePaths());

		viewPager.setAdapter(adapter);

		// displaying selected image first
		viewPager.setCurrentItem(position);
	}		
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }	
}
