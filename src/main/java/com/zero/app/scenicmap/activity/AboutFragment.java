package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.BuildConfig;
import com.zero.app.scenicmap.R;

/**
 * Drawer page "关于": the app name, its version, and the website and hotline that FeedbackFragment
 * offers. The menu button requires the host to be HomeActivity.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	private View menuBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		menuBtn = v.findViewById(R.id.ic_menu);
		menuBtn.setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.about);
		((TextView) v.findViewById(R.id.version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn) {
			((HomeActivity) getActivity()).openOrCloseDrawer();
		}
	}
}
