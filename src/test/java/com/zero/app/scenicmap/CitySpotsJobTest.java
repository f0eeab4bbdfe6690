/*
 * Robolectric tests that drive the city spot screens with clicks, item clicks and synthetic
 * touches, then check the lists, started intents, results and toasts they produce. Each test opens
 * a screen through Screens, waits with Screens.waitUntil for loads that finish later, and uses
 * Screens.follow to take up whichever activity the last one started. The @Before step clears the
 * location system property so every test starts from the same default position. One test picks
 * another city through the app's selected city instead. Three private helpers build a swipe and a
 * tap from raw MotionEvents and read the latest toast's text.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.CityScActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.NearbyScenicActivity;
import com.zero.app.scenicmap.activity.NearbyScenicActivityH;
import com.zero.app.scenicmap.activity.SearchActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.activity.ViewSceneryActivity;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.Provinces;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue "Browse and search a city's scenic spots": CityScActivity from Home, its city picker and
 * paged list, SearchActivity, and the NearbyScenicActivity screens, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySpotsJobTest {

	/** The device stands at the location stand-in's default place (in 桂林), whatever a test before set. */
	@Before
	public void defaultPlace() {
		// Clearing the property, rather than setting a value, means a place set by an earlier test
		// in the same JVM cannot carry over, and the screens fall back to their default position.
		System.clearProperty("baidu.location");
	}

	@Test
	public void anotherCityListsItsSpotsPageByPageAndSearchFindsASpotAndUsers() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		// Screens.follow needs the click first, because it picks up the activity that the previous
		// screen started.
		HomeActivity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.btn_sc).performClick();
		CityScActivity city = Screens.follow(home);
		final ListView list = city.findViewById(R.id.scList);
		// Waiting for both a spot name and the province names in picker order means the spot list
		// and the city picker have both loaded before the picker is used.
		Screens.waitUntil(() -> Screens.text(city).contains("象鼻山") && Screens.text(city).contains("北京\n广西\n桂林\n浙江\n"));

		ExpandableListView picker = city.findViewById(R.id.cityList);
		// The group index of 北京 is found by scanning names, so the test does not depend on where
		// the server puts that province.
		int beijing = 0;
		while (!"北京".equals(((Provinces) picker.getExpandableListAdapter().getGroup(beijing)).getName())) {
			beijing++;
		}
		// getPackedPositionForGroup and then getFlatListPosition turn the group index into the
		// flat list position that performItemClick expects. This stays correct even if other
		// groups are expanded.
		picker.performItemClick(null, picker.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(beijing)), 0);
		Screens.waitUntil(() -> Screens.text(city).contains("故宫\n天坛\n"));
		// The first page holds 10 rows. After the swipe the count becomes 12, so the second page
		// brings 2 rows, and the load_finish toast reports that nothing more follows.
		assertEquals(10, list.getAdapter().getCount());
		swipeToEnd(list);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 12);
		// Position 10 is the first row of the second page.
		assertEquals("香山公园", ((Scenery) list.getAdapter().getItem(10)).getName());
		assertEquals(city.getString(R.string.load_finish), toast());

		city.findViewById(R.id.searchBtn).performClick();
		final SearchActivity search = Screens.follow(city);
		EditText input = search.findViewById(R.id.input);
		input.setText("鼻山");
		search.findViewById(R.id.search_button).performClick();
		final ListView found = search.findViewById(R.id.list);
		Screens.waitUntil(() -> Screens.text(search).contains("象鼻山"));
		found.performItemClick(found.getChildAt(0), 0, 0);
		ViewSceneryActivity spot = Screens.follow(search);
		assertEquals("象鼻山", ((TextView) spot.findViewById(R.id.sc_name)).getText().toString());

		// Part of a nickname finds its users; a row opens that user's profile, the own row the own one.
		String part = Screens.unique("同行");
		Token other = Screens.signIn();
		// The test treats the later sign-in as the app's own user: row 1, the one for me, must
		// open with STATE ME.
		Token me = Screens.signIn();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		client.uploadHead("小" + part, 0, "", "", other.token, null);
		client.uploadHead(part + "本人", 0, "", "", me.token, null);
		// Because me follows other, other's profile shows a fans count of 1 further down.
		client.followUser(me.user.uid, other.user.uid);
		input.setText(part);
		search.findViewById(R.id.search_button).performClick();
		// Checking the child count as well as the adapter count makes sure getChildAt(0) and
		// getChildAt(1) exist before they are clicked.
		Screens.waitUntil(() -> found.getAdapter().getCount() == 2 && found.getChildCount() == 2);
		assertEquals(other.user.uid, ((User) found.getAdapter().getItem(0)).uid);
		found.performItemClick(found.getChildAt(0), 0, 0);
		UserActivity profile = Screens.follow(search);
		Screens.waitUntil(() -> ((TextView) profile.findViewById(R.id.fansNum)).getText().toString().equals("1"));
		assertTrue(Screens.text(profile).contains("小" + part));
		found.performItemClick(found.getChildAt(1), 1, 0);
		UserActivity own = Screens.follow(search);
		assertEquals(UserActivity.ME, own.getIntent().getIntExtra("STATE", 0));
		Screens.waitUntil(() -> Screens.text(own).contains(part + "本人"));

		// A unique text that matches nothing should empty the adapter and bring up the
		// no_search_result toast.
		input.setText(Screens.unique("无此景点"));
		search.findViewById(R.id.search_button).performClick();
		Screens.waitUntil(() -> found.getAdapter().getCount() == 0);
		assertEquals(search.getString(R.string.no_search_result), toast());
	}

	@Test
	public void nearbyScreensListTheCurrentCitysSpots() {
		final NearbyScenicActivity nearby = Screens.open(new Intent(RuntimeEnvironment.getApplication(), NearbyScenicActivity.class));
		final ListView list = nearby.findViewById(R.id.list);
		// With the default position the current city has 3 spots. The child count check waits
		// until rows are laid out, so getChildAt(0) is not null.
		Screens.waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() > 0);
		assertEquals("独秀峰·王城", ((Scenery) list.getAdapter().getItem(2)).getName());
		// tap delivers a down and up pair to the row's image, so the view's touch handling runs,
		// not only a click listener.
		tap(list.getChildAt(0).findViewById(R.id.scenicIv));
		Intent open = Screens.started(nearby);
		assertEquals(ViewSceneryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("象鼻山", ((Scenery) open.getSerializableExtra("DATA")).getName());

		// The paged variant does not start a screen. It finishes with RESULT_OK and hands the
		// chosen spot back in the SCENERY extra.
		final NearbyScenicActivityH pages = Screens.open(new Intent(RuntimeEnvironment.getApplication(), NearbyScenicActivityH.class));
		final ViewPager pager = pages.findViewById(R.id.viewpager);
		Screens.waitUntil(() -> pager.getAdapter() != null);
		// (?s) lets the dot match line breaks, so the pattern checks that the three names appear
		// in this order across the lines of text.
		assertTrue(Screens.text(pages).matches("(?s).*象鼻山.*漓江.*独秀峰·王城.*"));
		// findViewById on the pager returns the first matching image it finds, which the test
		// expects to be the first page's spot.
		pager.findViewById(R.id.scenicIv).performClick();
		assertTrue(pages.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
		assertEquals("象鼻山", ((Scenery) shadowOf(pages).getResultIntent().getSerializableExtra("SCENERY")).getName());
	}

	@Test
	public void theNearbyShortcutFollowsTheLocationFix() {
		CityScActivity noFix = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CityScActivity.class));
		final ListView list = noFix.findViewById(R.id.scList);
		Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Opened directly rather than from Home, the city list has no location fix, so the nearby
		// shortcut stays GONE even after the 3 spots load.
		assertEquals(View.GONE, noFix.findViewById(R.id.nearby).getVisibility());

		HomeActivity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.btn_sc).performClick();
		final CityScActivity city = Screens.follow(home);
		// The shortcut becomes visible only once the fix arrives, which happens asynchronously, so
		// the test waits for it.
		Screens.waitUntil(() -> city.findViewById(R.id.nearby).getVisibility() == View.VISIBLE);
		city.findViewById(R.id.nearby).performClick();
		Scenery here = (Scenery) Screens.started(city).getSerializableExtra("DATA");
		// From the default position the shortcut opens 独秀峰·王城.
		assertEquals("独秀峰·王城", here.getName());
	}

	/** A finger drags the list up to its end, stops, and lifts. */
	private static void swipeToEnd(ListView list) {
		long down = SystemClock.uptimeMillis();
		// The press starts at the horizontal centre, 10 px above the list's bottom edge, so the
		// drag can move upwards across the whole list.
		int x = list.getWidth() / 2;
		int y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The loop makes at most 40 moves of 30 px, 16 ms apart, which is a drag of up to 1200 px.
		// It stops early once the last row is visible.
		for (int i = 0; i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			Screens.passTime(16);
			y -= 30;
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// A 200 ms pause and then a move to the same spot leave no speed for a fling, so the list
		// stays where the finger lifts.
		Screens.passTime(200);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events fall at (1, 1) inside the view, and the up comes 50 ms after the down, short
		// enough to count as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String toast() {
		// If no toast has been shown, getLatestToast returns null and this throws a
		// NullPointerException.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/**
	 * A next page that fails without network takes its loading row away, and scrolling on brings
	 * that same page; a row reused for a spot without pictures shows none of the last one's.
	 */
	@Test
	public void aFailedNextPageComesOnTheNextScrollAndRowsShowNoOldPicture() {
		((CloudMapsApp) RuntimeEnvironment.getApplication()).setSelectCity("北京");
		// The city must be selected before the screen opens, because the list loads that city's
		// spots when it is created.
		CityScActivity city = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CityScActivity.class));
		final ListView list = city.findViewById(R.id.scList);
		Screens.waitUntil(() -> Screens.text(city).contains("故宫\n天坛\n"));
		// Rows 0 and 1 are bound into the same recycled view to check that scenicIv keeps no
		// picture from the earlier spot.
		Screens.assertReboundRowShowsNoPicture(list, 0, 1, R.id.scenicIv);
		Screens.loadMoreAfterNoNetwork(city, city, list);
		// 12 is the same 10 plus 2 total as in the first test, so the retried page is the one that
		// failed.
		Screens.waitUntil(() -> list.getAdapter().getCount() == 12);
	}
}
