package com.zero.app.scenicmap.bd;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

/**
 * One location client for the whole app. Its fixes go to every registered listener; it runs while
 * at least one listener is registered.
 */
public class BDLocationHelper implements BDLocationListener {

	private static BDLocationHelper sInstance;

	private LocationClient mLocClient;
	private ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	public static synchronized BDLocationHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BDLocationHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private BDLocationHelper(Context context) {
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// One fix every 10000 ms, as MainActivity's own client.
		option.setScanSpan(10000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mLocClient.setLocOption(option);
	}

	/**
	 * The first listener starts the client. A later one asks for a fix at once, so it does not wait
	 * a whole scan span.
	 */
	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		} else {
			mLocClient.requestLocation();
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty()) {
			mLocClient.stop();
		}
	}

	/**
	 * Stops the client and drops every listener. The next getInstance builds a new helper.
	 */
	public void destroy() {
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(this);
		mListeners.clear();
		synchronized (BDLocationHelper.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A copy, since a listener may unregister itself while it is called.
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
