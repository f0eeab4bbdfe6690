/*
 * Shows the signed-in user's collected tracks in a paged list and opens the tapped one in
 * TrackActivity for viewing. onActivityCreated binds a ServiceAdapter, and once it calls
 * serviceReady the first page is requested. Each later page is requested by the load-more wrapper
 * as the user nears the end of the list. Every reply arrives in callback, which appends the page
 * to the shared tracks list, removes the loading footer and stops paging after a short page. The
 * page counter moves forward when a request is sent and steps back when that page fails.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;
import com.zero.app.scenicmap.widget.TripView;

import java.util.ArrayList;

public class CollectedZujiFragment extends Fragment implements
		ServiceAdapter.ServiceAdapterCallback {

	private ListView listView;
	private View footerView;
	private ZujiListAdapter zujiListAdapter;
	/**
	 * Backing list for the adapter; pages are appended in the order they arrive, and nothing here
	 * ever clears it.
	 */
	private ArrayList<Track> tracks = new ArrayList<Track>();
	private ServiceAdapter serviceAdapter;
	private static final int PAGE_SIZE = 15;
	/**
	 * Index of the next page to request. It is post-incremented at each request, so the first
	 * request asks for page 0.
	 */
	private int page = 0;
	private CloudMapsApp mApp;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private LoadingDialog dialog;

	public static CollectedZujiFragment newInstanece() {
		CollectedZujiFragment ztf = new CollectedZujiFragment();
		return ztf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.collected_track_list_fragment,
				container, false);
		listView = (ListView) root.findViewById(R.id.list);
		listView.setEmptyView(root.findViewById(R.id.empty));
		// Inflated once here and attached to the list only while a page is loading; callback
		// detaches it again.
		footerView = inflater
				.inflate(R.layout.item_loading_footer, null, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApp = (CloudMapsApp) getActivity().getApplication();
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScrollDistanceChanged(int totalItem,
							int lastItemId) {

					}

					@Override
					public void onLoadMore() {
						// The footer shows progress until callback removes it. The uid is read
						// from the app token, so a token must exist when paging starts.
						listView.addFooterView(footerView);
						serviceAdapter.getCollectedTrackList(page++, PAGE_SIZE, mApp
								.getToken().user.uid);
					}
				});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		// The adapter is kept in a field because callback calls notifyDataSetChanged on it after
		// each page.
		listView.setAdapter(zujiListAdapter = new ZujiListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int idx,
					long id) {

				// The loading footer row has no track.
				if (idx >= tracks.size())
					return;
				Intent intent = new Intent(getActivity(), TrackActivity.class);
				intent.putExtra("DATA", tracks.get(idx));
				intent.putExtra("STATE", TrackActivity.STATE_VIEW);
				startActivity(intent);

			}
		});
		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(false);

		// Binding is asynchronous, so the first request waits for serviceReady instead of being
		// made here.
		serviceAdapter = new ServiceAdapter(getActivity(), this);
		serviceAdapter.doBindService();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onActivityCreated.
		serviceAdapter.doUnbindService();
	}

	/**
	 * Reads tracks directly, so every change to that list must be followed by notifyDataSetChanged
	 * on the UI thread.
	 */
	public class ZujiListAdapter extends BaseAdapter {

		public int getCount() {

			return tracks.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View contentView, ViewGroup root) {
			// Rows are TripView instances built in code; a recycled row is kept and only refreshed
			// with the track at this position.
			if (contentView == null) {
				contentView = new TripView(getActivity());
				contentView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			}
			final TripView item = (TripView) contentView;
			item.refresh(tracks.get(position));
			return contentView;
		}
	}

	public void serviceReady() {

		// Loads only when nothing is shown yet, so a later serviceReady does not request page 0
		// again after tracks have arrived.
		if (tracks.size() == 0) {
			dialog.show();
			serviceAdapter.getCollectedTrackList(page++, PAGE_SIZE, mApp
					.getToken().user.uid);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// Runs for every reply, including load-more replies for which the dialog was never shown.
		dialog.dismiss();
		if (result.statusCode == -10) {
			MyToast.show(getActivity(), getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			// A failed page ends loading and is asked for again by the next load-more.
			if (result.apiCode == 1063) {
				// Example: after page 0 loads, page is 1; load-more asks for page 1 and sets page
				// to 2; on failure page goes back to 1.
				page--;
				mLoadMoreListViewWrapper.completeLoadMore();
				listView.removeFooterView(footerView);
			}
		} else if (result.apiCode == 1063) {
			mLoadMoreListViewWrapper.completeLoadMore();
			listView.removeFooterView(footerView);
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Track> datas = (ArrayList<Track>) result.mResult;
				if (datas != null) {
					tracks.addAll(datas);
					zujiListAdapter.notifyDataSetChanged();
					// A short page means no more data. For example, 9 items against PAGE_SIZE 15
					// turns off further load-more triggers and shows the finished toast.
					if (datas.size() < PAGE_SIZE) {
						mLoadMoreListViewWrapper.ignoreLoadMore(true);
						MyToast.show(getActivity(),
								getString(R.string.load_finish),
								Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
			}
		}

	}
}
