package com.zero.app.scenicmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.activity.MainActivity;
import com.zero.app.scenicmap.bd.BDLocationHelper;
import com.zero.app.scenicmap.bd.FacilityOverlayItem;
import com.zero.app.scenicmap.bd.SceneryOverlayItem;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.service.DataLoadService;
import com.zero.app.scenicmap.util.LatLonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The map screens as the guide map and city map jobs drive them: walking, tapping, reading. */
final class MapScreens {

	private MapScreens() {
	}

	/**
	 * Forgets the screens and the location client of earlier tests in this JVM, puts the user at
	 * the default place and lets the device's media player play what it is given.
	 */
	static void reset() throws Exception {
		Field open = ActivityStateManager.class.getDeclaredField("sActivities");
		open.setAccessible(true);
		((List<?>) open.get(null)).clear();
		BDLocationHelper.getInstance(RuntimeEnvironment.getApplication()).destroy();
		System.clearProperty("baidu.location");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Opens the city map and runs the loading service it starts for the city of its first fix.
	 */
	static MainActivity openCityMap() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		MainActivity main = Screens.open(new Intent(app, MainActivity.class));
		Intent load;
		do {
			load = shadowOf(app).getNextStartedService();
		} while (!DataLoadService.class.getName().equals(load.getComponent().getClassName()));
		Robolectric.buildService(DataLoadService.class, load).create().startCommand(0, 1);
		Screens.waitUntil(() -> !app.getCitySceneries().isEmpty());
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/**
	 * Reports the WGS84 position (as BD09, as the location client does) and, given a screen, lets
	 * the next fix reach it.
	 */
	static void walkTo(Activity screen, double lat, double lng) {
		GeoPoint p = LatLonUtil.fromWgs84ToBaidu(lat, lng);
		System.setProperty("baidu.location", p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6);
		if (screen != null) {
			Screens.passTime(10000);
		}
	}

	/** Taps the screen's map at the point; the intent of the screen it opened. */
	static Intent tap(Activity screen, GeoPoint point) {
		MapView view = (MapView) screen.findViewById(R.id.bmapView);
		Point p = view.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		return Screens.started(screen);
	}

	/** The markers on the screen's map. */
	static List<Object> items(Activity screen) {
		List<Object> items = new ArrayList<Object>();
		for (Overlay overlay : ((MapView) screen.findViewById(R.id.bmapView)).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				try {
					for (int i = 0; ; i++) {
						items.add(((ItemizedOverlay<?>) overlay).getItem(i));
					}
				} catch (IndexOutOfBoundsException end) {
					// all read
				}
			}
		}
		return items;
	}

	/** The guide points the screen's map holds, in its markers and clusters. */
	static List<Facility> points(Activity screen) {
		List<Facility> points = new ArrayList<Facility>();
		for (Object item : items(screen)) {
			if (item instanceof FacilityOverlayItem) {
				points.addAll(((FacilityOverlayItem) item).getFacilities());
			}
		}
		return points;
	}

	/** The names of the guide points and spots the screen's map holds. */
	static List<String> names(Activity screen) {
		List<String> names = new ArrayList<String>();
		for (Facility f : points(screen)) {
			names.add(f.getName());
		}
		for (Object item : items(screen)) {
			if (item instanceof SceneryOverlayItem) {
				names.add(((SceneryOverlayItem) item).getScenery().getName());
			}
		}
		return names;
	}

	static Facility point(Activity screen, String name) {
		for (Facility f : points(screen)) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError(name + " is not on the map");
	}

	/** What the speech synthesizer was given to speak. */
	static List<String> spoken() {
		List<String> texts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
			texts.add(item.msg);
		}
		return texts;
	}

	/** The replacement server's log. */
	static String serverLog() throws Exception {
		return new String(Files.readAllBytes(new File("stubs/server/target/server.log").toPath()), StandardCharsets.UTF_8);
	}
}
