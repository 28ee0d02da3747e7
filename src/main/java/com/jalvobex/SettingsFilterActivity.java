/*
 * Shows every MainMenu category as a checkbox row and stores each tick through
 * setPreference.SetCattoFilter. onCreate loads the excluded set nocat before displayListView
 * builds the Filter rows, because both click paths and the adapter read that field. A tap on a row
 * toggles its Filter and checkbox through the list's item listener. A tap on the checkbox itself
 * saves through the adapter's listener. Both paths skip id 0 and ids in nocat, and each row's
 * starting tick comes from MP.inCatalogFilter.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Utils;
import com.jalvobex.settings.helper.Filter;
import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import java.util.ArrayList;
import java.util.Set;

public class SettingsFilterActivity extends ActionBarActivity {

	private MyCustomAdapter dataAdapter = null;

	private ListView listView;
	private setPreference pref;
	private Context ctx;
	private ActionBar actionBar;
	private String[] ids;
	/**
	 * Category ids, as strings, whose rows are shown unticked and disabled and whose clicks are
	 * never saved.
	 */
	private Set<String> nocat;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_filter);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		ctx = getApplicationContext();
		Util.SendGaScreens(ctx, "Настройки/Фильтр");
		pref = new setPreference();

		// generate list

		nocat = Constants.NoCats(ctx, false);
		this.displayListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Этот метод вызывается, когда происходит старт всех видимых элементов
		// на экране

		Util.pushOpenScreenEvent(this, "FilterActivity");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Этот метод вызывается, когда происходит стоп всех видимых элементов на
		// экране

		Util.pushCloseScreenEvent(this, "FilterActivity");
	}

	private void displayListView() {
		ArrayList<Filter> catalogList = new ArrayList<Filter>();

		// Lookup keys 1 to n for MainMenu.GetbyIdAll, one per entry of Items_all; with three items
		// they are "1", "2", "3", parsed back to ints in the next loop.
		ids = new String[MainMenu.Items_all.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Integer.toString(i + 1);
		}

		for (int i = 0; i < ids.length; i++) {
			int id = Integer.parseInt(ids[i]);
			String State = MainMenu.GetbyIdAll(id).State;
			String name = MainMenu.GetbyIdAll(id).Name;

			if (State.equals("payment")) {
			}
			int count = MainMenu.GetbyIdAll(id).Count_new;
			int countold = MainMenu.GetbyIdAll(id).Count_old;
			int categoryId = MainMenu.GetbyIdAll(id).Id;
			// The starting tick comes from the item's Id (categoryId), not from its list position.
			boolean selected = MP.inCatalogFilter(ctx, Utils.inttosr(categoryId));
			// The Filter gets Count_new and its gap from Count_old; for example, 12 new and 9 old
			// give 12 and 3.
			Filter catalog = new Filter(categoryId, count, count - countold, name,
					selected);
			catalogList.add(catalog);
		}

		// create an ArrayAdaptar from the catalogList ArrayList
		dataAdapter = new MyCustomAdapter(this, R.layout.filter_list_item,
				catalogList);

		listView = (ListView) findViewById(R.id.list);
		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);

		// listview on item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// get catalog data for row
				Filter catalog = (Filter) parent.getItemAtPosition(position);
				// get catalog data for row
				Filter catitem = dataAdapter.getItem(position);

				// This local shadows the ids array field and holds the category Id.
				int ids = catalog.getId();

				// Same guard as the checkbox listener in getView, so id 0 and nocat rows ignore
				// row taps.
				if (ids > 0 && !Utils.inArraySet(nocat, Utils.inttosr(ids))) {
					catitem.toggleChecked();

					// A throwaway holder used only to reach the tapped row's checkbox and set it
					// to the toggled model state, so the screen matches without rebuilding the
					// list.
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.name = (CheckBox) view
							.findViewById(R.id.checkBox);
					viewHolder.name.setChecked(catitem.isSelected());

					Util.SendGa(ctx, "Filter", catalog.getName(), ""
							+ viewHolder.name.isChecked());
					// The saved value is the checkbox state just set, which equals the toggled
					// Filter.
					pref.SetCattoFilter(ctx, Utils.inttosr(ids),
							viewHolder.name.isChecked());
				}

			}
		});

	}

	/**
	 * Keeps its own list holding the same Filter objects as the ArrayAdapter's, since
	 * ArrayList.addAll copies references; getView reads this copy while the item listener reads
	 * getItem.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Filter> {

		private ArrayList<Filter> catalogList;

		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<Filter> catalogList) {
			super(context, textViewResourceId, catalogList);
			this.catalogList = new ArrayList<Filter>();
			this.catalogList.addAll(catalogList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// a fresh row view is inflated every time
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.filter_list_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.code = (TextView) view.findViewById(R.id.code);
			viewHolder.name = (CheckBox) view
					.findViewById(R.id.checkBox);
			view.setTag(viewHolder);

			Filter catalog = catalogList.get(position);

			viewHolder.name
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							CheckBox cb = (CheckBox) v;
							// The checkbox carries its row's Filter as its tag, set at the end of
							// getView.
							Filter catalog = (Filter) cb.getTag();

							int id = catalog.getId();

							if (id > 0 && !Utils.inArraySet(nocat, Utils.inttosr(id))) {
								pref.SetCattoFilter(ctx, Utils.inttosr(id),
										cb.isChecked());

								Util.SendGa(ctx, "Filter", "" + cb.getText(),
										"" + cb.isChecked());
							}

							// Runs even when the save is skipped, so the Filter follows the
							// checkbox and a redrawn row keeps the tick.
							catalog.setSelected(cb.isChecked());
						}
					});
			// With a zero count the code text is not set and keeps its layout value; otherwise,
			// for example, count 5 with 2 new shows " (5) +2".
			if (catalog.getCount() > 0) {
				if (catalog.getCountNew() > 0) {
					viewHolder.code.setText(" (" + catalog.getCount() + ") +"
							+ catalog.getCountNew());
				} else {
					viewHolder.code.setText(" (" + catalog.getCount() + ")");
				}
			}

			int id = catalog.getId();

			if (id == 0) {
				viewHolder.name.setEnabled(false);
				viewHolder.name.setChecked(true);
			} else {
				viewHolder.name.setChecked(catalog.isSelected());
			}

			// Checked after the id 0 case, so an id listed in nocat ends unticked and disabled
			// even if it is 0.
			if (Utils.inArraySet(nocat, Utils.inttosr(id))) {
				viewHolder.name.setEnabled(false);
				viewHolder.name.setChecked(false);
			}

			viewHolder.name.setText(catalog.getName());
			viewHolder.name.setTag(catalog);

			return view;

		}

	}

	private class ViewHolder {
		TextView code;
		CheckBox name;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate closes the screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
