/*
 * Shows one user's tracks as a list loaded ten at a time, taken from the "uid" argument.
 * `serviceReady` asks for page 0, each load-more asks for the next page, and every 1056 reply
 * appends rows until a page comes back short. Tapping a row opens it in TrackActivity. When the
 * uid is the logged-in user's own, a long press offers deletion; the deleteTrack message id is
 * kept in `deletingTracks` so the 1065 reply can drop the right row.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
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

public class UserTrackListFragment extends Fragment implements ServiceAdapter.ServiceAdapterCallback {
    private static final String ARG_UID = "uid";
    private static final int PAGE_SIZE = 10;

    private ArrayList<Track> tracks = new ArrayList<Track>();
    private ListView listView;
    private View footerView;
    private String uid;
    /**
     * Next page to request. Each request posts the current value and then increments it, so it is
     * one ahead of the newest page asked for.
     */
    private int page = 0;
    private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
    private ZujiListAdapter zujiListAdapter;
    private LoadingDialog dialog;
    private CloudMapsApp mApp;
    private ServiceAdapter serviceAdapter;
    /**
     * Maps the message id returned by deleteTrack to the track, so the 1065 callback knows
     * which row to drop.
     */
    private SparseArray<Track> deletingTracks = new SparseArray<Track>();

    /**
     * The uid travels in the arguments bundle and is read back in `onCreate`. It must not be null,
     * because `onActivityCreated` calls `uid.equals`.
     */
    public static UserTrackListFragment newInstance(String uid) {
        UserTrackListFragment fragment = new UserTrackListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = (CloudMapsApp) getActivity().getApplication();
        dialog = new LoadingDialog(getActivity());
        dialog.setCancelable(false);
        mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(new LoadMoreListViewWrapper.LoadMoreListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onLoadMore() {
                // The footer shows loading until the 1056 reply, or a failure, removes it.
                listView.addFooterView(footerView);
                serviceAdapter.getUserTrackList(uid, page++, PAGE_SIZE);
            }

            @Override
            public void onScrollDistanceChanged(int distanceX, int distanceY) {

            }
        });
        mLoadMoreListViewWrapper.setDelegateView(listView);
        listView.setAdapter(zujiListAdapter = new ZujiListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading footer row has no track.
                if (position >= tracks.size())
                    return;
                Intent i = new Intent(getActivity(), TrackActivity.class);
                i.putExtra("DATA", tracks.get(position));
                i.putExtra("STATE", TrackActivity.STATE_VIEW);
                startActivity(i);
            }
        });
        // Delete is offered only when the listed uid matches the logged-in user's uid.
        if (mApp.getToken() != null && uid.equals(mApp.getToken().user.uid)) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    new AlertDialog.Builder(getActivity()).setMessage("确定要删除该条足迹吗?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int item) {
                                    // The row to delete is read by position when OK is pressed. It
                                    // is stored under the message id that `deleteTrack` returns.
                                    deletingTracks.put(
                                            serviceAdapter.deleteTrack(String.valueOf(tracks.get(position).id),
                                                    mApp.getToken().user.uid), tracks.get(position));
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    return true;
                }
            });
        }
        serviceAdapter = new ServiceAdapter(getActivity(), this);
        serviceAdapter.doBindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each bind in `onActivityCreated` is undone here.
        serviceAdapter.doUnbindService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString(ARG_UID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        footerView = inflater.inflate(R.layout.item_loading_footer, null, false);
        View view = inflater.inflate(R.layout.fragment_user_track_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        return view;
    }

    @Override
    public void serviceReady() {
        // Loading starts only when the list is empty. Tracks held on this instance survive being
        // swapped out and back in by the parent's tabs, so they are not fetched twice. Example:
        // page 0 is requested and `page` becomes 1.
        if (tracks.size() == 0) {
            dialog.show();
            page = 0;
            serviceAdapter.getUserTrackList(uid, page++, PAGE_SIZE);
        }
    }

    @Override
    public void callback(int messageId, Result result) {
        // The loading dialog is dismissed on every reply, whatever its api code or status.
        dialog.dismiss();
        if (result.statusCode == -10) {
            MyToast.show(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
            // A failed page ends loading and is asked for again by the next load-more.
            if (result.apiCode == 1056) {
                // Example: load-more asked for page 2 and left `page` at 3; on failure it goes
                // back to 2, so the same page is asked for again.
                page--;
                mLoadMoreListViewWrapper.completeLoadMore();
                listView.removeFooterView(footerView);
            }
        } else if (result.apiCode == 1056) {
            mLoadMoreListViewWrapper.completeLoadMore();
            listView.removeFooterView(footerView);
            if (result.statusCode == 1) {
                ArrayList<Track> list = (ArrayList<Track>) result.mResult;
                if (list != null) {
                    tracks.addAll(list);
                    zujiListAdapter.notifyDataSetChanged();
                    // A page shorter than PAGE_SIZE, e.g. 7 rows, is taken as the last one:
                    // load-more is turned off and a finished toast is shown. A null list adds
                    // nothing and leaves load-more on.
                    if (list.size() < PAGE_SIZE) {
                        mLoadMoreListViewWrapper.ignoreLoadMore(true);
                        MyToast.show(getActivity(), getString(R.string.load_finish), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                    }
                }
            }
        } else if (result.apiCode == 1065) {
            if (result.statusCode == 1) {
                // `List.remove` of the stored Track deletes it by equality. The map entry is
                // dropped on success or failure, so each message id is used only once.
                tracks.remove(deletingTracks.get(messageId));
                zujiListAdapter.notifyDataSetChanged();
            }
            deletingTracks.remove(messageId);
        }
    }

    /**
     * Renders `tracks` into reused TripView rows. `getItem` returns null and ids are positions, so
     * callers read `tracks` directly, as the click handlers do.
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
            if (convertView == null) {
                convertView = new TripView(getActivity());
                // A new TripView gets list layout params: full width and wrap-content height.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }
            TripView tripView = (TripView) convertView;
            tripView.refresh(tracks.get(position));
            return convertView;
        }
    }
}
