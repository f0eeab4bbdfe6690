package com.zero.app.scenicmap.bd;

import android.content.Context;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.R;

import java.util.ArrayList;

/**
 * The app's Baidu offline city maps: the city list, search, download, pause and removal, and the
 * download progress handed on to the registered listeners. init must be called before the rest.
 */
public class BDOLManager implements MKOfflineMapListener {

	private MKOfflineMap mOffline;
	private ArrayList<BDOLManagerListener> mListeners = new ArrayList<BDOLManagerListener>();

	public BDOLManager(CloudMapsApp app) {
	}

	/**
	 * The offline map starts on a map view. Only the first call starts it; later ones keep it.
	 */
	public void init(MapView mapView) {
		if (mOffline == null) {
			mOffline = new MKOfflineMap();
			mOffline.init(mapView, this);
		}
	}

	public void destroy() {
		if (mOffline != null) {
			mOffline.destroy();
			mOffline = null;
		}
	}

	public void registerBDOLManagerListener(BDOLManagerListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterBDOLManagerListener(BDOLManagerListener listener) {
		mListeners.remove(listener);
	}

	/** A new list on each call, so the caller may change it. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return mOffline.getOfflineCityList();
	}

	public ArrayList<MKOLSearchRecord> searchCity(String city) {
		return mOffline.searchCity(city);
	}

	/** Null when the city has never been downloaded. */
	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return mOffline.getUpdateInfo(cityId);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return mOffline.getAllUpdateInfo();
	}

	public void start(int cityId) {
		mOffline.start(cityId);
	}

	public void pause(int cityId) {
		mOffline.pause(cityId);
	}

	public void remove(int cityId) {
		mOffline.remove(cityId);
	}

	/**
	 * Text of a download status: 1 downloading, 2 waiting, 3 paused, 4 downloaded, any other not
	 * downloaded.
	 */
	public static String getStatus(Context context, int status) {
		switch (status) {
		case MKOLUpdateElement.DOWNLOADING:
			return context.getString(R.string.status_downloading);
		case MKOLUpdateElement.WAITING:
			return context.getString(R.string.status_waiting);
		case MKOLUpdateElement.SUSPENDED:
			return context.getString(R.string.status_paused);
		case MKOLUpdateElement.FINISHED:
			return context.getString(R.string.status_downloaded);
		default:
			return context.getString(R.string.status_undownloaded);
		}
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		if (type != MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			return;
		}
		MKOLUpdateElement element = mOffline.getUpdateInfo(state);
		if (element == null) {
			return;
		}
		for (BDOLManagerListener listener : new ArrayList<BDOLManagerListener>(mListeners)) {
			if (element.ratio == 100) {
				listener.onFinish(element.cityID, element.cityName);
			} else {
				listener.onDownload(element.cityID, element.cityName, element.ratio);
			}
		}
	}

	public interface BDOLManagerListener {
		void onDownload(int cityId, String cityName, int ratio);

		void onFinish(int cityId, String cityName);
	}
}
