/*
 * Shows the points passed under "LIST" in a list with a back button, and opens a viewer for the
 * tapped point. The row adapter and the click listener both read from the same points list, and
 * the click wraps the tapped point in its own list so the viewer receives the same "LIST" extra it
 * would get for many points. Which viewer opens depends only on whether the app language is "zh".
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
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.SPoint;

import java.util.ArrayList;

/**
 * Lists the points of a search ("LIST": sceneries, or map POIs whose rtext holds the address). A
 * row opens the viewer for that point, as MainActivity.gotoTtsActivity does.
 */
public class SearchResultActivity extends BaseActivity {

	/**
	 * Set once in onCreate; both the adapter and the click listener index into it by position, so
	 * it must stay the list the adapter was given.
	 */
	private ArrayList<SPoint> points;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		// Unchecked cast: whatever the caller put under "LIST" has to be an ArrayList of SPoint.
		points = (ArrayList<SPoint>) getIntent().getSerializableExtra("LIST");
		((TextView) findViewById(R.id.title)).setText(R.string.search_result);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		// With an empty list the empty view is shown in place of rows.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(new ArrayAdapter<SPoint>(this, android.R.layout.simple_list_item_2, android.R.id.text1, points) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The super call inflates or reuses the two-line row and fills text1 from
				// toString; both lines are then set again here.
				View view = super.getView(position, convertView, parent);
				// Only a BDFacility shows its rtext as the second line; every other point gets an
				// empty string, which also clears text left over in a reused row.
				SPoint point = points.get(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(point.getName());
				((TextView) view.findViewById(android.R.id.text2)).setText(point instanceof BDFacility ? point.getRtext() : "");
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A new single-element list, so the viewer gets just this point.
				ArrayList<SPoint> list = new ArrayList<SPoint>();
				list.add(points.get(position));
				Intent intent = new Intent();
				intent.putExtra("LIST", list);
				// Only "zh" picks the first viewer; every other language, a null one included,
				// picks the second.
				if ("zh".equals(mApp.getLang()))
					intent.setClass(SearchResultActivity.this, IflytekViewSceneryActivity.class);
				else
					intent.setClass(SearchResultActivity.this, GoogleViewSceneryActivity.class);
				startActivity(intent);
			}
		});
	}
}
