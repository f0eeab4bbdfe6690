/*
 * Lists saved offline scenery downloads from the app's history store and keeps their progress
 * current through callbacks from the bound offline download service. list drives the adapter, and
 * array indexes the same OfflineInfo objects by scenery id, so a callback changes the row the list
 * shows. Tapping a row opens the scenery, and long-pressing offers removal. Removal clears the
 * service entry, the database record and the UI row, then deletes files on a background thread.
 * Start and pause buttons in each row forward to the bound service.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.BDOLManager;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.db.CMOLManager;
import com.zero.app.scenicmap.service.OfflineDataService;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.util.OSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * My Map Fragment
 * 
 */
public class OfflineFragment extends Fragment implements View.OnClickListener, OfflineDataService.OfflineDataListener{
	
	private CloudMapsApp mApp;

	private TextView titleTv;
	
	private View menuBtn, accountBtn;
	
	private OfflineDownloadServiceHelper mOfflineDownloadServiceHelper;
	
	private ListView listView;
	private MyListAdapter listAdapter;
	private ArrayList<OfflineInfo> list;
	/**
	 * Maps scenery id to the same object held in list, so service callbacks can find a row without
	 * searching.
	 */
	private SparseArray<OfflineInfo> array;
	
	public static OfflineFragment newInstance() {
		OfflineFragment fragment = new OfflineFragment();
		return fragment;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(list != null){
			list.clear();
		}
		if(array != null){
			array.clear();
		}
		// Releases the binding made in onActivityCreated.
		mOfflineDownloadServiceHelper.unbindService(getActivity());
	}

	public OfflineFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_offline, container, false);
		titleTv = (TextView) rootView.findViewById(R.id.title);
		menuBtn = rootView.findViewById(R.id.ic_menu);
		menuBtn.setOnClickListener(this);
		
		accountBtn = rootView.findViewById(R.id.ic_account);
		accountBtn.setOnClickListener(this);
		
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setEmptyView(rootView.findViewById(R.id.empty));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleTv.setText(R.string.offline_map);
		mApp = (CloudMapsApp) getActivity().getApplication();
		list = mApp.getCMOLManager().getAllHistroy();
		array = new SparseArray<OfflineInfo>();
		// Duplicate sids in the history would keep only the last object in array, while list keeps
		// all of them.
		for(OfflineInfo i : list){
			array.put(i.sid, i);
		}
		listAdapter = new MyListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes list directly because the adapter is backed by that list.
				final OfflineInfo info = list.get(position);
				new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.msg_remove, info.sceneryName))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removal order is service, then database, then the in-memory row, and the
						// adapter is refreshed before file cleanup starts.
						mOfflineDownloadServiceHelper.getBoundService().remove(info.sid);
						//db
						mApp.getCMOLManager().removeHistroy(info.sid);
						//UI
						array.remove(info.sid);
						list.remove(info);
						listAdapter.notifyDataSetChanged();
						//file
						new Thread(){
							// The city lookup and file deletion run off the main thread.
							public void run() {
								// The city's base map is removed only when no offline record for
								// that city remains; the database row was already deleted above,
								// so the removed record is not counted.
								if(mApp.getCMOLManager().getOfflineInfoCountByCity(info.city) <= 0){
									ArrayList<MKOLSearchRecord> temp = mApp.getBDOLManager().searchCity(info.city);
									if(temp.size() > 0){
										// Only the first search match is taken as the city to
										// remove; with no match, the map data is kept.
										int cityId = temp.get(0).cityID;
										mApp.getBDOLManager().remove(cityId);
									}
								}
								File file = mApp.getCMOLManager().getSceneryDd(info.sid);
								if(file != null && file.exists()){
									try {
										CMOLManager.delete(file);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							};
						}.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OfflineInfo info = list.get(position);
				Scenery sc = new Scenery();
				sc.offlineInfo = info;
				sc.setId(info.sid);
				sc.setName(info.sceneryName);
				Intent intent = new Intent();
				intent.setClass(getActivity(), ViewSceneryActivity.class);
				intent.putExtra("DATA", sc);
				// The Scenery carries its offlineInfo so the viewer can use the downloaded data.
				startActivity(intent);
			}
		});
		// Unbinds any earlier helper before binding a new one, so a repeated onActivityCreated
		// holds one binding at a time.
		if (mOfflineDownloadServiceHelper != null) {
			mOfflineDownloadServiceHelper.unbindService(getActivity());
		}
		mOfflineDownloadServiceHelper = new OfflineDownloadServiceHelper(getActivity(), this);
		mOfflineDownloadServiceHelper.bindService(getActivity());
	}
	
	@Override
	public void onClick(View v) {
		if(v == menuBtn){
			((HomeActivity)getActivity()).openOrCloseDrawer();
		}else if(v == accountBtn){
			if(mApp.getToken() != null){
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
				startActivity(intent);
			}else{
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		}
	}
	public class MyListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Reports zero rows before the history has been loaded.
			return list == null ? 0 : list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change after a removal.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OfflineInfo info = list.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.my_map_item, parent, false);
				holder = new ViewHolder();
				holder.cityName = (TextView) convertView.findViewById(R.id.city_name);
				holder.cityStatus = (TextView) convertView.findViewById(R.id.city_status);
				holder.citySize = (TextView) convertView.findViewById(R.id.city_size);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.pauseBtn = convertView.findViewById(R.id.btn_pause);
				holder.startBtn = convertView.findViewById(R.id.btn_start);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Each bind rewrites every field because recycled views still hold the previous row's
			// values.
			holder.progress.setProgress(info.ratio);
			holder.cityName.setText(info.sceneryName);
			holder.cityStatus.setText(BDOLManager.getStatus(getActivity(), info.status));
			holder.citySize.setText("("+OSUtil.formatDataSize((info.serversize))+")");
			// A row counts as done if its status is FINISHED or its ratio is 100, and both buttons
			// are hidden. DOWNLOADING and WAITING show pause, while SUSPENDED and UNDEFINED show
			// start.
			if (info.status == OfflineInfo.FINISHED || info.ratio == 100) {
				holder.startBtn.setVisibility(View.GONE);
				holder.pauseBtn.setVisibility(View.GONE);
			} else {
				if (info.status == OfflineInfo.DOWNLOADING) {
					holder.startBtn.setVisibility(View.GONE);
					holder.pauseBtn.setVisibility(View.VISIBLE);
				} else if (info.status == OfflineInfo.WAITING) {
					holder.startBtn.setVisibility(View.GONE);
					holder.pauseBtn.setVisibility(View.VISIBLE);
				} else if (info.status == OfflineInfo.SUSPENDED) {
					holder.startBtn.setVisibility(View.VISIBLE);
					holder.pauseBtn.setVisibility(View.GONE);
				} else if (info.status == OfflineInfo.UNDEFINED) {
					holder.startBtn.setVisibility(View.VISIBLE);
					holder.pauseBtn.setVisibility(View.GONE);
				}										
			}
			// This block sets the final status text. For example, SUSPENDED with ratio 40 shows
			// the status label followed by "40%" and a visible progress bar.
			if (info.status == OfflineInfo.FINISHED || info.ratio == 100) {
				
				holder.cityStatus.setText(getString(R.string.status_downloaded));
				holder.progress.setVisibility(View.GONE);
			} else {
				holder.progress.setVisibility(View.VISIBLE);
				holder.cityStatus.setText(BDOLManager.getStatus(getActivity(), info.status)+info.ratio+"%");
			}
			
			// Listeners are set again on every bind so a recycled row acts on its current scenery
			// id.
			holder.startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOfflineDownloadServiceHelper.getBoundService().start(info.sid);
				}
			});

			holder.pauseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("pause..");
					mOfflineDownloadServiceHelper.getBoundService().pause(info.sid);
					}
			});
			return convertView;
		}
		public class ViewHolder{
			public TextView cityName, cityStatus, citySize;
			public View startBtn, pauseBtn;
			public ProgressBar progress;
		}
	}

	@Override
	public void onDownload(int sceneryId, int ratio) {
		// Ids unknown to array are ignored, but the list is still refreshed.
		OfflineInfo info = array.get(sceneryId);
		if(info != null){
			info.ratio = ratio;
			info.status = OfflineInfo.DOWNLOADING;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFinish(int sceneryId) {
		OfflineInfo info = array.get(sceneryId);
		if(info != null){
			// Finishing forces the ratio to 100, which the adapter treats as done.
			info.status = OfflineInfo.FINISHED;
			info.ratio = 100;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause(int sceneryId) {
		OfflineInfo info = array.get(sceneryId);
		if(info != null){
			// Only the status changes, so the row keeps its last ratio and shows the start button.
			info.status = OfflineInfo.SUSPENDED;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRemove(int sceneryId) {
	}
}
