/*
 * Activity that builds its layout in code: a path line, a list and an optional select button. The
 * current folder is held in current, and a files list runs parallel to the adapter's labels.
 * show() clears and refills both each time the folder changes. A tap looks up files by row
 * position, so the two lists must be filled in the same order. finishWith sets RESULT_OK and
 * closes.
 */
package com.jalvobex.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvobex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder picker. Lists the current folder's sub-folders (with ".." to go up) and the files whose
 * extension is in FORMAT_FILTER; a tap on a folder opens it, on a file returns it. With
 * CAN_SELECT_DIR the "select" button returns the current folder. The choice comes back as
 * RESULT_PATH with RESULT_OK.
 */
public class FileDialog extends Activity {

	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String RESULT_PATH = "RESULT_PATH";

	/**
	 * Set by show(), read by the select button.
	 */
	private File current;
	private String[] formats;
	/**
	 * Index i matches adapter row i. When the folder has a parent, index 0 is that parent, shown
	 * as "..".
	 */
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		// Without this extra, formats is null and matches() is always false, so only folders are
		// listed.
		formats = in.getStringArrayExtra(FORMAT_FILTER);
		// Converts 8dp to pixels, e.g. 16 px at density 2.0. The cast truncates.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		pathView.setPadding(pad, pad, pad, pad);
		root.addView(pathView);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f.isDirectory())
					show(f);
				else
					finishWith(f);
			}
		});
		// A height of 0 with weight 1 lets the list fill the space left between the path line and
		// the button.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button select = new Button(this);
		select.setText(R.string.filedialog_select);
		// GONE rather than INVISIBLE, so the hidden button takes no room.
		select.setVisibility(in.getBooleanExtra(CAN_SELECT_DIR, false) ? View.VISIBLE : View.GONE);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(current);
			}
		});
		root.addView(select);
		setContentView(root);

		// A start folder that does not exist yet opens at its nearest existing parent.
		String start = in.getStringExtra(START_PATH);
		File dir = new File(start == null ? "/" : start);
		// Walks up to the nearest existing folder, e.g. a missing "/sdcard/Pictures/New" opens
		// "/sdcard/Pictures". A relative path runs out of parents, giving null and so "/".
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		show(dir == null ? new File("/") : dir);
	}

	private void show(File dir) {
		current = dir;
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		adapter.clear();
		// The root has no parent, so no ".." row is added there.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			adapter.add("..");
		}
		// null when the folder cannot be read; then only ".." is shown.
		File[] list = dir.listFiles();
		if (list != null) {
			// Sorted by path name, so folders and files are mixed in name order.
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory() || matches(f.getName())) {
					files.add(f);
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
	}

	private boolean matches(String name) {
		if (formats != null)
			for (String ext : formats)
				if (name.toLowerCase().endsWith("." + ext.toLowerCase()))
					return true;
		return false;
	}

	private void finishWith(File f) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
		finish();
	}
}
