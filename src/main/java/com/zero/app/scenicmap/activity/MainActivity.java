/*
 * Runs the main map screen, which shows the user's position, scenery and facility markers, search
 * results and recommended routes on a Baidu map, and opens narration screens when the user comes
 * near a spot or taps one. onCreate applies the saved language, inflates the views, wires the
 * listeners, starts the map and location SDKs and binds the service adapter; later work arrives
 * through callbacks. Location fixes drive three things: the first fix centers the map and starts a
 * reverse geocode that picks the city, every fix moves the position marker, and each move beyond a
 * small distance checks for spots within their radius. Server answers come back through callback,
 * keyed by apiCode, and swap which overlays are on the map: the city sceneries overlay for the
 * overview, and the facilities overlay once a single scenery is loaded. Typed searches go to the
 * server first and fall back to a Baidu POI search in the current city, then to a one-time
 * suggestion search.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;
import com.zero.app.scenicmap.ActivityStateManager;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.PoiFilterDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.FacilitiesOverlay;
import com.zero.app.scenicmap.bd.FacilityOverlayItem;
import com.zero.app.scenicmap.bd.MKPoiInfoOverlay;
import com.zero.app.scenicmap.bd.SceneriesOverlay;
import com.zero.app.scenicmap.bd.SceneryOverlayItem;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.Route;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.SceneryDetail;
import com.zero.app.scenicmap.service.DataLoadService;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.tts.IflytekIatUtil;
import com.zero.app.scenicmap.util.JsonParser;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.cloudmaps.CloudAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, overlay taps, editor actions, service answers, city scenery
 * changes and language picks, so each of those callbacks below runs on this activity's state.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		FacilitiesOverlay.OnMarkerClickedListener, ServiceAdapter.ServiceAdapterCallback,
		TextView.OnEditorActionListener, MKPoiInfoOverlay.OnPoiTapListener,
		CloudMapsApp.OnScenicSpotListChangedListener, LangFragment.OnLanguageSelectListener,
		SceneriesOverlay.OnSceneryClickedListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_NEARBY_SCENEY = 1;
	private static final int REQUEST_CODE_SEARCH = 3;
	private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
	private static final String TITLE_CANCEL = "title_cancel";
	private static final String TITLE_DONE = "title_done";
	private static final String TAG = "MainActivity";
	/**
	 * Delay in milliseconds between notice checks, so 80000 means one check every 80 seconds.
	 */
	private static final int NOTICE_CHECK_INTERVAL = 80000;
	private MapView mMapView = null;
	private MKSearch mSearch = null;
	private MyLocationOverlay mLocationOverlay;
	private boolean isSatellite = false;
	private boolean isFollow = false;
	private LocationClient mLocClient;
	private LocationData locData = new LocationData();
	private MyLocationListenner mLocationListener = new MyLocationListenner();
	private BDLocation mLastLocation;
	private ImageView langBtn, locBtn, mapTypeBtn;
	private LangFragment langLl;
	private ImageButton refreshBtn, sosBtn;
	private View zoomControler;
	private TextView trafficHintTv, mapHintTv, refreshHintTv;
	private ImageButton voiceBtn;
	private ArrayList<SPoint> mQueue;
	private MKPoiInfoOverlay mPoiOverlay;
	private RouteOverlay mRouteOverlay;
	private ImageButton zoomInBtn, zoomOutBtn;
	private FacilitiesOverlay mFacilitiesOverlay;
	private View itemNearbyScenic, itemFilter, itemSetting, itemMe, itemRoute;
	private SceneriesOverlay mSceneriesOverlay;
	private ImageButton clearBtn;
	private EditText inputEt;
	private ImageButton searchBtn;
	/**
	 * Set once the map POI search has fallen back to a suggestion search, so an empty result
	 * triggers the suggestion search only once; each server-side fallback in callback resets it to
	 * false.
	 */
	private boolean searchAgain = false;

	private LoadingDialog mLoadingDialog;
	private ServiceAdapter mServiceAdapter;

	private Handler mHandler;
	String device_token;

	/**
	 * Another screen can reopen this activity with a Scenery extra; the map then loads that
	 * scenery by id exactly as when one is picked from the nearby list.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Scenery scenery = (Scenery) intent.getSerializableExtra("SCENERY");
			if (scenery != null) {
				getQuery(scenery.getId());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device_token = UmengRegistrar.getRegistrationId(this);
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The language defaults to "zh" when none has been saved; it is applied to the
			// resources before setContentView so that the layout is inflated with that language's
			// strings.
			String lang = settings.getString(getString(R.string.pref_locale),
					"zh");
			mApp.setLang(lang);
			Configuration config = getBaseContext().getResources()
					.getConfiguration();

			// Only changes the configuration when a language is set and differs from the current
			// one, which avoids a needless resource update on every start.
			if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
				locale = new Locale(lang);
				Locale.setDefault(locale);
				config.locale = locale;
				getBaseContext()
						.getResources()
						.updateConfiguration(
								config,
								getBaseContext().getResources()
										.getDisplayMetrics());
			}
			setContentView(R.layout.activity_main);
	
			 PushAgent mPushAgent = PushAgent.getInstance(this);
		     mPushAgent.enable();

			// Lets the window shrink for the keyboard instead of covering the search bar, and
			// keeps the keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// The order matters: registerListener and initBDsdk use the views found by initView,
			// and initOther positions controls relative to them. Any exception here closes the
			// screen instead of leaving it half built.
			initView();

			registerListener();

			initBDsdk();

			initOther();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void initOther() {
		mHandler = new Handler();
		categoryDialog = new PoiFilterDialog(this);
		// Turns the dialog's checked boxes into category numbers by adding 2 to each index; for
		// example, boxes 0 and 2 checked give the filter [2, 4], which the facilities overlay then
		// applies.
		categoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < categoryDialog.getCheckedItems().length; i++) {
					if (categoryDialog.getCheckedItems()[i]) {
						list.add(i + 2);
					}
				}
				mFacilitiesOverlay.setFilter(list);
				mFacilitiesOverlay.filter();
			}
		});
		mQueue = new ArrayList<SPoint>();

		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

		// Deferred by one second because view positions such as getBottom and getLeft are only
		// known after layout, and they read 0 before it; the compass is placed below the search
		// bar and the scale control above the zoom buttons.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMapView.getController().setCompassMargin(
						OSUtil.dip2px(getApplicationContext(), 38),
						findViewById(R.id.searchbar_layout).getBottom()
								+ OSUtil.dip2px(getApplicationContext(), 30));
				mMapView.setScaleControlPosition(zoomControler.getLeft(),
						zoomControler.getTop()
								- OSUtil.dip2px(getApplicationContext(), 38));
				UmengUpdateAgent.setUpdateCheckConfig(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(getApplicationContext());
			}
		}, 1000);
	}

	private void initBDsdk() {
		mApp.getBDOLManager().init(mMapView);
		isSatellite = false;

		// Asks for a high-accuracy fix every 10000 ms in Baidu "bd09ll" coordinates, with
		// direction and address, so fixes can go straight to fromLatLngToGeoPoint without a WGS84
		// conversion.
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(mLocationListener);

		mLocClient.setForBaiduMap(true);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(10000);
		option.setNeedDeviceDirect(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();

		mMapView.getController().enableClick(true);
		// Opens the map at zoom 16 on the fixed coordinates in Constants until the first location
		// fix recenters it.
		MKMapStatus status = new MKMapStatus();
		status.zoom = 16;
		status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(Constants.GL_LAT, Constants.GL_LNG);
		mMapView.getController().setMapStatusWithAnimation(status);

		mMapView.showScaleControl(true);

		mMapView.setBuiltInZoomControls(false);

		// Four overlays are added in order: search results, the user's position, the facilities of
		// a loaded scenery, and the city sceneries; later code removes and re-adds the facilities
		// and sceneries overlays to switch between the scenery view and the city view.
		mPoiOverlay = new MKPoiInfoOverlay(this, mMapView);
		mPoiOverlay.setOnPoiTapListener(this);
		mMapView.getOverlays().add(mPoiOverlay);

		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.enableCompass();
		mLocationOverlay.setMarker(getResources().getDrawable(
				R.drawable.location));
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);

		mFacilitiesOverlay = new FacilitiesOverlay(this, mMapView, null);
		mFacilitiesOverlay.setOnFacilityClickedListener(this);
		mMapView.getOverlays().add(mFacilitiesOverlay);

		mSceneriesOverlay = new SceneriesOverlay(this, mMapView);
		mSceneriesOverlay.setOnSceneryClickedListener(this);
		mMapView.getOverlays().add(mSceneriesOverlay);

		// Place names on search result markers are shown only at the map's maximum zoom and hidden
		// at any lower zoom.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MKMapStatus mapStatus) {
				if (mapStatus.zoom >= mMapView.getMaxZoomLevel()) {
					mPoiOverlay.showText(true);
				} else {
					mPoiOverlay.showText(false);
				}
			}
		});

		mSearch = new MKSearch();
		mSearch.init(mApp.getBMapManager(), mMKSearchListener);

		// getSdcardDir may return null when external storage is not mounted; an authentication
		// status other than 0 is shown to the user as a long toast with the SDK's message.
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
				mNaviEngineInitListener, new LBSAuthManagerListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						if (0 != status) {
							String str = "导航初始化校验失败, " + msg;
							Toast.makeText(MainActivity.this, str,
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Returns the external storage root only when its state is mounted, otherwise null.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	private void initView() {
		// The language picker fragment starts hidden; langBtn toggles it later.
		langLl = (LangFragment)getSupportFragmentManager().findFragmentById(R.id.lang_layout);
		getSupportFragmentManager().beginTransaction().hide(langLl).commit();
		mMapView = (MapView) findViewById(R.id.bmapView);
		locBtn = (ImageView) findViewById(R.id.locBtn);
		langBtn = (ImageView) findViewById(R.id.lang_btn);
		mapTypeBtn = (ImageView) findViewById(R.id.maptype_btn);

		zoomInBtn = (ImageButton) findViewById(R.id.zoomInBtn);
		zoomOutBtn = (ImageButton) findViewById(R.id.zoomOutBtn);

		itemNearbyScenic = findViewById(R.id.item_nearby_scenic);
		refreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
		sosBtn = (ImageButton) findViewById(R.id.sos_btn);

		clearBtn = (ImageButton) findViewById(R.id.searchbox_clean);
		voiceBtn = (ImageButton) findViewById(R.id.searchbox_voice);
		// Voice search is offered only for "zh" and "en"; any other language hides the button.
		if(!"zh".equals(mApp.getLang()) && !"en".equals(mApp.getLang())){//只支持中文和英文语音搜索
			voiceBtn.setVisibility(View.GONE);
		}
		searchBtn = (ImageButton) findViewById(R.id.searchbox_submit);
		inputEt = (EditText) findViewById(R.id.searchbox_input);

		itemFilter = findViewById(R.id.item_filter);
		itemSetting = findViewById(R.id.item_setting);
		itemMe = findViewById(R.id.item_me);
		itemRoute = findViewById(R.id.item_route);

		zoomControler = findViewById(R.id.zoomControler);

		trafficHintTv = (TextView) findViewById(R.id.traffic_hint);
		mapHintTv = (TextView) findViewById(R.id.map_hint);
		refreshHintTv = (TextView) findViewById(R.id.refresh_hint);
	}

	private void registerListener() {
		mApp.registerOnScenicSpotListChangedListener(this);
		locBtn.setOnClickListener(this);
		langBtn.setOnClickListener(this);
		mapTypeBtn.setOnClickListener(this);
		zoomInBtn.setOnClickListener(this);
		zoomOutBtn.setOnClickListener(this);

		refreshBtn.setOnClickListener(this);
		itemNearbyScenic.setOnClickListener(this);
		itemMe.setOnClickListener(this);
		itemSetting.setOnClickListener(this);
		sosBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		inputEt.setOnEditorActionListener(this);

		searchBtn.setOnClickListener(this);

		clearBtn.setOnClickListener(this);
		voiceBtn.setOnClickListener(this);

		itemFilter.setOnClickListener(this);
		itemRoute.setOnClickListener(this);

		// Shows the clear button only while the search box holds text.
		inputEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					clearBtn.setVisibility(View.VISIBLE);
				} else {
					clearBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Full teardown used only before the process exits on a double back press; unlike onDestroy,
	 * it also stops the offline download service, the app's offline map manager and the search
	 * object, which other screens may otherwise still use.
	 */
	private void destroyOnExit() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}

		OfflineDownloadServiceHelper.stopOfflineDownloadService(this);

		mApp.getBDOLManager().destroy();

		mApp.unregisterOnScenicSpotListChangedListener(this);

		if (mLocClient != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(mLocationListener);
		}

		if (mQueue != null)
			mQueue.clear();
		if (mFacilitiesOverlay != null) {
			mFacilitiesOverlay.destroy();
			mFacilitiesOverlay = null;
		}
		if (mSceneriesOverlay != null) {
			mSceneriesOverlay.destroy();
		}

		if (mSearch != null)
			mSearch.destory();

		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}
	}

	/**
	 * Location updates stop while the screen is not visible and restart when it returns, so
	 * onRestart depends on mLocClient having been created in onCreate.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mLocClient.stop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLocClient.start();
	}

	/**
	 * Releases what this screen alone holds; the app-wide parts stay for the next map screen, as
	 * after a change of language.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		mApp.unregisterOnScenicSpotListChangedListener(this);
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(mLocationListener);
		}
		if (mMapView != null) {
			mMapView.destroy();
		}
	}

	/**
	 * Forwards the lifecycle to the MapView, which needs these calls to pause and resume its
	 * rendering.
	 */
	@Override
	protected void onResume() {
		if (mMapView != null)
			mMapView.onResume();
		CloudAnalytics.onResume(this,device_token);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	/**
	 * Opens the iFlytek recognition dialog; recognized text arrives in recognizerDialogListener.
	 */
	public void invokeIat() {
		RecognizerDialog iatDialog = IflytekIatUtil.getIatDialog(this);
		// 设置监听
		iatDialog.setListener(recognizerDialogListener);
		iatDialog.show();
	}

	private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {

		// Results can arrive in several pieces, each appended to the search box; the cursor is
		// moved to the end only after the last piece.
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = JsonParser.parseIatResult(results.getResultString());
			inputEt.append(text);
			if (isLast) {
				inputEt.setSelection(inputEt.getText().toString().length());
			}
		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {

		}

	};

	@Override
	public void onClick(View v) {
		if (v == clearBtn) {
			inputEt.setText("");
		} else if (v == voiceBtn) {
			invokeIat();
		} else if (v == searchBtn) {
			doSearch();
		} else if (v == locBtn) {
			// Without a fix there is nothing to center on, so the user is told the position is
			// still being found.
			if (mLastLocation == null) {
				MyToast.show(getApplicationContext(),
						getString(R.string.locating), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			} else {
				MyToast.show(getApplicationContext(),
						getString(R.string.following), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
				locBtn.setImageResource(R.drawable.main_icon_follow);
				mMapView.getController().setZoom(17);
				mMapView.getController().animateTo(
						LatLonUtil.fromLatLngToGeoPoint(mLastLocation.getLatitude(),
								mLastLocation.getLongitude()));
				// The follow icon is shown for one second and then replaced by the normal location
				// icon.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						locBtn.setImageResource(R.drawable.main_icon_loc);
					}
				}, 1000);

				// Returns the map to the city view: the facilities of a loaded scenery and any
				// search results are cleared, the facilities overlay is taken off and the
				// sceneries overlay is put back only if it is missing, so it is never added twice.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mFacilitiesOverlay
								.setFacilities(new ArrayList<>());
						mPoiOverlay.reset();
						mMapView.getOverlays().remove(mFacilitiesOverlay);
						if (!mMapView.getOverlays().contains(
								mSceneriesOverlay)) {
							mMapView.getOverlays().add(mSceneriesOverlay);
						}
						mMapView.refresh();
					};
				});
			}
		} else if (v == mapTypeBtn) {
			// The hint is shown for two seconds only when switching to satellite, not when
			// switching back.
			if (isSatellite) {
				mMapView.setSatellite(false);
				isSatellite = false;
			} else {
				mMapView.setSatellite(true);
				isSatellite = true;
				mapHintTv.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapHintTv.setVisibility(View.GONE);
					}
				}, 2000);
			}
		} else if (v == zoomInBtn) {
			mMapView.getController().zoomIn();
		} else if (v == zoomOutBtn) {
			mMapView.getController().zoomOut();
		} else if (v == langBtn) {
			if(langLl.isHidden()){
				getSupportFragmentManager().beginTransaction().show(langLl).commit();
			}else{
				getSupportFragmentManager().beginTransaction().hide(langLl).commit();
			}
		} else if (v == itemMe) {
			// Without a saved token the login screen opens; with one, the user's own page opens
			// with the user carried by the token.
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			if (mApp.getToken() != null) {
				intent = new Intent(MainActivity.this, UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
			}
			startActivity(intent);
		} else if (v == itemNearbyScenic) {
			startActivityForResult(
					new Intent(this, HotSceneryActivity.class),
					REQUEST_NEARBY_SCENEY);
		} else if (v == itemRoute) {
			showRoutesDialog();
		} else if (v == refreshBtn) {
			// Clears earlier search markers and shows a hint for two seconds before asking for
			// sceneries near the last fix.
			mPoiOverlay.reset();
			refreshHintTv.setVisibility(View.VISIBLE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshHintTv.setVisibility(View.GONE);
				}
			}, 2000);
			// no location fix yet: nothing to query around
			if (mLastLocation != null) {
				getQuery(mLastLocation);
			}
		} else if (v == itemFilter) {
			categoryDialog.show();
		} else if (v == itemSetting) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if(v == sosBtn){
			// The emergency action needs a login, since the report sent to the server uses the
			// token.
			if(mApp.getToken() == null){
				startActivity(new Intent(this,LoginActivity.class));
			}else{
				View layout = getLayoutInflater().inflate(R.layout.sos_dialog,null);
				final Dialog dialog = new Dialog(this, R.style.DialogTheme);
				dialog.setContentView(layout);
				View cancelBtn = layout.findViewById(R.id.cancelBtn);
				View okBtn = layout.findViewById(R.id.okBtn);
				cancelBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}});
				okBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Reports the last location to the server, then places a call; the CALL
						// action needs the CALL_PHONE permission. With no fix yet there is no place to
						// report, and only the call is made.
						if (mApp.getLastLocation() != null)
							mServiceAdapter.sos(mApp.getToken().token, mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude());
						Intent phoneIntent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + "120"));
						startActivity(phoneIntent);
					}});
				dialog.show();
			}
		}
	}

	PoiFilterDialog categoryDialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The nearby list returns the chosen point, whose id loads that scenery; a recognizer
		// result has its first text appended to the search box, with the cursor moved to the end.
		if (requestCode == REQUEST_NEARBY_SCENEY && resultCode == RESULT_OK) {
			SPoint scenery = (SPoint) data.getSerializableExtra("SCENERY");
			if (scenery != null) {
				getQuery(scenery.getId());
			}
		} else if (requestCode == REQUEST_CODE_SEARCH
				&& resultCode == RESULT_OK) {
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String result = results.get(0);
			String currentText = inputEt.getText().toString();
			currentText += result;
			inputEt.setText(currentText);
			inputEt.setSelection(currentText.length());
		}
	}

	/**
	 * Reloads the token from storage and, when one exists, asks for the favourites list, whose
	 * answer arrives as apiCode 1017.
	 */
	private void refreshTokenAndTags() {
		mApp.setToken(TokenUtil.getToken(this));
		if (mApp.getToken() != null) {
			mServiceAdapter.favList(mApp.getToken().token);
		}
	}

	/**
	 * Index of the last route drawn, used as the preselected row the next time the dialog opens.
	 */
	private int routeCheckedIdx = 0;
	private String[] routeTitles;
	private SceneryDetail sceneryInfo;

	/**
	 * routeTitles and sceneryInfo are filled by the scenery result in callback, and the row
	 * position indexes the same list of routes in both.
	 */
	private void showRoutesDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.recommend_route)
				.setSingleChoiceItems(routeTitles, routeCheckedIdx,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								// The previous route overlay is removed first, so at most one
								// route is drawn at a time.
								if (mRouteOverlay != null) {
									mMapView.getOverlays().remove(
											mRouteOverlay);
								}
								mRouteOverlay = new RouteOverlay(MainActivity.this,
										mMapView) {

									@Override
									protected boolean onTap(int arg0) {
										return true;
									}
								};
								MKRoute routeData = new MKRoute();
								Route selectRoute = sceneryInfo
										.getRoutes().get(position);
								int length = selectRoute.getNodes().size();
								GeoPoint[] mKpoints = new GeoPoint[length];
								// Route nodes are stored in WGS84 and converted to Baidu points;
								// for a route of three nodes A, B, C the route runs from A to C
								// through A, B and C.
								for (int nodeIdx = 0; nodeIdx < length; nodeIdx++) {
									SPoint item = selectRoute.getNodes()
											.get(nodeIdx);
									mKpoints[nodeIdx] = LatLonUtil.fromWgs84ToBaidu(
											item.getLat(), item.getLng());
								}
								// An empty route closes the dialog without drawing anything and
								// leaves routeCheckedIdx unchanged.
								if (mKpoints.length == 0)
									dialog.dismiss();
								else {
									routeData.customizeRoute(mKpoints[0],
											mKpoints[mKpoints.length - 1],
											mKpoints);
									mRouteOverlay.setData(routeData);
									mMapView
											.getOverlays()
											.add(mRouteOverlay);
									mMapView.refresh();
									routeCheckedIdx = position;
									dialog.dismiss();
								}
							}
						}).create().show();
	}

	/**
	 * Asks the server for sceneries near a fix at the map's current zoom, truncated to an int; the
	 * returned task id is kept so callback accepts only the answer to the latest query.
	 */
	public void getQuery(BDLocation location) {
		mLoadingDialog.show();
		getSceneyInfoTaskID = mServiceAdapter.nearby("guilin",
				location.getLatitude(), location.getLongitude(),
				(int) mMapView.getZoomLevel(), Constants.MAP_BAIDU, mApp.getLang());
	}

	/**
	 * Loads one scenery by id; it shares getSceneyInfoTaskID with the nearby query, so whichever
	 * of the two was called last wins.
	 */
	public void getQuery(int sceneryId) {
		mLoadingDialog.show();
		getSceneyInfoTaskID = mServiceAdapter.getsc(sceneryId,
				0, Constants.MAP_BAIDU, mApp.getLang());
	}

	/**
	 * Id of the latest scenery request; an answer with another messageId is ignored in callback.
	 */
	private int getSceneyInfoTaskID;

	/**
	 * Handles each fix from the location client, about every 10 seconds.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				// Fixes with no location or invalid coordinates are dropped, as are fixes arriving
				// after the MapView has been released.
				if (location == null
						|| !LatLonUtil.isLocationValid(location.getLatitude(),
								location.getLongitude())) {
					return;
				}
				if (mMapView == null) {
					return;
				}
				// Only the first fix centers the map at zoom 17 and starts the reverse geocode,
				// whose answer in onGetAddrResult sets the city and loads its data.
				if (mLastLocation == null) {
					GeoPoint latlng = LatLonUtil.fromLatLngToGeoPoint(
							location.getLatitude(), location.getLongitude());
					mMapView.getController().setZoom(17);
					mMapView.getController().setCenter(latlng);
					mSearch.reverseGeocode(latlng);
				}
				locData.speed = location.getSpeed();
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();

				locData.direction = location.getDirection();
				locData.accuracy = location.getRadius();

				mLocationOverlay.setData(locData);
				mMapView.refresh();

				// The spot check runs on the first fix and then only when the user has moved more
				// than 10 from the previous fix, so standing still does not repeat it.
				if (mLastLocation == null
						|| LatLonUtil.getDistance(
								LatLonUtil.fromLatLngToGeoPoint(
										mLastLocation.getLatitude(),
										mLastLocation.getLongitude()),
								LatLonUtil.fromLatLngToGeoPoint(
										location.getLatitude(),
										location.getLongitude())) > 10) {
					System.out.println("!!");
					testSPoint(location);
				}
				// Stored after the checks above, which need the previous fix; the app copy is the
				// one the emergency report reads.
				mLastLocation = location;
				mApp.setLastLocation(location);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Reads the stream in 4096-byte chunks until read returns -1 and decodes all the bytes as
	 * UTF-8.
	 */
	private static String InputStreamTOString(InputStream in) throws Exception {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int count = -1;
		while ((count = in.read(data, 0, 4096)) != -1)
			outStream.write(data, 0, count);

		data = null;
		return new String(outStream.toByteArray(), "UTF-8");
	}

	private long clickTimestamp = 0;

	@Override
	public void onBackPressed() {
		try {
			// Two presses within 2000 ms exit the app; for example, presses at 0 ms and 1500 ms
			// exit, while presses at 0 ms and 2500 ms show the hint twice. The timestamp starts at
			// 0, so the first press always shows the hint.
			if (System.currentTimeMillis() - clickTimestamp < 2000) {
				// Before System.exit kills the process, the screen tears down its SDK parts,
				// finishes every tracked activity and lets analytics record the end of the
				// session.
				destroyOnExit();
				ActivityStateManager.finishAll();

				mApp.onTerminate();
				MobclickAgent.onKillProcess(this);
				System.exit(0);
			} else {
				MyToast.show(getApplicationContext(),
						getString(R.string.press_again_to_exit),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
			clickTimestamp = System.currentTimeMillis();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the latitude and longitude of the given location in place.
	 */
	private void mokeGps(BDLocation location, double targetLat, double targetLng) {
		location.setLatitude(targetLat);
		location.setLongitude(targetLng);
	}

	private MKSearchListener mMKSearchListener = new MKSearchListener() {

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			// The first suggestion's city and keyword start a new POI search, whose answer returns
			// to onGetPoiResult.
			if (res != null && res.getAllSuggestions() != null) {
				if (res.getAllSuggestions().size() > 0) {

					MKSuggestionInfo keyInfo = res.getSuggestion(0);
					mSearch.poiSearchInCity(keyInfo.city, keyInfo.key);
				}
			}else{
				Toast.makeText(MainActivity.this, R.string.no_search_result, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// Only answers of type 11 with no error are used; anything else shows the no-result
			// toast.
			if (error != 0 || res == null || type != 11) {
				Toast.makeText(MainActivity.this, R.string.no_search_result, Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (res.getCurrentNumPois() > 0) {
				if (mMapView != null) {
					ArrayList<MKPoiInfo> mkPois = res.getAllPoi();
					ArrayList<BDFacility> list = new ArrayList<BDFacility>();
					if (mkPois != null && mkPois.size() > 0) {
						BDFacility bdf = null;
						// Each Baidu POI becomes a BDFacility with category -10, its coordinates
						// taken from the E6 integers of its point, and the list goes to the search
						// results overlay.
						for (MKPoiInfo mkInfo : mkPois) {
							bdf = new BDFacility();
							bdf.setName(mkInfo.name);
							bdf.setRtext(mkInfo.address);
							bdf.setCategory(-10);
							bdf.setLat(LatLonUtil.fromGeoToLatLng(mkInfo.pt.getLatitudeE6()));
							bdf.setLng(LatLonUtil.fromGeoToLatLng(mkInfo.pt.getLongitudeE6()));
							list.add(bdf);
						}
						mMapView.getOverlays().remove(mSceneriesOverlay);
						mPoiOverlay
								.setData(list);
						// The bounds are in E6 units with latitude on the y axis, so height is the
						// latitude span and the center is built as GeoPoint(centerY, centerX).
						Rect rect = new Rect(mPoiOverlay.getBound());
						mMapView.getController().zoomToSpan(rect.height(),
								rect.width());
						mMapView
								.getController()
								.setCenter(
										new GeoPoint(rect.centerY(), rect
												.centerX()));
						mMapView.refresh();
						if (list.size() > 0) {
							Intent intent = new Intent();
							intent.putExtra("LIST", list);
							intent.setClass(MainActivity.this,
									SearchResultActivity.class);
							startActivity(intent);
						}
					}
				}
			} else {
				 // An empty answer to the first POI search starts one suggestion search with the
				 // typed text; a second empty answer does nothing.
				 if (!searchAgain) {
				 searchAgain = true;
				 mSearch.suggestionSearch(inputEt.getText().toString()
				 .trim(), "");
				 }
			}
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {

		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			if (error != 0) {
				String str = String.format(
						getString(R.string.reverse_geo_fail), error);
				Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG)
						.show();
			} else if (res.type == 1) { // reverse geocoding result
				try {
					String city = res.addressComponents.city.replace("市","");
					mApp.setCurrentCity(city);
					mApp.setSelectCity(city);;
					Intent intent = new Intent();
					intent.setPackage(getPackageName());
					intent.setComponent(new ComponentName(MainActivity.this,
							DataLoadService.class));
					intent.putExtra("CITY", city);
					startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
					String str = String.format(
							getString(R.string.reverse_geo_fail), error);
					Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG)
							.show();
				}
			}
		}

	};

	/**
	 * Set only when the navigation engine reports a successful start.
	 */
	boolean mIsEngineInitSuccess = false;
	
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;

			System.out.println("engineInitSuccess");
		}

		public void engineInitStart() {
		}

		public void engineInitFail() {
			System.out.println("engineInitFail");
		}
	};

	/**
	 * Collects city sceneries and loaded facilities that are within their radius and not spoken
	 * yet; if any are found, a copy goes to the narration screen, because mQueue is cleared right
	 * after and rebuilt on the next qualifying fix.
	 */
	private void testSPoint(BDLocation mLocation) {
		  if(lastTestFinish){
		    lastTestFinish = false;
			readyTtsQueue(mLocation, mApp.getCitySceneries());
			readyTtsQueue(mLocation, mFacilitiesOverlay.getFacilities());
			if(mQueue.size() > 0)
				gotoTtsActivity((ArrayList<SPoint>) mQueue.clone());
			mQueue.clear();
			  lastTestFinish = true;
		  }
	}

	/**
	 * Points with a radius of 0 or invalid coordinates never trigger narration. Points are stored
	 * in WGS84, so they are converted to Baidu coordinates before measuring.
	 */
	private void readyTtsQueue(BDLocation mLocation,
			ArrayList<? extends SPoint> mSpots) {
		for (SPoint spot : mSpots) {
			if (spot.getRadius() == 0
					|| !LatLonUtil.isLocationValid(spot.getLat(), spot.getLng())) {
				continue;
			}
			GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(spot.getLat(), spot.getLng());
			double distance = DistanceUtil.getDistance(LatLonUtil.fromLatLngToGeoPoint(
					mLocation.getLatitude(), mLocation.getLongitude()), gp);
			// A point counts as near when the distance is above 0 and at most its radius; for
			// example, a radius of 50 includes a point 30 away and excludes one 60 away.
			if (distance > 0 && distance <= spot.getRadius()) {
				if (!mApp.getHistory().isSpoke(spot)
						&& !mQueue.contains(spot)) {
					mQueue.add(spot);
				}
			} else {
				// A point no longer near is dropped, so a point is queued only while it is within
				// its radius.
				if (mQueue.contains(spot)) {
					mQueue.remove(spot);
				}
			}
		}
	}

	/**
	 * A facility marker can hold several facilities, and all of them go to the narration screen.
	 */
	@Override
	public void onMarkerClicked(FacilityOverlayItem item) {
		ArrayList<SPoint> list = new ArrayList<SPoint>();
		list.addAll(item.getFacilities());
		gotoTtsActivity(list);
	}

	private boolean lastTestFinish = true;

	/**
	 * The narration screen depends on the language: "zh" uses the iFlytek screen and any other
	 * language the Google one.
	 */
	public void gotoTtsActivity(ArrayList<SPoint> list) {
		Intent intent = new Intent();
		intent.putExtra("LIST", list);
		if("zh".equals(mApp.getLang()))
			intent.setClass(this, IflytekViewSceneryActivity.class);
		else
			intent.setClass(this, GoogleViewSceneryActivity.class);
		startActivity(intent);
	}

	public void gotoNoticeTtsActivity(Announcement announcement) {
		Intent intent = new Intent(this, NoticeTtsActivity.class);
		intent.putExtra("NOTICE", announcement);
		startActivity(intent);
	}

	/**
	 * Asks for the notice of the scenery on the map every NOTICE_CHECK_INTERVAL ms while this
	 * screen lives; callback handles the answer (1010).
	 */
	private Runnable mNoticeCheck = new Runnable() {
		@Override
		public void run() {
			// Once the screen is finishing the runnable stops posting itself, which ends the
			// polling.
			if (isFinishing()) {
				return;
			}
			if (sceneryInfo != null && sceneryInfo.getScenery() != null) {
				mServiceAdapter.notice(sceneryInfo.getScenery().getId());
			}
			mHandler.postDelayed(this, NOTICE_CHECK_INTERVAL);
		}
	};

	@Override
	public void serviceReady() {
		Log.d(TAG, "Service ready!");
		// Polling starts only after the service is bound, since each check goes through the
		// adapter; the first check runs after a full interval, not at once.
		mHandler.postDelayed(mNoticeCheck, NOTICE_CHECK_INTERVAL);
		if (mApp.getToken() != null) {
			mServiceAdapter.favList(mApp.getToken().token);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// A statusCode of -10 means a network failure and 1 means success; any other code goes to
		// the failure branch below.
		if (result.statusCode == -10) {
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();

		} else if (result.statusCode == 1) {
			// A scenery answer switches the map to that scenery: the city sceneries overlay and
			// search markers go, the facilities overlay is added once, and the route names fill
			// the route dialog in the same order as getRoutes.
			if ((result.apiCode == 1003 || result.apiCode == 1001)
					&& getSceneyInfoTaskID == messageId) {
				sceneryInfo = (SceneryDetail) result.mResult;
				mMapView.getOverlays().remove(mSceneriesOverlay);
				mPoiOverlay.reset();
				if (!mMapView.getOverlays().contains(mFacilitiesOverlay)) {
					mMapView.getOverlays().add(mFacilitiesOverlay);
				}
				mFacilitiesOverlay.setFacilities(sceneryInfo
						.getFacilities());
				routeTitles = new String[sceneryInfo.getRoutes().size()];
				for (int i = 0; i < routeTitles.length; i++) {
					routeTitles[i] = sceneryInfo.getRoutes().get(i).getName();
				}
				if (sceneryInfo.getScenery() != null) {
					mServiceAdapter.setFavNotice(sceneryInfo
							.getScenery().getId());

					// Degrees are scaled to E6 integers with truncation, for example 25.5 becomes
					// 25500000; the marker is added only when both values are non-zero.
					int lat = (int) (sceneryInfo.getScenery().getLat() * 1E6);
					int lng = (int) (sceneryInfo.getScenery().getLng() * 1E6);
					if (lat != 0 && lng != 0) {
						mFacilitiesOverlay.inset(lat, lng);
					}
				}
				if (mMapView != null) {
					Rect rect = new Rect(mFacilitiesOverlay.getBound());
					mMapView.getController().zoomToSpan(rect.height(),
							rect.width());
					mMapView.getController().setCenter(
							new GeoPoint(rect.centerY(), rect.centerX()));
					mFacilitiesOverlay.notifyDatasetChanged();
					mMapView.refresh();
				}
			} else if (result.apiCode == 1017) {
				// The favourites list replaces the app's list and is also handed to the adapter.
				ArrayList<String> list = (ArrayList<String>) result.mResult;
				mApp.getFavList().clear();
				mServiceAdapter.setFavList(list);
				mApp.getFavList().addAll(list);
			} else if (result.apiCode == 1019) {
				System.out.println("notice tag set successfully!");
			} else if (result.apiCode == 1010) {
				Announcement tmp = (Announcement) result.mResult;
				// Expiry is compared in seconds, so the current time in milliseconds is divided by
				// 1000; an expired notice is skipped, as is one with empty text.
				if (System.currentTimeMillis() / 1000 < tmp.getExpiry()) {
					System.out.println(tmp);
					if (!TextUtils.isEmpty(tmp.getRtext())) {
						LocalBroadcastManager mgr = LocalBroadcastManager
								.getInstance(this);
						Intent intent = new Intent(Constants.ACTION_NOTICE_RECEIVED);
						mgr.sendBroadcast(intent);
						gotoNoticeTtsActivity(tmp);
					}
				} else {
					System.out.println("公告已过期,skip!");
				}
			} else if (result.apiCode == 1011) {
				// Search answers are shown as markers and the map is centered on the first point
				// rather than on the bounds' center; only Scenery entries are passed to the
				// results list screen.
				ArrayList<SPoint> pois = (ArrayList<SPoint>) result.mResult;
				if (pois.size() > 0) {
					mMapView.getOverlays().remove(mSceneriesOverlay);
					mPoiOverlay
							.setData(pois);
					SPoint first = pois.get(0);
					Rect rect = new Rect(mPoiOverlay.getBound());
					mMapView.getController().zoomToSpan(rect.height(),
							rect.width());
					mMapView
							.getController()
							.setCenter(
									LatLonUtil.fromWgs84ToBaidu(first.getLat(),
											first.getLng()));
					mMapView.refresh();
					ArrayList<SPoint> list = new ArrayList<SPoint>();
					for(int i=0;i<pois.size();i++){
						if(pois.get(i) instanceof Scenery)
							list.add(pois.get(i));
					}
					if (list.size() > 0) {
						Intent intent = new Intent();
						intent.putExtra("LIST", list);
						intent.setClass(this,
								SearchResultActivity.class);
						startActivity(intent);
					}
				} else {
					// No server results falls back to a Baidu POI search for the typed text in the
					// current city, resetting searchAgain so that search may still retry once with
					// suggestions.
					searchAgain = false;
					mSearch.poiSearchInCity(mApp.getCurrentCity(), inputEt
							.getText().toString().trim());
				}
			}
			dismissDialog();
		} else {
			// A failed search falls back the same way; a favourites request rejected with that
			// exact error message clears the token and sends the user to login.
			if (result.apiCode == 1011) {
				searchAgain = false;
				mSearch.poiSearchInCity(mApp.getCurrentCity(), inputEt
						.getText().toString().trim());
			} else if(result.apiCode == 1017 && "token无效".equals(result.errorMessage)){
				mApp.setToken(null);
				MyToast.show(getApplicationContext(),
						getResources().getString(R.string.logon_failure),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
			dismissDialog();
		}
	}

	/**
	 * Applies a language to the resources the same way onCreate does, but does not rebuild the
	 * views already shown.
	 */
	protected void changeLang(String lang) {
		Configuration config = getBaseContext().getResources()
				.getConfiguration();
		if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
		}
	}

	private void dismissDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The search runs on the down event only, or when there is no key event, so a key press
		// does not search twice; returning true consumes every editor action.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
			doSearch();
		}
		return true;
	}

	/**
	 * Sends the trimmed text to the server; an empty box sends nothing, and the answer arrives in
	 * callback as apiCode 1011.
	 */
	private void doSearch() {
		if (!TextUtils.isEmpty(inputEt.getText().toString()))
			mServiceAdapter.search(inputEt.getText().toString().trim(),mApp.getLang());
	}

	@Override
	public void onPoiTap(SPoint info) {
		ArrayList<SPoint> list = new ArrayList<SPoint>();
		list.add(info);
		gotoTtsActivity(list);
	}

	/**
	 * Called when the app's city scenery list changes, which redraws the sceneries overlay from
	 * that list.
	 */
	@Override
	public void onScenicSpotListChanged() {
		mSceneriesOverlay.setSceneries(mApp.getCitySceneries());
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event){
		// The menu key opens settings and is still passed on to the default handling.
		if (keycode == KeyEvent.KEYCODE_MENU && itemSetting!=null) {
			onClick(itemSetting);
		}
		return super.onKeyDown(keycode, event);
	}

	/**
	 * Saves the choice and restarts this screen, so onCreate reads the new language and inflates
	 * the layout with it.
	 */
	@Override
	public void onLanguageSelect(String lang) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.pref_locale), lang);
		editor.commit();
		mApp.setLang(lang);
		finish();
		startActivity(new Intent(this,MainActivity.class));
	}

	/**
	 * A scenery marker opens the narration screen with just that scenery.
	 */
	@Override
	public void onSceneryClick(SceneryOverlayItem item) {
			ArrayList<SPoint> list = new ArrayList<SPoint>();
			list.add(item.getScenery());
			gotoTtsActivity(list);
	}

}
