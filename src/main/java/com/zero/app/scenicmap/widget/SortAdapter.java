package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zero.app.scenicmap.R;

import java.util.List;

/**
 * Rows of sorted SortModels; the first row of each letter shows the letter above the name.
 */
public class SortAdapter extends BaseAdapter {
	private List<SortModel> list;
	private LayoutInflater inflater;

	public SortAdapter(Context context, List<SortModel> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_item1, parent, false);
		}
		TextView letterTv = (TextView) convertView.findViewById(R.id.catalog);
		TextView nameTv = (TextView) convertView.findViewById(R.id.item_title);
		SortModel model = list.get(position);
		String letters = model.getSortLetters();
		if (position == 0 || !letters.equals(list.get(position - 1).getSortLetters())) {
			letterTv.setVisibility(View.VISIBLE);
			letterTv.setText(letters);
		} else {
			letterTv.setVisibility(View.GONE);
		}
		nameTv.setText(model.getName());
		return convertView;
	}
}
