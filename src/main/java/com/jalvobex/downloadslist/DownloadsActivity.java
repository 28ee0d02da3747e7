/*
 * Shows the saved image files as a grid of square cells built entirely in code, with
 * Constants.NUM_OF_COLUMNS columns and 1dp gaps. An anonymous adapter decodes each file at cell
 * size when its cell is bound. A tap passes only the grid position, in the "position" extra, to
 * FullScreenViewActivity.
 */
package com.jalvobex.downloadslist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvobex.FullScreenViewActivity;
import com.jalvobex.ShowFullImages;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Utils;

import java.util.ArrayList;

/**
 * Grid of the saved wallpapers, in the main grid's column count; a tap opens FullScreenViewActivity
 * at that picture.
 */
public class DownloadsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Read once here, so files saved later appear only when the activity is created again.
		final ArrayList<String> paths = new Utils(this).getFilePaths();
		int columns = Constants.NUM_OF_COLUMNS;
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// The screen width minus columns + 1 gaps (outer padding plus inner spacing), divided by
		// the columns. A 1080px width with 3 columns at density 3 gives (1080 - 12) / 3 = 356.
		final int side = (getResources().getDisplayMetrics().widthPixels - (columns + 1) * pad) / columns;
		GridView grid = new GridView(this);
		grid.setNumColumns(columns);
		grid.setColumnWidth(side);
		// NO_STRETCH keeps cells exactly side wide, so the pixels lost in the division stay at the
		// edge.
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setPadding(pad, pad, pad, pad);
		grid.setHorizontalSpacing(pad);
		grid.setVerticalSpacing(pad);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public Object getItem(int position) {
				return paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(DownloadsActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new GridView.LayoutParams(side, side));
				}
				// Decoded in getView each time a cell is bound, reused cells included, on the
				// thread that calls getView.
				imageView.setImageBitmap(ShowFullImages.decodeFile(paths.get(position), side, side));
				return imageView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(DownloadsActivity.this, FullScreenViewActivity.class);
				i.putExtra("position", position);
				startActivity(i);
			}
		});
		// The grid is the whole content view; no layout resource is used.
		setContentView(grid);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
