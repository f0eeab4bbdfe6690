/*
 * Shows a paged list of scenic spots for the selected city and opens a viewer when a row is
 * tapped. Nothing is requested until the bound ServiceAdapter calls serviceReady, which attaches
 * the adapter and asks for the first page. Scrolling to the end makes the LoadMoreListViewWrapper
 * call onLoadMore for the next page, and callback appends each reply to mSceneryList. The shared
 * page counter advances on every request and steps back on a failed reply. Picking a new city
 * through onActivityResult clears the list and starts again from page 0.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.utils.DistanceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tool.hz2py.Hz2py;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.CityScenery;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.AView;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class HotSceneryActivity extends BaseActivity implements View.OnClickListener,
		ServiceAdapter.ServiceAdapterCallback,AdapterView.OnItemClickListener {
	/**
	 * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
	 */
	private static final int PAGE_SIZE = 10;
	private ListView mListView;
	private SceneryListAdapter mListAdapter;
	/**
	 * Backing list for the adapter; it only grows by whole pages until a city change clears it.
	 */
	private List<Scenery> mSceneryList = new ArrayList<Scenery>();
	private ServiceAdapter mServiceAdapter;
	private View backBtn;
	private TextView cityTv;
	/**
	 * Text shown in cityTv, which may be the converted form; requests always use
	 * mApp.getSelectCity() instead.
	 */
	private String city;
	private DisplayImageOptions options;

	/**
	 * Id of the latest list request; callback ignores replies whose message id differs.
	 */
	private int getCitySceneyTaskID;
	/**
	 * Index of the next page to request; the post-increment in querySceneryList moves it forward.
	 */
	private int page = 0;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private View footerView;
	Hz2py mHz2py = new Hz2py();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_scenery);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		cityTv = (TextView) findViewById(R.id.city);
		cityTv.setOnClickListener(this);
		city = mApp.getSelectCity();
		// Outside the "zh" language the shown city name goes through mHz2py first; the selected
		// city kept in mApp is left as it is.
		if(!mApp.getLang().equals("zh")){
			city = mHz2py.convertHz2Py(city);
		}
		cityTv.setText(city);
		mListView = (ListView) findViewById(R.id.list);
		mListAdapter = new SceneryListAdapter();
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.item_loading_footer, null,
				false);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(new LoadMoreListViewWrapper.LoadMoreListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onLoadMore() {
				mListView.addFooterView(footerView);
				querySceneryList(mApp.getSelectCity());
				
			}
			
			@Override
			public void onScrollDistanceChanged(int totalDistance, int scrollDistance) {
				
			}
		});
		// The wrapper watches mListView's scrolling to decide when onLoadMore fires.
		mLoadMoreListViewWrapper.setDelegateView(mListView);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.list_selector);

		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

		// The service is bound here but used only from serviceReady, so no request can start
		// before binding completes.
		mServiceAdapter = new ServiceAdapter(this, this);

		mServiceAdapter.doBindService();
	}
	
	/**
	 * The city parameter shadows the field and takes the raw selected city, not the converted
	 * display text. Page is posted then incremented, so the first call sends 0 and leaves page at
	 * 1. With no last known location both coordinates are sent as 0.
	 */
	private void querySceneryList(String city){
		getCitySceneyTaskID = mServiceAdapter.citysc(city, 0, Constants.MAP_BAIDU,
				mApp.getLang(), page++, PAGE_SIZE, true, mApp.getLastLocation()!=null?mApp.getLastLocation().getLatitude():0, mApp.getLastLocation()!=null?mApp.getLastLocation().getLongitude():0, mApp.getCurrentCity());
	
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == cityTv) {
			Intent intent = new Intent(this, ChooseCityActivity.class);
			// Request code 999 is matched again in onActivityResult to recognise the city picker's
			// reply.
			startActivityForResult(intent, 999);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 999 && resultCode == RESULT_OK) {
			// The picker returns the city under the "CITY" extra; it is saved in mApp before
			// conversion, so later queries use the raw name.
			city = data.getStringExtra("CITY");
			mApp.setSelectCity(city);
			if(!"zh".equals(mApp.getLang())){
				city = mHz2py.convertHz2Py(city);
				
			}
			cityTv.setText(city);
			// Resetting page, clearing the list and removing a footer that may still be shown puts
			// paging back in its starting state. Load-more is re-enabled because the previous city
			// may have reached its last page.
			page = 0 ;
			mSceneryList.clear();
			mListView.removeFooterView(footerView);
			mListAdapter.notifyDataSetChanged();
			mLoadMoreListViewWrapper.ignoreLoadMore(false);
			querySceneryList(mApp.getSelectCity());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
	}

	@Override
	public void serviceReady() {
		// The footer is added before setAdapter, an order older Android versions require for
		// footer views.
		mListView.addFooterView(footerView);
		mListView.setAdapter(mListAdapter);
		querySceneryList(mApp.getSelectCity());
	}

	@Override
	public void callback(int messageId, Result result) {

		// Only list replies (apiCode 1002) from the latest request are handled; anything else is
		// ignored.
		if (result.apiCode == 1002
				&& getCitySceneyTaskID == messageId) {
			if (result.statusCode == 1) {
				mLoadMoreListViewWrapper.completeLoadMore();
				mListView.removeFooterView(footerView);
				@SuppressWarnings("unchecked")
				ArrayList<Scenery> list = ((CityScenery) result.mResult).list;
				if (list != null) {
					System.out.println("current page:"+page);
					mSceneryList.addAll(list);
					mListAdapter.notifyDataSetChanged();
					// For example, a reply of 7 rows when PAGE_SIZE is 10 turns off further
					// load-more and shows the "finished" toast. A full page of 10 leaves it on, so
					// the next request may come back empty and end paging then.
					if(list.size()<PAGE_SIZE){
						mLoadMoreListViewWrapper.ignoreLoadMore(true);
						MyToast.show(this, getString(R.string.load_finish), Toast.LENGTH_SHORT, Gravity.BOTTOM);
						
					}
				}

			} else {
				// Undoes the increment from querySceneryList so the next load-more asks for the
				// same page again.
				page--;
				mLoadMoreListViewWrapper.completeLoadMore();
				mListView.removeFooterView(footerView);
				// Shows the server's error message when it has one, and the generic request_failed
				// text otherwise.
				MyToast.show(this, TextUtils.isEmpty(result.errorMessage)?getString(R.string.request_failed):result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position indexes mSceneryList directly, since the list has no header views. The
		// loading footer comes after its last row and opens nothing.
		if (position >= mSceneryList.size()) {
			return;
		}
		Scenery scenery = mSceneryList.get(position);
		
		Intent intent = new Intent();
		if("zh".equals(mApp.getLang())){
			intent.setClass(this, IflytekViewSceneryActivity.class);
		}else{
			intent.setClass(this, GoogleViewSceneryActivity.class);
		}
		ArrayList<SPoint> list = new ArrayList<SPoint>();
		list.add(scenery);
		intent.putExtra("LIST", list);
		startActivity(intent);

	}

	/**
	 * Binds each Scenery in mSceneryList to a recycled recommend_scenery_item row through a
	 * ViewHolder kept in the row's tag.
	 */
	class SceneryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSceneryList == null ? 0 : mSceneryList.size();
		}

		@Override
		public SPoint getItem(int arg0) {
			return mSceneryList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(HotSceneryActivity.this)
						.inflate(R.layout.recommend_scenery_item, parent, false);
				holder.scenicIv = (ImageView) convertView
						.findViewById(R.id.scenicIv);
				holder.levelA = (AView) convertView.findViewById(R.id.level_a);
				holder.ad = (ImageView) convertView.findViewById(R.id.ad);
				holder.hotelIcon = (ImageView) convertView
						.findViewById(R.id.hotelIcon);
				holder.ticketIcon = (ImageView) convertView
						.findViewById(R.id.ticketIcon);
				holder.noCountText = (TextView) convertView
						.findViewById(R.id.noCount);
				holder.countText = (TextView) convertView
						.findViewById(R.id.count);
				holder.loading = convertView.findViewById(R.id.loading);

				holder.loadingText = (TextView) convertView
						.findViewById(R.id.loadingText);
				holder.nameCnTv = (TextView) convertView
						.findViewById(R.id.nameCnTv);
				holder.distanceTv = (TextView) convertView
						.findViewById(R.id.distance);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows carry the previous row's overlay state, so the loading text and
			// overlay are reset on every bind.
			holder.loadingText.setText(getString(R.string.image_loading));
			holder.loading.setVisibility(View.VISIBLE);
			Scenery spoint = mSceneryList.get(position);
			// Only the first image's thumbnail is shown; the listener updates the overlay through
			// the holder captured at bind time.
			if (spoint.getImgs().size() > 0) {
				final ViewHolder capturedHolder = holder;
				ImageLoader.getInstance().displayImage(
						spoint.getImgs().get(0).getThumb(), holder.scenicIv,
						options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								String message = null;
								// The failure type is turned into a message that is only printed;
								// the row itself just shows loading_fail.
								switch (failReason.getType()) {
								case IO_ERROR:
									message = "Input/Output error";
									break;
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error";
									break;
								case UNKNOWN:
									message = "Unknown error";
									break;
								}
								System.out.println("loading image fail:"
										+ message);
								capturedHolder.loadingText
										.setText(getString(R.string.loading_fail));
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Only a successful load hides the overlay; after a failure it
								// stays visible with the failure text.
								capturedHolder.loading.setVisibility(View.GONE);
							}
						});
			} else {
				// With no images the overlay stays visible and shows the no_data text in place of
				// a picture.
				ImageLoader.getInstance().displayImage(null, holder.scenicIv, options);
				holder.loadingText.setText(getString(R.string.no_data));
			}
			holder.levelA.setANum(spoint.levelA);
			holder.nameCnTv.setText(spoint.getName());
			if (spoint.hotels > 0) {
				holder.hotelIcon.setVisibility(View.VISIBLE);
			} else {
				holder.hotelIcon.setVisibility(View.GONE);
			}
			if (spoint.tickets > 0) {
				holder.ticketIcon.setVisibility(View.VISIBLE);
			} else {
				holder.ticketIcon.setVisibility(View.GONE);
			}
			// The sold count appears only when the spot has hotels or tickets. A count above 0
			// shows count_style_1; 0 shows the noCount view instead.
			if(spoint.hotels > 0 || spoint.tickets > 0){
				if (spoint.sold > 0) {
					holder.countText.setVisibility(View.VISIBLE);
					holder.noCountText.setVisibility(View.GONE);
					holder.countText.setText(getString(R.string.count_style_1, spoint.sold));
				} else {
					holder.countText.setVisibility(View.GONE);
					holder.noCountText.setVisibility(View.VISIBLE);
				}
			}else{
				holder.countText.setVisibility(View.GONE);
				holder.noCountText.setVisibility(View.GONE);
			}
			
			// Distance is measured between the spot's coordinates, converted by
			// LatLonUtil.fromWgs84ToBaidu, and the last location. It is updated only when a
			// location is known.
			BDLocation loc = mApp.getLastLocation();
			if (loc != null) {
				double dis = DistanceUtil.getDistance(
						LatLonUtil.fromWgs84ToBaidu(spoint.getLat(),
								spoint.getLng()),
						LatLonUtil.fromLatLngToGeoPoint(loc.getLatitude(),
								loc.getLongitude()));
				// Values from 0 up to 1000 exclusive print in metres with no decimals, so 850
				// becomes "850米". Everything else prints in kilometres with one decimal, so 2345
				// becomes "2.3公里", and exactly 0 shows "0.0公里".
				if (dis > 0 && dis < 1000) {
					holder.distanceTv.setText(String.format("%1$.0f米", dis));
				} else {
					holder.distanceTv
							.setText(String.format("%1$.1f公里", dis / 1000));
				}

			}
			// A name containing the ad string gets the ad badge and hides distance, count, ticket,
			// hotel and level views. Other rows show the distance again and hide the badge.
			if (spoint.getName().contains(getString(R.string.ad))) {
				holder.ad.setVisibility(View.VISIBLE);
				holder.distanceTv.setVisibility(View.GONE);
				holder.countText.setVisibility(View.GONE);
				holder.noCountText.setVisibility(View.GONE);
				holder.ticketIcon.setVisibility(View.GONE);
				holder.hotelIcon.setVisibility(View.GONE);
				holder.levelA.setVisibility(View.GONE);
			}else{
				holder.ad.setVisibility(View.GONE);
				holder.distanceTv.setVisibility(View.VISIBLE);
				holder.levelA.setVisibility(View.VISIBLE);
			}
			holder.levelA.setVisibility(View.GONE);
			return convertView;
		}

		public class ViewHolder {
			public ImageView scenicIv, ad, hotelIcon, ticketIcon;
			public TextView noCountText, countText, nameCnTv, distanceTv,
					loadingText;
			public View loading;
			public AView levelA;
		}
	}
}
