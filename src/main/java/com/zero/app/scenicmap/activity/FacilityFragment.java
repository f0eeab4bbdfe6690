/*
 * Shows the text of a map point in the fragment_scenery layout, with the point carried in the
 * fragment arguments under "DATA".
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;

/**
 * Body of the older viewers for a point that is not a scenery: its text.
 */
public class FacilityFragment extends Fragment {

	public static FacilityFragment newInstanece(SPoint point) {
		FacilityFragment fragment = new FacilityFragment();
		Bundle args = new Bundle();
		// Kept in the arguments, which the framework restores when it re-creates the fragment, so
		// onCreateView can read the point again.
		args.putSerializable("DATA", point);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SPoint point = (SPoint) getArguments().getSerializable("DATA");
		View v = inflater.inflate(R.layout.fragment_scenery, container, false);
		((TextView) v.findViewById(R.id.content)).setText(point.getRtext());
		return v;
	}
}
