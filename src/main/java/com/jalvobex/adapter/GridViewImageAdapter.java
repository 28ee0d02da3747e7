package com.jalvobex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvobex.PreviewScreenActivity;
import com.jalvobex.helper.JSonEx;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Square cells with the small thumbnail of each image row; a tap opens PreviewScreenActivity with
 * the row as a JSON string in the "object" extra. It shows the caller's list itself, so rows the
 * caller appends show after notifyDataSetChanged.
 */
public class GridViewImageAdapter extends BaseAdapter {

	private final Activity act;
	private final ArrayList<JSONObject> rows;
	private final int columnWidth;
	private final DisplayImageOptions options;

	public GridViewImageAdapter(Activity act, ArrayList<JSONObject> rows, int columnWidth, DisplayImageOptions options) {
		this.act = act;
		this.rows = rows;
		this.columnWidth = columnWidth;
		this.options = options;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(act);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
		}
		final JSONObject row = rows.get(position);
		String url = null;
		try {
			url = new JSonEx(row).attr("thumbnails");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing url shows the options' empty-uri image.
		ImageLoader.getInstance().displayImage(url, imageView, options);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(act, PreviewScreenActivity.class);
				i.putExtra("object", row.toString());
				act.startActivity(i);
			}
		});
		return imageView;
	}
}
