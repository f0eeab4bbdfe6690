/*
 * Shows the user's footprint track on a Baidu map and lets them add, insert, edit,
 * reorder-by-index and line-connect track points. The working point list lives in
 * mTrackPointOverlay; before another screen is opened with the track, the list is copied into
 * track.points, and results from those screens are merged back in onActivityResult. A track is
 * restored from TrackCache per user uid on create. On destroy it is saved back to the cache, or
 * removed if it is empty or was deleted or ended. Location updates arrive through
 * BDLocationListener, move the my-location marker and record the app's last location. Place search
 * turns the typed text into POIs, and the map then animates to the one the user picks.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.BDLocationHelper;
import com.zero.app.scenicmap.bd.TrackPointOverlay;
import com.zero.app.scenicmap.bean.BaiduPoi;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.util.TimeUtils;
import com.zero.app.scenicmap.util.TrackCache;

import java.util.ArrayList;

public class ZuMapActivity extends BaseActivity implements	View.OnClickListener, BDLocationListener {

	private MapView mMapView = null;
	/**
	 * Shared location source; this activity registers itself in onCreate and unregisters in
	 * onDestroy.
	 */
	private BDLocationHelper mBDLocationHelper;
	private MyLocationOverlay mLocationOverlay;
	/**
	 * One reused LocationData instance that onReceiveLocation overwrites field by field before
	 * handing it to the location overlay.
	 */
	private LocationData locData = new LocationData();	
	/**
	 * Holds the authoritative list of track points while the screen is open; track.points is only
	 * synced from it when the track is passed on or cached.
	 */
	private TrackPointOverlay mTrackPointOverlay;
	
	/**
	 * Default value of the "STATE" extra, meaning a new or cached track rather than one passed in
	 * as "DATA".
	 */
	public static final int CREATE = 1;
	
	private static final int REQUEST_EDIT = 6;
	private static final int REQUEST_LIST = 8;
	private static final int REQUEST_SETTING = 7;
	
	private View backBtn;
	private View locBtn;
	private View listBtn;
	private View addBtn;
	private View zuBtn;
	private View lineBtn;
	private View zuSettingBtn;

	private EditText indexTv;
	private EditText inputEt;
	
	/**
	 * True when the add button will start insert mode; false while the index field is showing and
	 * the next tap on zuBtn inserts at the typed position.
	 */
	private boolean isCanAdd = true;
	/**
	 * Whether newly added points are drawn connected; toggled by lineBtn and passed to every
	 * addTrackPoint call.
	 */
	private boolean lined = true;
	
	public Track track;
	private SharedPreferences mConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zuji_map);
		
		// Any STATE other than CREATE expects a serialized Track in the "DATA" extra.
		int state = getIntent().getIntExtra("STATE", CREATE);
		if(state == CREATE) {
			// Resumes the cached, unfinished track for this user if one exists.
			track = TrackCache.getTrack(this, mApp.getToken().user.uid);
			if(track == null) {
				track = new Track();
				// The new track's title is its start time formatted to the minute, and triptime is
				// stored in seconds, not milliseconds.
				track.title = TimeUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
				track.triptime = System.currentTimeMillis() / 1000L;
				track.author = mApp.getToken().user.nickname;
				track.authorHead = mApp.getToken().user.head;
			}
		}
		else {
			track = (Track) getIntent().getSerializableExtra("DATA");
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  
		// initViews reads track.points, so track must be assigned before this call.
		initViews();

		mBDLocationHelper = BDLocationHelper.getInstance(this);
		mBDLocationHelper.registerLocationListener(this);
		
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		// The guide screen is shown on every open until it stores "zuji_guide" as true.
		if(!mConfig.getBoolean("zuji_guide", false)) {
			Intent i = new Intent(this, ZujiGuideActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		final int index = intent.getIntExtra("INDEX", -1);
		if(index != -1) {
			// The pan is posted with a 600 ms delay instead of being run straight away.
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	GeoPoint gp = mTrackPointOverlay.getItem(index).getPoint();
	        		mMapView.getController().animateTo(gp);
	            }
	        }, 600);
		}
	}

	private MKSearch mSearch = null;	
	/**
	 * Set once the POI callback falls back to a suggestion search, so that fallback runs at most
	 * once.
	 */
	private boolean searchAgain = false;
	
	/**
	 * Binds views, sets up the search callbacks, positions the map and installs the location and
	 * track overlays; it must run after track is set.
	 */
	private void initViews() {
		inputEt = (EditText) findViewById(R.id.input);

		mSearch = new MKSearch();
		mSearch.init(mApp.getBMapManager(), new MKSearchListener(){

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type,
					int error) {

				// Any error, a null result or a type other than 11 ends the search with a toast.
				if (error != 0 || res == null || type != 11) {
					Toast.makeText(ZuMapActivity.this, R.string.no_search_result, Toast.LENGTH_LONG).show();
					return;
				}
				if (res.getCurrentNumPois() > 0) {
					if(mMapView != null) {
						ArrayList<MKPoiInfo> mkPois = res.getAllPoi();
						if(mkPois != null && mkPois.size() > 0) {
							ArrayList<BaiduPoi> pois = new ArrayList<BaiduPoi>();
							for(MKPoiInfo info : mkPois) {
								BaiduPoi p = new BaiduPoi();
								p.address = info.address;
								p.name = info.name;
								// Baidu points hold coordinates as integers scaled by one million,
								// so 39915000 becomes 39.915 degrees.
								p.lat = info.pt.getLatitudeE6()/1E6;
								p.lng = info.pt.getLongitudeE6()/1E6;
								pois.add(p);
							}
							
							Intent intent = new Intent(ZuMapActivity.this, BaiduPoiActivity.class);
							intent.putExtra("DATA", pois);
							// Request code 23 is matched in onActivityResult, where the chosen POI
							// is centered on the map.
							startActivityForResult(intent, 23);
						}
					}
					else if(!searchAgain) {
						searchAgain = true;
						mSearch.suggestionSearch(inputEt.getText().toString().trim(), "");
					}
					else {
						MyToast.show(ZuMapActivity.this, "没有找到相关信息", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
				// A null result or suggestion list ends the search with a toast.
				if (res == null || res.getAllSuggestions() == null) {
					Toast.makeText(ZuMapActivity.this, R.string.no_search_result, Toast.LENGTH_LONG).show();
					return;
				}
				
				if(res.getAllSuggestions().size() > 0) {
					// Only the first suggestion is used: its city and keyword start a new POI
					// search, whose result comes back through onGetPoiResult.
					MKSuggestionInfo keyInfo = res.getSuggestion(0);
					mSearch.poiSearchInCity(keyInfo.city, keyInfo.key);
				}
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}
		});

		inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The search runs in the app's current city with the trimmed input; returning
					// false leaves the editor's default action handling in place.
					mSearch.poiSearchInCity(mApp.getCurrentCity(), inputEt.getText().toString().trim());
				}
				return false;
			}
		});

		indexTv = (EditText) findViewById(R.id.indexTv);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		locBtn = findViewById(R.id.locate);
		locBtn.setOnClickListener(this);
		listBtn = findViewById(R.id.zu_list);
		listBtn.setOnClickListener(this);
		addBtn = findViewById(R.id.zu_add);
		addBtn.setOnClickListener(this);
		zuBtn = findViewById(R.id.zu);
		zuBtn.setOnClickListener(this);
		lineBtn = findViewById(R.id.zu_line);
		lineBtn.setOnClickListener(this);
		zuSettingBtn = findViewById(R.id.zu_setting);
		zuSettingBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
				
		// The map opens at zoom 18 on the last known location, or on the Constants default
		// coordinates when none exists yet.
		MKMapStatus status = new MKMapStatus();
		status.zoom = 18;
		if(mApp.getLastLocation() != null)
			status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude());
		else
			status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(Constants.GL_LAT, Constants.GL_LNG);
		mMapView.getController().setMapStatusWithAnimation(status);
		
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.disableCompass();
	    mLocationOverlay.setMarker(getResources().getDrawable(R.drawable.location));
	    mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		mMapView.getOverlays().add(mLocationOverlay);


		mTrackPointOverlay = new TrackPointOverlay(this, mMapView) {
			@Override
			public boolean onTap(int idx) {
				TrackPoint p = mTrackPointOverlay.getPoints().get(idx);
				Intent intent = new Intent(ZuMapActivity.this, TrackPointActivity.class);
				intent.putExtra("INDEX", idx);
				intent.putExtra("DATA", p);
				startActivityForResult(intent, REQUEST_EDIT);
				
				return super.onTap(idx);
			}
			
		};
		// Draws the loaded track's points with lines on, matching the initial value of lined.
		mTrackPointOverlay.addTrackPoints(track.points, true);
		mMapView.getOverlays().add(mTrackPointOverlay);
		
		mMapView.getController().setOverlookingGesturesEnabled(false);
		mMapView.getController().setCompassMargin(OSUtil.dip2px(this, 30), OSUtil.dip2px(this, 130));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_EDIT) {
			if(resultCode == RESULT_OK) {
				// The edit screen returns the index it was given; -1 means no index, and nothing
				// is changed.
				int index = data.getIntExtra("INDEX", -1);
				if(index != -1) {
					TrackPoint changed = (TrackPoint) data.getSerializableExtra("DATA");
					// A null DATA result means the point was deleted, so it is removed from the
					// overlay list and both the overlay and the map are redrawn.
					if(changed == null) {
						mTrackPointOverlay.getPoints().remove(index);
						mTrackPointOverlay.refresh();
						mMapView.refresh();
					}
					else {
						// Edits are copied into the existing TrackPoint object rather than
						// replacing it, so the overlay keeps the same instance at that index.
						TrackPoint source = mTrackPointOverlay.getPoints().get(index);
						source.lng = changed.lng;
						source.lat = changed.lat;
						source.timestamp = changed.timestamp;
						
						source.content = changed.content;
						source.image = changed.image;
						source.voice = changed.voice;
						source.voiceDuration = changed.voiceDuration;
						source.recommend = changed.recommend;
						
						// The first image saved on any point becomes the track cover if the track
						// has none yet.
						if(TextUtils.isEmpty(track.cover)) {
							track.cover = changed.image;
						}
					}
				}
			}
		}
		else if(requestCode == REQUEST_LIST || requestCode == REQUEST_SETTING) {
			// Delete and end both drop the cached track. cacheIt is set to false so onDestroy
			// removes the cache instead of saving it again.
			if(resultCode == TrackDialogActivity.RESULT_DEL_TRACK) {
				TrackCache.removeTrack(this, mApp.getToken().user.uid);
				cacheIt = false;
				finish();
			}
			else if(resultCode == TrackDialogActivity.RESULT_END_TRACK) {
				TrackCache.removeTrack(this, mApp.getToken().user.uid);
				cacheIt = false;
				finish();
			}
			else if(resultCode == TrackActivity.RESULT_UPDATE) {
				// An update replaces the whole track and redraws its points, keeping the overlay's
				// current line mode.
				track = (Track) data.getSerializableExtra("DATA");
				mTrackPointOverlay.clear();
				// The current line mode is read from the overlay before the new points are added.
				boolean isline = mTrackPointOverlay.isLined();
				mTrackPointOverlay.addTrackPoints(track.points, isline);
			}
		}
		else if(requestCode == 23) {
			if(resultCode == RESULT_OK) {
				final BaiduPoi poi = (BaiduPoi) data.getSerializableExtra("DATA");
				// Centers the map on the picked POI at zoom 18 after a 600 ms delay.
				new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                mMapView.getController().setZoom(18);
		                mMapView.getController().animateTo(LatLonUtil.fromLatLngToGeoPoint(poi.lat, poi.lng));
		            }
		        }, 600);
			}
		}
	}

	/**
	 * 是否自动缓存足迹
	 */
	private boolean cacheIt = true;
	@Override
	protected void onDestroy() {
		// The map view is destroyed before the base class's onDestroy runs.
		mMapView.destroy();
		super.onDestroy();

		mBDLocationHelper.unRegisterLocationListener(this);
		
		if(mSearch != null) {
        	mSearch.destory();
        }
		
		// Saves the overlay's current points only when caching is still allowed and there is at
		// least one point; otherwise any cached track for this user is cleared.
		if(cacheIt && mTrackPointOverlay.getPoints().size() > 0) {
			track.points = mTrackPointOverlay.getPoints();
			TrackCache.saveTrack(this, track, mApp.getToken().user.uid);
		}
		else {
			TrackCache.removeTrack(this, mApp.getToken().user.uid);
		}
	}

	@Override
	protected void onPause() {
		// MapView pause and resume are forwarded to keep it in step with the activity lifecycle.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map's own state is stored in the same bundle after the activity's state.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
		else if(v == locBtn) {
			if(mApp.getLastLocation() == null) {
				MyToast.show(getApplicationContext(), getString(R.string.locating), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
			else {				
				// Recenters on the last fix at zoom 17; with no fix yet, only a "locating" toast
				// is shown.
				mMapView.getController().setZoom(17);
				mMapView.getController().animateTo(LatLonUtil.fromLatLngToGeoPoint(mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude()));
				mMapView.refresh();
			}
		}
		else if(v == listBtn) {
			Intent intent = new Intent(this, TrackActivity.class);
			// The track's list is replaced with the overlay's current points so the list screen
			// sees every edit made here.
			track.points.clear();
			track.points.addAll(mTrackPointOverlay.getPoints());
			intent.putExtra("DATA", track);
			intent.putExtra("STATE", TrackActivity.STATE_PREVIEW);
			startActivityForResult(intent, REQUEST_LIST);
		}
		else if(v == addBtn) {
			// Enters insert mode: the index field is prefilled with the next position, e.g. "4"
			// when three points exist, and focused with the cursor at the end.
			if(isCanAdd) {
				addBtn.setBackgroundResource(R.drawable.zu_add2);
				indexTv.setText(String.valueOf(mTrackPointOverlay.getPoints().size()+1));
				indexTv.setVisibility(View.VISIBLE);
				indexTv.setSelection(indexTv.getText().length()); 
				indexTv.requestFocus();
				isCanAdd = false;
			}
		}
		else if(v == zuBtn) {
			// Insert mode: a new point at the map center goes in at the typed position.
			if(!isCanAdd) {
				String indexStr = indexTv.getText().toString();
				try {
					// A non-numeric entry throws here, before isCanAdd is reset, so insert mode
					// stays open and a toast asks for the index again.
					int index = Integer.parseInt(indexStr);
					isCanAdd = true;
					indexTv.setVisibility(View.GONE);
					addBtn.setBackgroundResource(R.drawable.zu_add);
					
					TrackPoint point = new TrackPoint();
					point.uid = mApp.getToken().user.uid;
					point.lat = mMapView.getMapCenter().getLatitudeE6() / 1E6;
					point.lng = mMapView.getMapCenter().getLongitudeE6() / 1E6;
					point.timestamp = System.currentTimeMillis()/1000L;
					mTrackPointOverlay.addTrackPoint(point, index, lined);
					
					mMapView.refresh();
					
					Intent intent = new Intent(this, TrackPointActivity.class);
					// The typed number counts from 1, so the edit screen gets index-1: typing 2
					// sends index 1.
					intent.putExtra("INDEX", index-1);
					intent.putExtra("DATA", point);
					startActivityForResult(intent, REQUEST_EDIT);		
				} catch (Exception e) {
					e.printStackTrace();
					MyToast.show(getApplicationContext(), "请输入当前足迹的序号", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
				
			}
			else {
				// Normal mode appends a point at the last location fix and opens its editor at the
				// new last index, size-1.
				if(mApp.getLastLocation() != null) {
					TrackPoint point = new TrackPoint();
					point.uid = mApp.getToken().user.uid;
					point.lat = mApp.getLastLocation().getLatitude();
					point.lng = mApp.getLastLocation().getLongitude();
					point.timestamp = System.currentTimeMillis()/1000L;
					mTrackPointOverlay.addTrackPoint(point, lined);
					
					mMapView.refresh();
					
					Intent intent = new Intent(this, TrackPointActivity.class);
					intent.putExtra("INDEX", mTrackPointOverlay.getPoints().size()-1);
					intent.putExtra("DATA", point);
					startActivityForResult(intent, REQUEST_EDIT);
				}
				else {
					MyToast.show(getApplicationContext(), getString(R.string.locating), Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
		}
		else if(v == lineBtn) {
			if(lined) {
				// Flips lined and redraws the overlay with the new mode; the button image swaps to
				// offer the opposite action.
				mTrackPointOverlay.line(lined = false);
				lineBtn.setBackgroundResource(R.drawable.zu_line);
			}
			else {
				mTrackPointOverlay.line(lined = true);
				lineBtn.setBackgroundResource(R.drawable.zu_noline);
			}
			mMapView.refresh();
		}
		else if(v == zuSettingBtn) {
			Intent intent = new Intent(this, TrackDialogActivity.class);
			// Same sync as the list button so the settings dialog works on the current points.
			track.points.clear();
			track.points.addAll(mTrackPointOverlay.getPoints());
			intent.putExtra("DATA", track);
			startActivityForResult(intent, REQUEST_SETTING);
		}
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Fixes that are null or fail LatLonUtil's validity check are dropped without updating
		// anything.
		if(bdLocation == null || !LatLonUtil.isLocationValid(bdLocation.getLatitude(), bdLocation.getLongitude())){
			return;					
		}
		
		if(mMapView == null)
			return;
		
		locData.speed = bdLocation.getSpeed();
		locData.latitude = bdLocation.getLatitude();
		locData.longitude = bdLocation.getLongitude();
		locData.direction = bdLocation.getDirection();
		locData.accuracy = bdLocation.getRadius();
		
		mLocationOverlay.setData(locData);
		// Stores the fix app-wide; the locate and add buttons read it back through
		// getLastLocation.
		mApp.setLastLocation(bdLocation);
		mMapView.refresh();
	}

}
