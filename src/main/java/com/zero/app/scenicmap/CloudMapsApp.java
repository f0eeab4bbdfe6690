/*
 * Application-wide state shared by every screen: the map manager, offline managers, track
 * database, the city's scenery list with its change listeners, last location, current and selected
 * city, favourites, token, language and provinces. onCreate sets up speech, push, the image loader
 * and these holders, so most getters return null until it has run. Both push handlers parse the
 * message's custom JSON into an Announcement and open PushActivity on the main thread. onTerminate
 * clears the collections and tears down the map manager, offline manager and image loader.
 */
package com.zero.app.scenicmap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.zero.app.scenicmap.activity.PushActivity;
import com.zero.app.scenicmap.bd.BDOLManager;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.parse.BeanParser;
import com.zero.app.scenicmap.db.CMOLManager;
import com.zero.app.scenicmap.db.TrackDBHelper;
import com.zero.app.scenicmap.service.Provinces;
import com.zero.app.scenicmap.util.History;
import com.zero.app.scenicmap.util.TokenUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMapsApp extends Application {

	/**
	 * Created lazily by getBMapManager and set back to null by onTerminate, so a later
	 * getBMapManager call builds a new one.
	 */
	private BMapManager mBMapMan = null;

	private PushAgent mPushAgent;
	private BDOLManager mBDOLManager;
	private CMOLManager cmolManager;
	private TrackDBHelper trackDBHelper;

	public TrackDBHelper getTrackDBHelper() {
		return trackDBHelper;
	}

	public BDOLManager getBDOLManager() {
		return mBDOLManager;
	}

	public CMOLManager getCMOLManager() {
		return cmolManager;
	}

	/**
	 * On the first call it creates the manager, inits it with MyGeneralListener and starts it.
	 * Later calls return the same instance. The method is not synchronized.
	 */
	public BMapManager getBMapManager() {
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(this);
			mBMapMan.init(new MyGeneralListener());
			mBMapMan.start();
		}
		return mBMapMan;
	}

	/**
	 * setCitySceneries notifies these in registration order. Registering the same listener twice
	 * means it is called twice, and unregister removes one occurrence.
	 */
	public ArrayList<OnScenicSpotListChangedListener> onScenicSpotListChangedListeners = new ArrayList<OnScenicSpotListChangedListener>();

	public void registerOnScenicSpotListChangedListener(OnScenicSpotListChangedListener listener) {
		onScenicSpotListChangedListeners.add(listener);
	}

	public void unregisterOnScenicSpotListChangedListener(OnScenicSpotListChangedListener listener) {
		onScenicSpotListChangedListeners.remove(listener);
	}

	public interface OnScenicSpotListChangedListener {
		public void onScenicSpotListChanged();
	}

	private History history;

	public History getHistory() {
		return history;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
		mPushAgent = PushAgent.getInstance(this);
		FeedbackPush.getInstance(this).init(false);

		// Loads the token saved by TokenUtil at startup. setToken can replace it later.
		token = TokenUtil.getToken(this);
		// The favourites set and provinces list start empty, so their getters return non-null
		// values after onCreate.
		favList = new HashSet<String>();
		setProvinces(new ArrayList<Provinces>());
		// getBMapManager has already stored the instance in mBMapMan, so this assignment keeps the
		// same object.
		mBMapMan = getBMapManager();

		// Uses a 2 MB LRU memory cache, a 50 MB disk cache with MD5-hashed file names, and 480x800
		// as the max size for cached images.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800, null)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
		// Must run before any ImageLoader.getInstance() display call elsewhere in the app.
		ImageLoader.getInstance().init(config);

		// setCitySceneries clears and fills this list in place, so it requires onCreate to have
		// run first.
		mCitySceneries = new ArrayList<Scenery>();
		history = new History();

		// Handles a tapped notification by parsing msg.custom as JSON into an Announcement and
		// posting to the main looper to start PushActivity with it under "NOTICE".
		// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
		// not an activity. Malformed JSON only prints the stack trace and opens nothing.
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, final UMessage msg) {
				System.out.println("receive notification:" + msg.custom);
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							Announcement ann = BeanParser.parseAnnouncement(new JSONObject(msg.custom));
							Intent intent = new Intent(getApplicationContext(), PushActivity.class);
							intent.putExtra("NOTICE", ann);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);

		// Handles custom messages that arrive without a notification, following the same
		// parse-and-open path as the click handler.
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(Context context, final UMessage msg) {
				System.out.println("receive custom message:" + msg.custom);
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							Announcement ann = BeanParser.parseAnnouncement(new JSONObject(msg.custom));
							Intent intent = new Intent(getApplicationContext(), PushActivity.class);
							intent.putExtra("NOTICE", ann);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		mPushAgent.setMessageHandler(messageHandler);

		// These are created last, so getBDOLManager, getCMOLManager and getTrackDBHelper return
		// null until onCreate finishes.
		mBDOLManager = new BDOLManager(this);
		cmolManager = new CMOLManager(this);
		trackDBHelper = new TrackDBHelper(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mCitySceneries != null) {
			mCitySceneries.clear();
		}
		if (history != null) {
			history.reset();
		}
		if (favList != null) {
			favList.clear();
		}

		// The map manager is stopped before it is destroyed, then nulled so that getBMapManager
		// would rebuild it.
		if (mBMapMan != null) {
			mBMapMan.stop();
			mBMapMan.destroy();
			mBMapMan = null;
		}
		if (cmolManager != null) {
			cmolManager.destroy();
		}

		ImageLoader.getInstance().stop();
		ImageLoader.getInstance().clearMemoryCache();
	}

	private ArrayList<Scenery> mCitySceneries;

	public ArrayList<Scenery> getCitySceneries() {
		return mCitySceneries;
	}

	/**
	 * A null list is ignored and no listener fires. Otherwise the same list object is refilled, so
	 * callers already holding getCitySceneries see the new items. Listeners run on the caller's
	 * thread while the app's lock is held.
	 */
	public synchronized void setCitySceneries(ArrayList<Scenery> list) {
		if (list != null) {
			mCitySceneries.clear();
			mCitySceneries.addAll(list);
			for (OnScenicSpotListChangedListener l : onScenicSpotListChangedListeners) {
				l.onScenicSpotListChanged();
			}
		}
	}

	private BDLocation mLastLocation;

	public BDLocation getLastLocation() {
		return mLastLocation;
	}

	public void setLastLocation(BDLocation mLastLocation) {
		this.mLastLocation = mLastLocation;
	}

	private String currentCity;

	public String getCurrentCity() {
		// A null or empty value falls back to "桂林", the city matching the default coordinates in
		// Constants.
		return TextUtils.isEmpty(currentCity) ? "桂林" : currentCity;
	}

	public void setCurrentCity(String city) {
		this.currentCity = city;
	}

	private String selectCity;

	public String getSelectCity() {
		// The selected city falls back to the same default on its own, independent of currentCity.
		return TextUtils.isEmpty(selectCity) ? "桂林" : selectCity;
	}

	public void setSelectCity(String city) {
		this.selectCity = city;
	}

	private HashSet<String> favList;

	public HashSet<String> getFavList() {
		return favList;
	}

	public void setFavList(HashSet<String> favList) {
		this.favList = favList;
	}

	private Token token;

	/**
	 * Reads and writes of the token are synchronized on the application instance.
	 */
	public synchronized Token getToken() {
		return token;
	}

	public synchronized void setToken(Token token) {
		this.token = token;
	}

	private String lang;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	private ArrayList<Provinces> provinces;

	public ArrayList<Provinces> getProvinces() {
		return provinces;
	}

	public void setProvinces(ArrayList<Provinces> provinces) {
		this.provinces = provinces;
	}

	/**
	 * Network and permission results reported by the map manager are received but not acted on.
	 */
	class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
