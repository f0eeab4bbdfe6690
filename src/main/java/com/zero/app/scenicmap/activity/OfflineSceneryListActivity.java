/*
 * Lists the stored offline scenery download records and keeps them in step with the bound download
 * service. onCreate loads the records from the database into `list` and indexes the same objects
 * by sid in `array`. Service callbacks then update a record in place through `array` and redraw
 * the list. Start and pause buttons forward the row's sid to the bound service. A long press
 * removes the record from the service, the database and both in-memory structures, then deletes
 * map data on a background thread. A tap opens a scenery viewer chosen by app language.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.zero.app.scenicmap.BaseActivity;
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
 * 离线地图与真实Service关联
 * 
 **/
public class OfflineSceneryListActivity extends BaseActivity implements
		View.OnClickListener, OfflineDataService.OfflineDataListener {
	private View backBtn;
	private ListView listView;
	/**
	 * Rows in adapter order; list positions index straight into it, and it holds the same
	 * OfflineInfo objects as array, so a change made through either one shows in the other.
	 */
	private ArrayList<OfflineInfo> list;
	/**
	 * sid-keyed lookup for service callbacks; entries must be removed together with their list row
	 * or callbacks would keep updating a record that is no longer shown.
	 */
	private SparseArray<OfflineInfo> array;
	private MyListAdapter listAdapter;
	/**
	 * Created and bound in onCreate and unbound in onDestroy; every start, pause and remove
	 * request goes through its bound service.
	 */
	private OfflineDownloadServiceHelper mOfflineDownloadServiceHelper;


	@Override
	public void onRemove(int sid) {

	}

	@Override
	public void onPause(int sid) {
		// An sid with no record here, such as one already removed, is ignored, but the list is
		// still redrawn.
		final OfflineInfo info = array.get(sid);
		if (info != null) {
			info.status = OfflineInfo.SUSPENDED;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFinish(int sid) {
		final OfflineInfo info = array.get(sid);
		if (info != null) {
			info.status = OfflineInfo.FINISHED;
			// Forcing ratio to 100 makes getView hide the buttons and progress bar even if the
			// last progress report was lower.
			info.ratio = 100;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownload(int sid, int radio) {

		final OfflineInfo info = array.get(sid);
		if (info != null) {
			// The reported percentage feeds both the progress bar and the "%" suffix of the status
			// text in getView.
			info.ratio = radio;
			info.status = OfflineInfo.DOWNLOADING;
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_scenery);
		initView();
		// If two records share an sid, both stay in list but array keeps only the later one,
		// because put replaces the earlier entry.
		list = mApp.getCMOLManager().getAllHistroy();
		array = new SparseArray<OfflineInfo>();
		for (OfflineInfo i : list) {
			array.put(i.sid, i);
		}
		listAdapter = new MyListAdapter();
		listView.setAdapter(listAdapter);
		// 长按删除惹
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes list directly, because the adapter maps position i to
				// list.get(i).
				final OfflineInfo info = list.get(position);
				//弹窗提醒
				new AlertDialog.Builder(OfflineSceneryListActivity.this)
						.setMessage(getString(R.string.msg_remove, info.sceneryName))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The service is told first, then the database row is
										// dropped, then the in-memory copies; the redraw comes
										// after list.remove so the adapter count is already one
										// less.
										mOfflineDownloadServiceHelper
										.getBoundService().remove(info.sid);

										//Database
										mApp.getCMOLManager().removeHistroy(
												info.sid);
										/**
										 * remove data from listview
										 * */
										array.remove(info.sid);
										list.remove(info);
										listAdapter.notifyDataSetChanged();

										// Database queries and file deletion run off the UI
										// thread, so the dialog click returns without waiting for
										// them.
										new Thread() {
											@Override
											public void run() {
												// The database row was removed above, so a count of
												// zero or less means no other record of this city
												// remains; only then is the shared city map data
												// removed.
												if (mApp.getCMOLManager()
														.getOfflineInfoCountByCity(
																info.city) <= 0) {
													//remove bd data
													final ArrayList<MKOLSearchRecord> list = mApp
															.getBDOLManager()
															.searchCity(
																	info.city);
													if (list.size() > 0) {
														mApp.getBDOLManager()
																.remove(list
																		.get(0).cityID);
													}
												}
												/**
												 * remove cm data
												 * */
												File f = mApp.getCMOLManager()
														.getSceneryDd(info.sid);
												// A null or missing file is skipped; a failed delete
												// is only printed and the record stays removed.
												if (f != null && f.exists()) {
													try {
														CMOLManager.delete(f);
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
											}

										}.start();

									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
				// Returning true consumes the long press, so onItemClick does not also fire for
				// the same gesture.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final OfflineInfo info = list.get(position);
				ArrayList<Scenery> sceneries = new ArrayList<Scenery>();
				// Builds a minimal Scenery from the record alone, carrying the OfflineInfo along,
				// so the viewer works from the downloaded data.
				Scenery sc = new Scenery();
				sc.offlineInfo = info;
				sc.setId(info.sid);
				sc.setName(info.sceneryName);
				Intent intent = new Intent();
				// Language "zh" opens IflytekViewSceneryActivity; every other value, including
				// null, opens GoogleViewSceneryActivity.
				if ("zh".equals(mApp.getLang())) {
					intent.setClass(OfflineSceneryListActivity.this,
							IflytekViewSceneryActivity.class);
				} else {
					intent.setClass(OfflineSceneryListActivity.this,
							GoogleViewSceneryActivity.class);
				}
				sceneries.add(sc);
				// The one-element list travels as a Serializable extra under "LIST".
				intent.putExtra("LIST", sceneries);
				startActivity(intent);
			}

		});
		// This activity is passed both as the context and as the OfflineDataListener, so the
		// onPause, onFinish and onDownload callbacks above land here. Binding comes last, when
		// array is already filled.
		mOfflineDownloadServiceHelper = new OfflineDownloadServiceHelper(this,
				this);
		mOfflineDownloadServiceHelper.bindService(this);
	}

	private void initView() {
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		// The empty view is shown instead whenever getCount returns 0.
		listView.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list.clear();
		}
		if (array != null) {
			array.clear();
		}
		// Unbinding ends the callbacks into this activity.
		mOfflineDownloadServiceHelper.unbindService(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}

	public class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached on each row view through setTag, so recycled rows skip the findViewById lookups.
		 */
		public class ViewHolder {
			public TextView cityName;
			public TextView cityStatus;
			public TextView citySize;
			public ProgressBar progress;
			public View pauseBtn;
			public View startBtn;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OfflineInfo info = list.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						OfflineSceneryListActivity.this).inflate(
						R.layout.my_map_item, parent, false);
				holder = new ViewHolder();
				holder.cityName = (TextView) convertView
						.findViewById(R.id.city_name);
				holder.cityStatus = (TextView) convertView
						.findViewById(R.id.city_status);
				holder.citySize = (TextView) convertView
						.findViewById(R.id.city_size);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.progress);
				holder.pauseBtn = convertView.findViewById(R.id.btn_pause);
				holder.startBtn = convertView.findViewById(R.id.btn_start);
				convertView.setTag(holder);
			} else {
				// A recycled row carries the previous row's values and listeners; everything below
				// is set again for the current record.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.progress.setProgress(info.ratio);
			holder.cityName.setText(info.sceneryName);
			holder.cityStatus.setText(BDOLManager.getStatus(
					OfflineSceneryListActivity.this, info.status));
			holder.citySize.setText("("
					+ OSUtil.formatDataSize(info.serversize) + ")");

			// button
			if (info.status == OfflineInfo.FINISHED || info.ratio == 100) {
				holder.startBtn.setVisibility(View.GONE);
				holder.pauseBtn.setVisibility(View.GONE);
			} else if (info.status == OfflineInfo.DOWNLOADING) {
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
			// progress
			if (info.status == OfflineInfo.FINISHED || info.ratio == 100) {
				holder.cityStatus.setText(getString(R.string.status_downloaded));
				holder.progress.setVisibility(View.GONE);
			} else {
				holder.progress.setVisibility(View.VISIBLE);
				holder.cityStatus.setText(BDOLManager.getStatus(
						OfflineSceneryListActivity.this, info.status)
						+ info.ratio + "%");
			}
			// Listeners are set again on every call so they capture this row's info; a recycled
			// view would otherwise act on the sid it showed before.
			holder.startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is not changed here; its new state arrives later through the service
					// callbacks.
					mOfflineDownloadServiceHelper.getBoundService().start(
							info.sid);
				}
			});
			holder.pauseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("pause..");
					mOfflineDownloadServiceHelper.getBoundService().pause(
							info.sid);
				}
			});
			return convertView;
		}
	}

}
