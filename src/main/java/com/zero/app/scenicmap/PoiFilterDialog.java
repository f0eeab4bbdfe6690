/*
 * Shows the facility categories as a three-column grid in a title-less dialog that closes on an
 * outside touch, with one boolean per category that a tap flips. The grid adapter reads the same
 * categories and checkedItems arrays as the click listener, so a flip followed by
 * notifyDataSetChanged redraws every cell with its new state. Callers keep the dialog and read
 * getCheckedItems once it is gone.
 */
package com.zero.app.scenicmap;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Check list of the facility categories (R.array.category, categories 2 to 10 in order). A tap
 * checks or unchecks a category; all start checked. The choice is read after dismiss.
 */
public class PoiFilterDialog extends Dialog {

	private String[] categories;
	private boolean[] checkedItems;

	public PoiFilterDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		// checkedItems is sized from the string array, so both always have the same length;
		// Constants.filterIcons must hold at least that many entries, because getView indexes it
		// by the same position.
		categories = context.getResources().getStringArray(R.array.category);
		checkedItems = new boolean[categories.length];
		for (int i = 0; i < checkedItems.length; i++) {
			checkedItems[i] = true;
		}
		GridView gridView = new GridView(context);
		gridView.setNumColumns(3);
		final FilterAdapter adapter = new FilterAdapter(LayoutInflater.from(context));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				checkedItems[position] = !checkedItems[position];
				adapter.notifyDataSetChanged();
			}
		});
		setContentView(gridView);
	}

	/**
	 * Index i is category i + 2.
	 */
	public boolean[] getCheckedItems() {
		// The dialog's own array is returned, so taps made later still change what a caller holds.
		return checkedItems;
	}

	private class FilterAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		FilterAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return categories.length;
		}

		@Override
		public Object getItem(int position) {
			return categories[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.filter_item, parent, false);
			}
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
			TextView textTv = (TextView) convertView.findViewById(R.id.text);
			textTv.setText(categories[position]);
			iconIv.setBackgroundResource(Constants.filterIcons[position]);
			// The checked state reaches the screen only through the selected state of the icon and
			// the text.
			iconIv.setSelected(checkedItems[position]);
			textTv.setSelected(checkedItems[position]);
			return convertView;
		}
	}
}
