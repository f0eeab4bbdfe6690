/*
 * Hosts the main screen: a side drawer whose menu items swap fragments into one container,
 * login-dependent header, order and logout entries, and a switch for voice auto-play. onCreate
 * sets up push, analytics, update checks and the language preference, starts the Baidu map, search
 * and navigation engines, builds the views, and binds ServiceAdapter, whose serviceReady and
 * callback pair loads the user's favourites into the application object. Between onStart and
 * onStop the activity listens for locations, and the first valid fix triggers a single reverse
 * geocode that sets both the current and the selected city. Two back presses within two seconds
 * tear everything down and exit the process.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zero.app.scenicmap.ActivityStateManager;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.BDLocationHelper;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements View.OnClickListener,
		ServiceAdapter.ServiceAdapterCallback {

	private TextView usernameTv;
	private ImageView headIv;
	private DrawerLayout mDrawerLayout;
	private View mDrawer;
	private View mMenuFeedback;
	private View mMenuHome;
	private View mMenuAbout;
	private View mMenuLogout;
	private View mMenuUpdate;
	private View mMenuOffline;
	private View mMenuBook;
	private View headLayout;

	private FeedbackFragment mFeedbackFragment;
	private HomeFragment mHomeFragment;
	private OfflineFragment mOfflineFragment;
	private AboutFragment mAboutFragment;
	private MyOrderFragment mMyOrderFragment;
	/**
	 * Holds the menu view currently shown as selected; setMenuSelected clears it before marking
	 * the next one.
	 */
	private View lastSelectedItem;

	private ServiceAdapter mServiceAdapter;

	/**
	 * Stays null until the first valid fix arrives, and that null is what limits reverse geocoding
	 * to the first location.
	 */
	private BDLocation mLastLocation;
	private BDLocationHelper mBDLocationHelper;

	private DisplayImageOptions options;

	private MKSearch mSearch;

	private ImageButton switchBtn;

	private SharedPreferences mConfig;
	private SharedPreferences.Editor editor;
	/**
	 * In-memory copy of Constants.KEY_VOICE_ENABLE, which defaults to true when unset; the switch
	 * reads this field, not the preferences.
	 */
	private boolean isAutoEnable;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearch != null) {
			mSearch.destory();
		}
		// Unbinds the service that onCreate bound.
		mServiceAdapter.doUnbindService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so fixes arrive only while the activity is started.
		mBDLocationHelper.registerLocationListener(mLocationListener);
	}
	
	/** 百度地图，定位SDK初始化 */
	private void initBDsdk() {
		mBDLocationHelper = BDLocationHelper.getInstance(this);
		mApp.getBDOLManager().init(new MapView(this));
		

		// 初始化搜索模块，注册搜索事件监听
		mSearch = new MKSearch();
		// mSearch must exist before onStart registers the location listener, because the first fix
		// calls mSearch.reverseGeocode.
		mSearch.init(mApp.getBMapManager(), mMKSearchListener);
		
		// 初始化导航引擎并授权校验
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener, new LBSAuthManagerListener() {

			@Override
			public void onAuthResult(int status, String msg) {
				// A non-zero status is only reported to the user along with the SDK's message;
				// nothing else is stopped or retried.
				if (0 != status) {
					String str = "导航初始化校验失败, " + msg;
					MyToast.show(HomeActivity.this, str, Toast.LENGTH_LONG,
							Gravity.BOTTOM);
				}
			}
		});
	}
	
	/** 定位成功回调 */
	private MyLocationListenner mLocationListener = new MyLocationListenner();

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				// Null or invalid coordinates return before mLastLocation is touched, so a bad fix
				// does not use up the one-time reverse geocode.
				if (location == null) {
					return;
				} else if (!LatLonUtil.isLocationValid(location.getLatitude(),
						location.getLongitude())) {
					return;
				}

				if (mLastLocation == null) {
					GeoPoint latlng = LatLonUtil.fromLatLngToGeoPoint(
							location.getLatitude(), location.getLongitude());
					mSearch.reverseGeocode(latlng);
				}

				// Every valid fix replaces the previous one, both here and on the application
				// object.
				mLastLocation = location;
				mApp.setLastLocation(mLastLocation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private MKSearchListener mMKSearchListener = new MKSearchListener() {

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// A non-zero error is inserted into the reverse_geo_fail format string and shown as a
			// toast.
			if (error != 0) {
				String str = String.format(
						getString(R.string.reverse_geo_fail), error);
				MyToast.show(HomeActivity.this, str, Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			} else if (res.type == 1) {
				try {
					String city = res.addressComponents.city;
					city = city.replace("市", "");
					mApp.setCurrentCity(city);
					// 默认为当前所在城市
					mApp.setSelectCity(city);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Time of the previous back press in milliseconds; starting at 0 means the first press always
	 * falls into the toast branch.
	 */
	private long clickTimestamp = 0;

	@Override
	public void onBackPressed() {
		try {
			// Example: presses at 10000 and 11500 are 1500 ms apart, so the app exits; a press at
			// 12500 after one at 10000 is 2500 ms later and only shows the toast again.
			if (System.currentTimeMillis() - clickTimestamp < 2000) {
				destroyOnExit();
				ActivityStateManager.finishAll();
				mApp.onTerminate();
				MobclickAgent.onKillProcess(this);
				System.exit(0);
			} else {
				MyToast.show(getApplicationContext(), getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			// Updated after either branch, so each press opens a fresh two-second window.
			clickTimestamp = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called just before the process is killed in onBackPressed; it stops the offline download
	 * service and releases the map, location helper and search.
	 */
	private void destroyOnExit() {
		OfflineDownloadServiceHelper.stopOfflineDownloadService(this);
		mApp.getBDOLManager().destroy();
		mBDLocationHelper.destroy();
		if (mSearch != null) {
			mSearch.destory();
		}
	}

	@Override
	public void serviceReady() {
		// Without a token there is no user, so favourites are not requested.
		if (mApp.getToken() != null) {
			mServiceAdapter.favList(mApp.getToken().token); // 获取用户收藏的景点
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// Only results with apiCode 1017 are handled here, and their mResult is cast unchecked to
		// ArrayList<String>.
		if (result.apiCode == 1017) {
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) result.mResult;
			// The application's list is cleared before adding, so a repeated response replaces the
			// entries instead of duplicating them; the adapter receives the same list.
			mApp.getFavList().clear();
			mServiceAdapter.setFavList(list);
			mApp.getFavList().addAll(list);
		}
	}
	
    
    // 获取sd卡路径
 	private String getSdcardDir() {
 		// Returns null when external storage is not mounted, and initBDsdk passes that value
 		// straight to initEngine.
 		if (Environment.getExternalStorageState().equalsIgnoreCase(
 				Environment.MEDIA_MOUNTED)) {
 			return Environment.getExternalStorageDirectory().toString();
 		}
 		return null;
 	}
    
 	/**
 	 * 导航引擎初始化回调监听
 	 */
 	boolean mIsEngineInitSuccess = false;
 	/**
 	 * mIsEngineInitSuccess starts false and is set only on success; start and failure only print
 	 * or do nothing.
 	 */
 	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener =new BNaviEngineManager.NaviEngineInitListener() {

		@Override
		public void engineInitSuccess() {
			// 以这个标志来识别引擎是否初始化成功
			mIsEngineInitSuccess = true;
			System.out.println("engineInitSuccess");
		}

		@Override
		public void engineInitStart() {

		}

		@Override
		public void engineInitFail() {
			System.out.println("engineInitFail");

		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-reads the token on each restart, so any change to it while the activity was stopped
		// shows up in the drawer header and menu.
		setLogined(mApp.getToken() != null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		PushAgent mPushAgent = PushAgent.getInstance(this);
	    mPushAgent.enable();
		
		MobclickAgent.updateOnlineConfig(this);

        // Lets update checks run on any network, not only Wi-Fi, and then starts one check at
        // launch.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(getApplicationContext());

		// 获取首选项的语言偏好
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to zh when no locale preference has been saved.
		String lang = settings.getString(getString(R.string.pref_locale),
				"zh");
		mApp.setLang(lang);
		
		// Avatar options: sampled scaling, memory and disk caching, EXIF orientation honoured, and
		// drawing through CircleBitmapDisplayer.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new CircleBitmapDisplayer())
		.considerExifParams(true)
		.build();
		
		// Order matters: initBDsdk sets mBDLocationHelper and mSearch, which onStart and the
		// listener use, and initViews must run before setLogined touches headLayout and the menu
		// views.
		initBDsdk();
		initViews();
		setLogined(mApp.getToken() == null ? false : true);
		
		// This activity passes itself as the callback, so ServiceAdapter reports back through
		// serviceReady and callback.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();

	}
	
	private void setLogined(boolean b) {
		// Every caller passes true only when mApp.getToken() is non-null, since this branch reads
		// the token's user fields.
		if (b) {
			headLayout.setVisibility(View.VISIBLE);
			usernameTv.setText(mApp.getToken().user.nickname);
			mMenuBook.setVisibility(View.VISIBLE);
			mMenuLogout.setVisibility(View.VISIBLE);
			
			// The avatar is loaded only when the head URL is non-empty; the listener's callbacks
			// are left empty.
			if (!TextUtils.isEmpty(mApp.getToken().user.head)) {
				ImageLoader.getInstance().displayImage(mApp.getToken().user.head, headIv, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				});
			}
			
		} else {
			headLayout.setVisibility(View.GONE);
			mMenuBook.setVisibility(View.GONE);
			mMenuLogout.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		editor = mConfig.edit();
		
		usernameTv = (TextView) findViewById(R.id.username);
		headIv = (ImageView) findViewById(R.id.head);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		switchBtn = (ImageButton) findViewById(R.id.switch_btn);
		mDrawer = (View) findViewById(R.id.start_drawer);
		// menu item
		mMenuFeedback = (View) findViewById(R.id.menu_feedback);
		mMenuHome = (View) findViewById(R.id.menu_home);
		mMenuUpdate = findViewById(R.id.menu_update);
		mMenuLogout = findViewById(R.id.menu_logout);
		mMenuBook = findViewById(R.id.menu_book);
		headLayout = findViewById(R.id.head_layout);
		mMenuAbout = findViewById(R.id.menu_about);
		mMenuOffline = findViewById(R.id.menu_offline);

		// fragment
		mHomeFragment = HomeFragment.newInstance();

		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		mDrawerLayout.setDrawerTitle(Gravity.START,
				getString(R.string.drawer_title));

		// commitAllowingStateLoss lets the swap go through even after state has been saved, at the
		// cost of possibly losing that transaction on restore.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment, mHomeFragment).commitAllowingStateLoss();

		// 设置点击事件
		mMenuFeedback.setOnClickListener(this);
		mMenuHome.setOnClickListener(this);
		// Home starts highlighted to match the fragment just placed in the container.
		setMenuSelected(mMenuHome);
		mMenuAbout.setOnClickListener(this);
		mMenuLogout.setOnClickListener(this);
		mMenuBook.setOnClickListener(this);
		mMenuOffline.setOnClickListener(this);
		mMenuUpdate.setOnClickListener(this);
		
		
		// 自动播放提醒设置
		isAutoEnable = mConfig.getBoolean(Constants.KEY_VOICE_ENABLE, true);
		
		setChecked(isAutoEnable);
		
		switchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning auto-play off asks for confirmation first, while turning it on happens
				// at once; both paths update the field, the icon and the stored preference
				// together.
				if (isAutoEnable) {
					new AlertDialog.Builder(HomeActivity.this).setMessage("亲！关闭了该功能，你就不能在景区愉快的听取语音的自动播报了").setPositiveButton("关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isAutoEnable = false;
							setChecked(isAutoEnable);
							editor.putBoolean(Constants.KEY_VOICE_ENABLE, false);
							editor.commit();
						}
					}).setNegativeButton("不关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				} else {
					isAutoEnable = true;
					setChecked(isAutoEnable);
					editor.putBoolean(Constants.KEY_VOICE_ENABLE, true);
					editor.commit();
				}
			}
		});
	}
	
	private void setChecked(boolean isEnable) {
		if (isEnable) {
			switchBtn.setImageResource(R.drawable.on);
		} else {
			switchBtn.setImageResource(R.drawable.off);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mBDLocationHelper.unRegisterLocationListener(mLocationListener);
	}
	
	
	@Override
	public void onClick(View v) {
		// Each fragment is created once on first use and then reused; isAdded skips the
		// transaction when its item is tapped again while it is already shown.
		if (v == mMenuFeedback) {
			if (mFeedbackFragment == null) {
				mFeedbackFragment = FeedbackFragment.newInstance();
			}
			if (!mFeedbackFragment.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment, mFeedbackFragment)
						.commitAllowingStateLoss();
			}

			setMenuSelected(mMenuFeedback);
		} else if (v == mMenuHome) {
			if (!mHomeFragment.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment, mHomeFragment)
						.commitAllowingStateLoss();
			}
			setMenuSelected(mMenuHome);
		} else if (v == mMenuAbout) {
			if (mAboutFragment == null) {
				mAboutFragment = AboutFragment.newInstance();
			}

			if (!mAboutFragment.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment, mAboutFragment)
						.commitAllowingStateLoss();
			}
			setMenuSelected(mMenuAbout);
		} else if (v == mMenuOffline) {
			if (mOfflineFragment == null) {
				mOfflineFragment = OfflineFragment.newInstance();
			}
			if (!mOfflineFragment.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment, mOfflineFragment)
						.commitAllowingStateLoss();
			}
			setMenuSelected(mMenuOffline);
		} else if (v == mMenuUpdate) {
            // Manual check: a listener is set and the automatic popup is turned off, so the
            // listener decides what to show. Status 0 opens the update dialog, 1 and 3 show
            // toasts, and any other status is ignored.
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    switch (updateStatus) {
                    case 0:
                        UmengUpdateAgent.showUpdateDialog(HomeActivity.this.getApplicationContext(), updateInfo);
                        break;
                    case 1:
                    	MyToast.show(HomeActivity.this.getApplicationContext(),
    							getString(R.string.no_update), Toast.LENGTH_SHORT,
    							Gravity.CENTER);
                        break;
                    case 3:
                    	MyToast.show(HomeActivity.this.getApplicationContext(),
    							getString(R.string.update_timeout), Toast.LENGTH_SHORT,
    							Gravity.CENTER);
                        break;
                    }
                }
            });
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.update(getApplicationContext());
        } else if (v == mMenuLogout) {
			new AlertDialog.Builder(this)
					.setMessage("确定退出该账号吗?")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// Clears the in-memory token, calls TokenUtil.logout, then
									// hides the logged-in parts of the drawer.
									mApp.setToken(null);
									TokenUtil.logout(HomeActivity.this);
									setLogined(false);
								}
							})
					.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} else if (v == mMenuBook) {
			if (mMyOrderFragment == null) {
				mMyOrderFragment = MyOrderFragment.newInstance();
			}
			if (!mMyOrderFragment.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment, mMyOrderFragment)
						.commitAllowingStateLoss();
			}
			setMenuSelected(mMenuBook);
		} 
		
		// Runs after every menu click handled here, including update and logout, so the drawer
		// closes after each tap.
		mDrawerLayout.closeDrawer(mDrawer);
	}

	/**
	 * Toggles the start drawer depending on whether it is open right now.
	 */
	public void openOrCloseDrawer() {
		if (mDrawerLayout.isDrawerOpen(mDrawer)) {
			mDrawerLayout.closeDrawer(mDrawer);
		} else {
			mDrawerLayout.openDrawer(mDrawer);
		}
	}

	/**
	 * Keeps only one menu item selected at a time; on the first call there is no previous item to
	 * clear.
	 */
	private void setMenuSelected(View view) {
		if (lastSelectedItem != null)
			lastSelectedItem.setSelected(false);
		view.setSelected(true);
		lastSelectedItem = view;
	}
}
