package com.zero.app.scenicmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.zero.app.scenicmap.db.CMOLManager;
import com.zero.app.scenicmap.service.CloudMapsAppService;
import com.zero.app.scenicmap.service.OfflineDataService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/**
 * The app as a device hosts it: external storage is mounted before the app starts, the app's
 * bound services answer bindService, and the offline history database is open before a screen
 * shows.
 */
public class TestCloudMapsApp extends CloudMapsApp {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
		bind(CloudMapsAppService.class);
		bind(OfflineDataService.class);
		try {
			Field db = CMOLManager.class.getDeclaredField("mDownloadDb");
			db.setAccessible(true);
			long end = System.currentTimeMillis() + 10000;
			while (db.get(getCMOLManager()) == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void bind(Class<? extends Service> cls) {
		Service service = Robolectric.setupService(cls);
		Intent intent = new Intent(this, cls);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, cls), service.onBind(intent));
	}
}
