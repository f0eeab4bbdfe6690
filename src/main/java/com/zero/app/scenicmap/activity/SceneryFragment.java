/*
 * Shows a scenery's text plus three service rows for tickets, hotels and a car, filled from a
 * Summary that may arrive before or after the view exists. fillSummary stores the summary and
 * writes the rows only when the views exist, and onCreateView replays a stored summary, so either
 * order ends with filled rows. A tap on a row tells a listening host first, then opens the service
 * screen or the dialler.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Summary;

/**
 * Body of the older scenery viewers for a scenery: its text and, once fillSummary is called, its
 * services (tickets and hotels → ScTuanActivity, car → dialler). The host is told through
 * OnServiceItemClickListener before another screen opens.
 */
public class SceneryFragment extends Fragment implements View.OnClickListener {

	public interface OnServiceItemClickListener {
		void onServiceItemClick();
	}

	private SPoint point;
	private Summary summary;
	private TextView ticketTv, hotelTv, carTv;

	public static SceneryFragment newInstanece(SPoint point) {
		SceneryFragment fragment = new SceneryFragment();
		Bundle args = new Bundle();
		args.putSerializable("DATA", point);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// point is kept in a field for onClick, which passes it to ScTuanActivity.
		point = (SPoint) getArguments().getSerializable("DATA");
		View v = inflater.inflate(R.layout.fragment_scenery, container, false);
		((TextView) v.findViewById(R.id.content)).setText(point.getRtext());
		ticketTv = (TextView) v.findViewById(R.id.ticket_item);
		hotelTv = (TextView) v.findViewById(R.id.hotel_item);
		carTv = (TextView) v.findViewById(R.id.car_item);
		ticketTv.setOnClickListener(this);
		hotelTv.setOnClickListener(this);
		carTv.setOnClickListener(this);
		if (summary != null) {
			fillSummary(summary);
		}
		return v;
	}

	/**
	 * The summary may arrive before the view exists; it is kept and shown in onCreateView.
	 */
	public void fillSummary(Summary summary) {
		this.summary = summary;
		// ticketTv is set only in onCreateView, so null means the view is not built yet.
		if (ticketTv == null) {
			return;
		}
		// Each row formats its count and price into its own string resource.
		ticketTv.setText(getString(R.string.service_ticket, summary.scenicCount, summary.scenicPrice));
		hotelTv.setText(getString(R.string.service_hotel, summary.hotelCount, summary.hotelPrice));
		carTv.setText(getString(R.string.service_car, summary.carCount, summary.carPrice));
		ticketTv.setVisibility(View.VISIBLE);
		hotelTv.setVisibility(View.VISIBLE);
		carTv.setVisibility(TextUtils.isEmpty(summary.carPhone) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == ticketTv || v == hotelTv) {
			intent = new Intent(getActivity(), ScTuanActivity.class);
			intent.putExtra("DATA", point);
		} else {
			// Any view other than the ticket or hotel row is the car row; ACTION_DIAL fills the
			// dialler with the number without placing the call.
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + summary.carPhone));
		}
		// Hosts that do not implement the interface are skipped without notice.
		if (getActivity() instanceof OnServiceItemClickListener) {
			((OnServiceItemClickListener) getActivity()).onServiceItemClick();
		}
		startActivity(intent);
	}
}
