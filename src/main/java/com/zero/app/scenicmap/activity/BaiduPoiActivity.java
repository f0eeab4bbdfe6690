/*
 * Shows the POIs passed in by a map search and returns the one the user taps to the screen that
 * started it. The list arrives as a serialized extra and is shown through an ArrayAdapter over
 * that same list. A tap puts that list entry into the result Intent and finishes.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.BaiduPoi;

import java.util.ArrayList;

/**
 * Lists the POIs of a map search ("DATA", ArrayList of BaiduPoi) and hands the chosen one back under
 * "DATA" with RESULT_OK.
 */
public class BaiduPoiActivity extends BaseActivity {

	private ArrayList<BaiduPoi> pois;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		pois = (ArrayList<BaiduPoi>) getIntent().getSerializableExtra("DATA");
		((TextView) findViewById(R.id.title)).setText(R.string.search_result);
		// Back finishes without setResult, so the caller gets the default RESULT_CANCELED and no
		// data.
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		// When pois has no entries, the R.id.empty view is shown instead of rows.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(new ArrayAdapter<BaiduPoi>(this, android.R.layout.simple_list_item_2, android.R.id.text1, pois) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills text1 from toString; both lines are then overwritten with
				// the POI's name and address.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(pois.get(position).name);
				((TextView) view.findViewById(android.R.id.text2)).setText(pois.get(position).address);
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("DATA", pois.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
