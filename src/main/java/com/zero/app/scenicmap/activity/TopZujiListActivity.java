/*
 * Shows a paged list of tracks. The list holds every track when no "ID" extra is given, and only
 * one scenery's tracks when it is. The first page is requested in serviceReady once ServiceAdapter
 * has bound, with a blocking dialog shown. Later pages are requested through the load-more
 * wrapper. Replies arrive in callback, where api codes 1038 and 1064 append to tracks, and a page
 * shorter than PAGE_SIZE turns further loading off. Tapping a row opens TrackActivity for that
 * track, and tapping its author head opens UserActivity.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;
import com.zero.app.scenicmap.widget.TripView;

import java.util.ArrayList;

/**
 * 足迹列表
 * 
 */
public class TopZujiListActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback {
	/**
	 * Tracks asked for per request; a reply with fewer than this many is taken as the last page.
	 */
	private static final int PAGE_SIZE = 15;
	private View backBtn;
	private ListView listView;
	/**
	 * Backing list for the adapter: pages are appended in arrival order and list positions index
	 * straight into it.
	 */
	private ArrayList<Track> tracks = new ArrayList<Track>();
	private ZujiListAdapter zujiListAdapter;
	private LoadingDialog dialog;
	private ServiceAdapter serviceAdapter;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private View footerView;
	/**
	 * Zero-based index of the next page to request; loadPage post-increments it, so it is 1 once
	 * page 0 has been asked for.
	 */
	private int page=0;
	/**
	 * Scenery id from the "ID" extra; null selects the unfiltered track list in loadPage.
	 */
	private String scId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_zuji_list);
		scId = getIntent().getStringExtra("ID");
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.item_loading_footer, null,
				false);
		listView.setEmptyView(findViewById(R.id.empty));
		// The footer shows loading until callback removes it. It is added before setAdapter, which
		// older ListView versions require.
		listView.addFooterView(footerView);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onLoadMore() {
						// The footer is put back for each load-more and removed again in callback
						// when that page's reply arrives.
						listView.addFooterView(footerView);
						loadPage();
					}

					@Override
					public void onScrollDistanceChanged(int delta, int total) {
					}
				});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(zujiListAdapter = new ZujiListAdapter());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The loading footer row has no track.
				if (position >= tracks.size())
					return;
				Intent intent = new Intent(TopZujiListActivity.this, TrackActivity.class);
				intent.putExtra("DATA", tracks.get(position));
				intent.putExtra("STATE", TrackActivity.STATE_VIEW);
				startActivity(intent);
			}
		});
		// It is not cancelable, so the first load can't be dismissed by the user. Any callback
		// dismisses it.
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		serviceAdapter = new ServiceAdapter(this, this);
		// No request can go out before binding completes; serviceReady then sends the first one.
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();
		if (tracks != null)
			tracks.clear();
	}

	@Override
	public void serviceReady() {
		// Only the first page shows the dialog; load-more pages show just the footer.
		dialog.show();
		loadPage();
	}

	private void loadPage() {
		// Example: with no scenery id, the first call asks for page 0 with 15 tracks and leaves
		// page at 1.
		if (scId == null)
			serviceAdapter.getTrackList(page++, PAGE_SIZE);
		else
			serviceAdapter.getSceneryTrackList(page++, PAGE_SIZE, scId);
	}

	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		// A status of -10 is shown as a network error. A failed page ends loading and is asked
		// for again by the next load-more.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			if (result.apiCode == 1038 || result.apiCode == 1064) {
				// Example: page 2 was requested and page is now 3. A network failure sets it back
				// to 2, so the next load-more asks for page 2 again.
				page--;
				mLoadMoreListViewWrapper.completeLoadMore();
				listView.removeFooterView(footerView);
			}
			return;
		}
		// Only replies with api code 1038 (or 1064 for one scenery) are handled here as track-list pages.
		if (result.apiCode == 1038 || result.apiCode == 1064) {
			mLoadMoreListViewWrapper.completeLoadMore();
			listView.removeFooterView(footerView);
			if (result.statusCode == 1) {
				// For these api codes mResult is taken to hold an ArrayList of Track.
				ArrayList<Track> list = (ArrayList<Track>) result.mResult;
				if (list != null) {
					tracks.addAll(list);
					zujiListAdapter.notifyDataSetChanged();
					// Example: replies of 15 and then 7 tracks. The second is short, so load-more
					// is ignored from then on. If the last page holds exactly 15, one more request
					// returns fewer and stops loading.
					if (list.size() < PAGE_SIZE) {
						mLoadMoreListViewWrapper.ignoreLoadMore(true);
						MyToast.show(this,
								getString(R.string.load_finish),
								Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
			}
		}
	}

	/**
	 * Reads tracks directly, so notifyDataSetChanged after each append is what shows new rows.
	 */
	public class ZujiListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TripView trip;
			// A TripView is created only when no recycled row is offered; otherwise the recycled
			// one is refilled.
			if (convertView == null) {
				view = new TripView(TopZujiListActivity.this);
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			trip = (TripView) view;
			final Track track = tracks.get(position);
			trip.refresh(track);
			// A fresh listener is set on each bind so the tap uses this row's track, not the one a
			// recycled view showed before.
			trip.setHeadOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TopZujiListActivity.this, UserActivity.class);
					// The User is built only from the author fields carried on the track.
					User user = new User();
					user.uid = track.authorId;
					user.nickname = track.author;
					user.head = track.authorHead;
					intent.putExtra("DATA", user);
					// STATE ME is added only when the tapped author is the logged-in user.
					if (mApp.getToken()!=null&&mApp.getToken().user.uid.equals(user.uid))
						intent.putExtra("STATE", UserActivity.ME);
					startActivity(intent);
				}
			});
			return view;
		}
	}
}
