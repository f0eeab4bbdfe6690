/*
 * Exercises offline spot packages and city maps through the spot page, the home screen's Offline
 * list and the offline map screen, switching the network off via Robolectric's ConnectivityManager
 * shadow where needed. open() builds each screen, putting a spot in the DATA extra when one is
 * given. Download states are read back from screen text with shows(), which matches a row's name,
 * bracketed size and status, and from private fields through ReflectionHelpers. Downloads run
 * asynchronously, so checks wait with Screens.waitUntil or advance time with passTime.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.zero.app.scenicmap.activity.AboutFragment;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.OfflineMapActivity;
import com.zero.app.scenicmap.activity.ViewSceneryActivity;
import com.zero.app.scenicmap.bd.FacilitiesOverlay;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Issue "Offline spot data and offline city maps". "No network" is the device's connectivity
 * reporting none (the app then sends no request and answers -10): a downloaded spot's page and
 * guide points then come from its package only.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {

	@Test
	public void downloadedSpotShowsWithoutNetworkUntilDeleted() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		// Waits for 去过 in the page text before starting the download.
		Activity page = open(ViewSceneryActivity.class, spot(3, "独秀峰·王城"));
		Screens.waitUntil(() -> Screens.text(page).contains("去过"));
		page.findViewById(R.id.downloadMapBtn).performClick();
		// progress reads the progress bar's private field; 100 means the package is complete.
		Screens.waitUntil(() -> progress(page) == 100);

		HomeActivity home = open(HomeActivity.class, null);
		home.findViewById(R.id.menu_offline).performClick();
		// The row must show its name, bracketed size and finished status on consecutive lines.
		Screens.waitUntil(() -> shows(home, "独秀峰·王城", "已下载"));

		// From here the device reports no network, so the page opened next can only fill from the
		// package.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = home.findViewById(R.id.list);
		// Position 0 is the only downloaded spot; the item click needs no view.
		list.performItemClick(null, 0, 0);
		Activity offline = Screens.follow(home);
		Screens.waitUntil(() -> Screens.text(offline).contains("独秀峰拔地而起，孤峰独秀"));
		assertEquals(100, progress(offline));
		// The speaker opens the guide map, whose facilities overlay must receive points from the
		// package.
		offline.findViewById(R.id.speaker).performClick();
		MapView map = Screens.follow(offline).findViewById(R.id.bmapView);
		Screens.waitUntil(() -> guidePoints(map) > 0);

		// Clears earlier toasts so the check below cannot match an old one.
		ShadowToast.reset();
		Activity other = open(ViewSceneryActivity.class, spot(4, "故宫"));
		// Spot 4 was never downloaded, so offline it gets the network_error toast and never shows
		// its loaded text.
		Screens.waitUntil(() -> other.getString(R.string.network_error).equals(toast()));
		Screens.settle(300);
		assertFalse(Screens.text(other).contains("去过"));

		// Long-press and confirm delete the package; its folder, the offline path plus id 3, is
		// removed asynchronously, and then the list shows its empty text.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File files = new File(app.getCMOLManager().getOfflinePath() + 3);
		Screens.waitUntil(() -> !files.exists());
		assertTrue(Screens.text(home).contains("还没有下载离线景区"));
	}

	/**
	 * A download queued behind one the server is slow to send is paused from the Offline list and
	 * stays paused until started; the slow one, once it fails, is left paused too.
	 */
	@Test
	public void pausedDownloadWaitsUntilStarted() throws Exception {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		Activity page = open(ViewSceneryActivity.class, spot(1, "象鼻山"));
		Screens.waitUntil(() -> Screens.text(page).contains("去过"));
		try (ServerSocket slowServer = new ServerSocket(0)) {
			// A download pointed at a local socket that accepts but never answers stays in
			// progress, so spot 1 queues behind it.
			OfflineInfo slow = new OfflineInfo();
			slow.sid = 99;
			slow.sceneryName = "slow";
			slow.url = "http://localhost:" + slowServer.getLocalPort() + "/99.zip";
			((OfflineDownloadServiceHelper) ReflectionHelpers.getField(page, "mOfflineDownloadServiceHelper"))
					.getBoundService().add(slow);
			// accept gives up after 10 seconds, so the test fails rather than hangs if the service
			// never connects; returning means the slow download has started.
			slowServer.setSoTimeout(10000);
			Socket held = slowServer.accept();
			page.findViewById(R.id.downloadMapBtn).performClick();

			HomeActivity home = open(HomeActivity.class, null);
			home.findViewById(R.id.menu_offline).performClick();
			Screens.waitUntil(() -> Screens.text(home).contains("象鼻山"));
			ListView list = home.findViewById(R.id.list);
			// row builds a fresh view for the spot, whose pause button pauses the queued download
			// at 0%.
			row(list, "象鼻山").findViewById(R.id.btn_pause).performClick();
			Screens.waitUntil(() -> shows(home, "象鼻山", "已暂停0%"));

			// Closing the held connection fails the slow download, which must then show paused at
			// 0% too.
			held.close();
			slowServer.close();
			Screens.waitUntil(() -> shows(home, "slow", "已暂停0%"));
			Screens.settle(500);
			// Spot 1 must still have no package after the slow one left the queue, so the pause
			// held.
			assertNull(app.getCMOLManager().getSceneryDd(1));
			// Only the explicit start resumes it, after which the package is recorded.
			row(list, "象鼻山").findViewById(R.id.btn_start).performClick();
			Screens.waitUntil(() -> shows(home, "象鼻山", "已下载"));
			assertNotNull(app.getCMOLManager().getSceneryDd(1));
		}
	}

	/**
	 * A city map downloads, pauses and resumes; deleting a spot removes its city's map only when
	 * no other spot of that city is left.
	 */
	@Test
	public void cityMapGoesWithTheLastSpotOfItsCity() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		HomeActivity home = open(HomeActivity.class, null);
		Activity maps = open(OfflineMapActivity.class, null);
		ExpandableListView cities = maps.findViewById(R.id.allcitylist);
		// Group 0 of the city list must be 桂林市; its download icon starts the city map.
		View guilin = cities.getExpandableListAdapter().getGroupView(0, false, null, cities);
		assertEquals("桂林市", ((TextView) guilin.findViewById(R.id.city_name)).getText().toString());
		guilin.findViewById(R.id.downloadIcon).performClick();
		Screens.passTime(400);
		((ViewGroup) maps.findViewById(R.id.listGroup)).getChildAt(1).performClick();
		ListView mine = maps.findViewById(R.id.mymapList);
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_pause).performClick();
		Screens.passTime(1000);
		// Paused after a second, the map shows 20%; started again, two more seconds finish it.
		assertTrue(shows(maps, "桂林市", "已暂停20%"));
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_start).performClick();
		Screens.passTime(2000);
		assertTrue(shows(maps, "桂林市", "已下载"));

		// Records two finished spots in the offline history, both in 桂林, the city of the
		// downloaded map.
		for (int sid = 1; sid <= 2; sid++) {
			OfflineInfo info = new OfflineInfo();
			info.sid = sid;
			info.sceneryName = "spot" + sid;
			info.city = "桂林";
			info.status = OfflineInfo.FINISHED;
			app.getCMOLManager().addOrUpdateHistroy(info);
		}
		home.findViewById(R.id.menu_offline).performClick();
		Screens.waitUntil(() -> Screens.text(home).contains("spot2"));
		ListView list = home.findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle(500);
		// After deleting one spot, the map info for 100 is kept because another spot of the city
		// remains; deleting the second removes it.
		assertNotNull(app.getBDOLManager().getUpdateInfo(100));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> app.getBDOLManager().getUpdateInfo(100) == null);
	}

	private static Scenery spot(int id, String name) {
		// The page is given only the spot's id and name.
		Scenery spot = new Scenery();
		spot.setId(id);
		spot.setName(name);
		return spot;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Class<T> cls, Scenery spot) {
		// The spot goes under DATA only when given, so home and map screens open without extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (spot != null) {
			intent.putExtra("DATA", spot);
		}
		return (T) Screens.open(intent);
	}

	private static int progress(Activity page) {
		return ReflectionHelpers.getField(page.findViewById(R.id.offline_progress), "progress");
	}

	/**
	 * Counts the points of the first facilities overlay, or 0 before one exists, so callers wait
	 * for more than 0.
	 */
	private static int guidePoints(MapView map) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof FacilitiesOverlay) {
				return ((FacilitiesOverlay) overlay).getFacilities().size();
			}
		}
		return 0;
	}

	/** The row of the Offline list that shows the named spot. */
	private static View row(ListView list, String name) {
		// Each row view is built anew from the adapter, and the first row whose spot name matches
		// is returned; with no match the test fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((OfflineInfo) list.getAdapter().getItem(i)).sceneryName)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Whether a row shows the name, its size in brackets, then the status. */
	private static boolean shows(Activity activity, String name, String status) {
		// (?s) lets .* span lines, so text holding 象鼻山, then (12M), then 已暂停0% on separate lines
		// matches that name and status.
		return Screens.text(activity).matches("(?s).*" + name + "\\n\\([^)]*\\)\\n" + status + ".*");
	}

	/** The text of the last toast (MyToast shows its text in its own view). */
	private static String toast() {
		// Null before any toast, so the equals check in a wait stays false instead of throwing.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void offlinePageBackFromTheBackStackLeavesNoBindingBehind() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		HomeActivity home = open(HomeActivity.class, null);
		home.findViewById(R.id.menu_offline).performClick();
		Screens.passTime(100);
		FragmentManager fm = home.getSupportFragmentManager();
		// Keeps the first Offline fragment's service connection for the check at the end.
		Object first = ReflectionHelpers.getField(ReflectionHelpers.getField(fm.findFragmentById(R.id.fragment),
				"mOfflineDownloadServiceHelper"), "mConnection");
		// Replacing with About on the back stack and popping it back rebuilds the Offline page;
		// after switching home, the first connection must no longer be bound.
		fm.beginTransaction().replace(R.id.fragment, AboutFragment.newInstance()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		home.findViewById(R.id.menu_home).performClick();
		Screens.passTime(100);
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(first));
	}
}
