/*
 * Drives the older city map screen and the screens it opens under Robolectric, the way a user
 * would. Each test opens the map or a viewer, clicks views by id, and lets background work finish
 * with Screens.waitUntil or Screens.passTime. It then checks visible text, started intents, spoken
 * lines, overlay points or the server log. setUp saves the default Locale and resets MapScreens
 * before any screen opens, and tearDown restores the locale after the language tests. The private
 * helpers type searches, read rows and province groups, compare points in E6 integers, and build
 * viewers for the gatePoint and palacePoint fixtures.
 */
package com.zero.app.scenicmap;

import static com.zero.app.scenicmap.MapScreens.items;
import static com.zero.app.scenicmap.MapScreens.names;
import static com.zero.app.scenicmap.MapScreens.spoken;
import static com.zero.app.scenicmap.MapScreens.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TextItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.umeng.message.UmengRegistrar;
import com.zero.app.scenicmap.activity.ChooseCityActivity;
import com.zero.app.scenicmap.activity.GoogleViewSceneryActivity;
import com.zero.app.scenicmap.activity.HotSceneryActivity;
import com.zero.app.scenicmap.activity.IflytekViewSceneryActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MainActivity;
import com.zero.app.scenicmap.activity.SearchResultActivity;
import com.zero.app.scenicmap.activity.SettingActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bd.FacilityOverlayItem;
import com.zero.app.scenicmap.bd.MKPoiInfoOverlay;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.widget.SortModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Issue 12: the older city map (MainActivity) with its search, viewers, hot list and city picker,
 * driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class CityMapJobTest {

	/**
	 * The Robolectric application cast to CloudMapsApp, so tests can set the selected city and
	 * token and read the city's sceneries and listeners directly.
	 */
	private CloudMapsApp app;
	/**
	 * Default locale captured in setUp, so tearDown can put it back whatever language a test
	 * picked.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		locale = Locale.getDefault();
		// Runs before any screen is opened, so every test begins from MapScreens' reset state.
		MapScreens.reset();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale); // the map applies the chosen language to the whole JVM
	}

	@Test
	public void cityMapShowsNearbySpotsSearchesSpeaksAndLoadsAnotherCitysHotList() throws Exception {
		MainActivity main = MapScreens.openCityMap();
		// Before a refresh the map holds only city spots; refresh adds the guide points inside
		// 独秀峰·王城, which arrive later, hence the polling wait.
		assertTrue(names(main).containsAll(Arrays.asList("象鼻山", "漓江", "独秀峰·王城")));
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).containsAll(Arrays.asList("王城正门", "靖江王府", "独秀峰")));

		// rows joins each row's text1 and text2 and skips empty ones. 象鼻 yields one spot with no
		// second line, while 桂林站 yields a name plus an address line.
		assertEquals("象鼻山\n", rows(search(main, "象鼻")));
		assertEquals("桂林站\n象山区中山南路\n", rows(search(main, "桂林站")));

		// Walking into the spot makes the map open the iflytek viewer by itself. Screens.follow
		// takes that viewer.
		walkTo(main, 25.2851, 110.2828); // in 独秀峰·王城, at 靖江王府
		IflytekViewSceneryActivity viewer = Screens.follow(main);
		Screens.waitUntil(() -> Screens.text(viewer).contains("独秀峰拔地而起"));
		viewer.findViewById(R.id.play_button).performClick();
		// Twenty simulated seconds let both lines finish: first the spot's intro, then 靖江王府's text
		// (the same rtext as palacePoint). The voice-setting test expects only the intro.
		Screens.passTime(20000);
		assertEquals(Arrays.asList("独秀峰拔地而起，孤峰独秀，山下靖江王城是明代藩王府邸。",
				"明代靖江王的府邸，历经十一代十四位藩王。"), spoken());
		assertTrue(Screens.text(viewer).contains("靖江王府"));

		main.findViewById(R.id.item_nearby_scenic).performClick();
		HotSceneryActivity hot = Screens.follow(main);
		Screens.waitUntil(() -> Screens.text(hot).contains("独秀峰·王城"));
		hot.findViewById(R.id.city).performClick();
		// The intent is kept so the chooser's result can be handed back to hot against this same
		// request.
		Intent pick = Screens.started(hot);
		ChooseCityActivity choose = Screens.open(pick);
		ExpandableListView provinces = (ExpandableListView) choose.findViewById(R.id.list);
		Screens.waitUntil(() -> provinces.getExpandableListAdapter() != null);
		// Province names in adapter order, read from SortModel groups; index 2 is 浙江.
		assertEquals(Arrays.asList("北京", "广西", "浙江"), groups(provinces));
		// A province with cities only expands on a group click and does not finish. The child
		// click at (2,0) then returns CITY=杭州.
		provinces.performItemClick(null, provinces.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
		assertTrue(provinces.isGroupExpanded(2) && !choose.isFinishing());
		provinces.performItemClick(null, provinces.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		assertEquals("杭州", shadowOf(choose).getResultIntent().getStringExtra("CITY"));
		// The chooser runs apart from hot, so its result intent is delivered to hot by hand.
		shadowOf(hot).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		Screens.waitUntil(() -> Screens.text(hot).contains("西湖"));
		// The hot list is replaced, not appended: 桂林's 象鼻山 must be gone once 杭州's 西湖 shows.
		assertFalse(Screens.text(hot).contains("象鼻山"));
		// 北京 has no cities under it: the province itself is the city.
		hot.findViewById(R.id.city).performClick();
		pick = Screens.started(hot);
		ChooseCityActivity again = Screens.open(pick);
		ExpandableListView list = (ExpandableListView) again.findViewById(R.id.list);
		Screens.waitUntil(() -> list.getExpandableListAdapter() != null);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		// For 北京 a single group click finishes the chooser at once. The next load replaces 西湖 with
		// 故宫.
		assertTrue(again.isFinishing());
		shadowOf(hot).receiveResult(pick, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		Screens.waitUntil(() -> Screens.text(hot).contains("故宫"));
		assertFalse(Screens.text(hot).contains("西湖"));

		String device = UmengRegistrar.getRegistrationId(app);
		// The analytics report is sent in the background, so the test polls the server log for a
		// line naming this device's registration id.
		Screens.waitUntil(() -> MapScreens.serverLog().contains("analytics report from device " + device + " (website)"));
	}

	@Test
	public void aMarkerOpensTheViewerWithItsPointsAndTheFilterHidesCategories() {
		MainActivity main = MapScreens.openCityMap();
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).contains("靖江王府"));
		FacilityOverlayItem marker = null;
		// The loop keeps the last FacilityOverlayItem on the map, which is one of the guide points
		// loaded by the refresh.
		for (Object item : items(main)) {
			if (item instanceof FacilityOverlayItem) {
				marker = (FacilityOverlayItem) item;
			}
		}
		// Tapping at the marker's point must start the iflytek viewer carrying the marker's own
		// facilities as the LIST extra.
		Intent viewer = MapScreens.tap(main, marker.getPoint());
		assertEquals(IflytekViewSceneryActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(marker.getFacilities(), viewer.getSerializableExtra("LIST"));

		main.findViewById(R.id.item_filter).performClick();
		PoiFilterDialog filter = (PoiFilterDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) ((ViewGroup) filter.findViewById(android.R.id.content)).getChildAt(0);
		// Grid position 2 is category 4. Afterwards 靖江王府 (category 4, like palacePoint) is hidden,
		// while 王城正门 (category 7, like gatePoint) stays.
		grid.performItemClick(null, 2, 2); // category 4: the sights
		filter.dismiss();
		// The filter takes effect on the map only after a little simulated time.
		Screens.passTime(100);
		assertFalse(names(main).contains("靖江王府"));
		assertTrue(names(main).contains("王城正门"));
	}

	@Test
	public void voiceInputIsSearched() {
		MainActivity main = MapScreens.openCityMap();
		// The recognised text comes from this system property. It is cleared right after the
		// click, so later tests see no voice result.
		System.setProperty("iflytek.iat.result", "西湖");
		main.findViewById(R.id.searchbox_voice).performClick();
		System.clearProperty("iflytek.iat.result");
		Screens.passTime(100);
		// Voice input only fills the search box; the submit click is still needed to run the
		// search.
		assertEquals("西湖", ((EditText) main.findViewById(R.id.searchbox_input)).getText().toString());
		main.findViewById(R.id.searchbox_submit).performClick();
		Screens.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("西湖\n", rows(Screens.follow(main)));
	}

	@Test
	public void aChosenRouteIsDrawnFromItsFirstToItsLastPoint() {
		MainActivity main = MapScreens.openCityMap();
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).contains("靖江王府"));
		main.findViewById(R.id.item_route).performClick();
		// The route click opens a list dialog whose first entry is 王城游览线.
		ListView routes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("王城游览线", routes.getAdapter().getItem(0));
		routes.performItemClick(null, 0, 0);
		RouteOverlay route = null;
		// Keeps the last RouteOverlay found among the map's overlays.
		for (Overlay overlay : ((MapView) main.findViewById(R.id.bmapView)).getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				route = (RouteOverlay) overlay;
			}
		}
		Facility first = MapScreens.point(main, "王城正门"), last = MapScreens.point(main, "独秀峰");
		// Guide points are stored in WGS84 and drawn in Baidu coordinates. The expected ends are
		// converted with LatLonUtil.fromWgs84ToBaidu and compared as E6 integers rather than
		// doubles.
		assertEquals(e6(LatLonUtil.fromWgs84ToBaidu(first.getLat(), first.getLng())), e6(route.getItem(0).getPoint()));
		assertEquals(e6(LatLonUtil.fromWgs84ToBaidu(last.getLat(), last.getLng())), e6(route.getItem(1).getPoint()));
	}

	@Test
	public void gotoMapFromTheViewerShowsThatSpotsPoints() {
		// Built through its own controller instead of openCityMap, so the goto intent can later be
		// delivered with newIntent.
		ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		Activity results = search(map.get(), "西湖");
		((ListView) results.findViewById(R.id.list)).performItemClick(null, 0, 0);
		IflytekViewSceneryActivity viewer = Screens.follow(results);
		Screens.waitUntil(() -> Screens.text(viewer).contains("西湖三面环山"));
		viewer.findViewById(R.id.goto_btn).performClick();
		map.newIntent(Screens.started(viewer)); // the map is the task's root, so it gets the intent
		// After the goto intent, the map shows 西湖's inner points instead of the first city's.
		Screens.waitUntil(() -> names(map.get()).containsAll(Arrays.asList("断桥残雪", "雷峰塔")));
	}

	@Test
	public void inEnglishASpotOpensTheGoogleViewerAndCitiesShowInPinyin() {
		MainActivity main = MapScreens.openCityMap();
		// Choosing en restarts the map in English. Screens.follow takes the new MainActivity.
		main.findViewById(R.id.lang_btn).performClick();
		main.findViewById(R.id.en).performClick();
		MainActivity english = Screens.follow(main);
		english.findViewById(R.id.item_nearby_scenic).performClick();
		HotSceneryActivity hot = Screens.follow(english);
		Screens.waitUntil(() -> Screens.text(hot).contains("Elephant Trunk Hill"));
		// In English, spot names show in English and city names in pinyin, e.g. gui lin.
		assertTrue(Screens.text(hot).contains("gui lin"));
		ListView rows = (ListView) hot.findViewById(R.id.list);
		rows.performItemClick(null, 0, 0);
		// In English, a hot row opens the Google viewer, not the iflytek one.
		assertEquals(GoogleViewSceneryActivity.class.getName(), Screens.started(hot).getComponent().getClassName());
	}

	@Test
	public void theVoiceGuideSettingStopsAutomaticSpeech() {
		MainActivity main = MapScreens.openCityMap();
		main.findViewById(R.id.item_setting).performClick();
		SettingActivity settings = Screens.follow(main);
		// Turns the voice guide setting off before any spot is reached.
		settings.findViewById(R.id.voice_switch).performClick();
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).contains("靖江王府"));
		walkTo(main, 25.2851, 110.2828);
		IflytekViewSceneryActivity viewer = Screens.follow(main);
		Screens.waitUntil(() -> Screens.text(viewer).contains("独秀峰拔地而起"));
		viewer.findViewById(R.id.play_button).performClick();
		Screens.passTime(20000);
		// With the guide off, play speaks only the spot's intro. The category-4 point that would
		// speak by itself stays silent, though its name still shows.
		assertEquals(Arrays.asList("独秀峰拔地而起，孤峰独秀，山下靖江王城是明代藩王府邸。"), spoken());
		assertTrue(Screens.text(viewer).contains("靖江王府"));
	}

	@Test
	public void meOpensLoginOrTheUsersPage() {
		MainActivity main = MapScreens.openCityMap();
		main.findViewById(R.id.item_me).performClick();
		// Without a sign-in, me opens login; after Screens.signIn, the same click opens the user's
		// page.
		assertEquals(LoginActivity.class.getName(), Screens.started(main).getComponent().getClassName());
		Screens.signIn();
		main.findViewById(R.id.item_me).performClick();
		assertEquals(UserActivity.class.getName(), Screens.started(main).getComponent().getClassName());
	}

	/** Types the text in the map's search box and searches; the result screen it opened. */
	private static Activity search(MainActivity main, String text) {
		((EditText) main.findViewById(R.id.searchbox_input)).setText(text);
		// The result screen opens only after the search runs in the background, hence the wait for
		// a started activity before following it.
		main.findViewById(R.id.searchbox_submit).performClick();
		Screens.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity result = Screens.follow(main);
		assertEquals(SearchResultActivity.class, result.getClass());
		return result;
	}

	/** The texts of a result screen's rows. */
	private static String rows(Activity results) {
		// Reads only the row views the list has laid out, not the adapter's full count.
		ListView list = (ListView) results.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] {android.R.id.text1, android.R.id.text2}) {
				TextView text = (TextView) list.getChildAt(i).findViewById(id);
				// A row without a second line gives only its name, e.g. "象鼻山\n".
				if (text.getText().length() > 0) {
					sb.append(text.getText()).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Formats a point as "latE6,lngE6", e.g. 25285100,110282800, so equal positions compare as
	 * equal strings.
	 */
	private static String e6(GeoPoint p) {
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> names = new ArrayList<String>();
		// Casts each group to SortModel; the chooser's adapter is expected to hold those.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			names.add(((SortModel) list.getExpandableListAdapter().getGroup(i)).getName());
		}
		return names;
	}

	@Test
	public void aPlaceFoundOnTheMapHasItsLabelOnItsMarker() {
		MainActivity main = MapScreens.openCityMap();
		// The overlay is read before the search, so the same object is inspected after it. The
		// first label's position must equal the first marker's position, with no second conversion
		// for a place already in map coordinates.
		MKPoiInfoOverlay found = ReflectionHelpers.getField(main, "mPoiOverlay");
		search(main, "桂林站"); // a map place, already in the map's own system
		List<TextItem> labels = ReflectionHelpers.getField(ReflectionHelpers.getField(found, "textOverlay"), "texts");
		assertEquals(e6(found.getItem(0).getPoint()), e6(labels.get(0).pt));
	}

	/**
	 * A next page of the hot list that fails comes on the next scroll, and its loading row opens
	 * nothing; a row reused for a spot without pictures shows none of the last one's.
	 */
	@Test
	public void aFailedHotPageComesOnTheNextScrollAndItsLoadingRowOpensNothing() {
		// With 北京 selected, the first page fills 10 rows; after a page fails without network, the
		// next scroll brings the total to 12.
		app.setSelectCity("北京");
		HotSceneryActivity hot = Screens.open(new Intent(app, HotSceneryActivity.class));
		ListView list = (ListView) hot.findViewById(R.id.list);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 10);
		// Rebinds a row with another spot and checks that scenicIv keeps no picture from the spot
		// shown before.
		Screens.assertReboundRowShowsNoPicture(list, 0, 1, R.id.scenicIv);
		Screens.loadMoreAfterNoNetwork(hot, hot, list);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void aViewerGivenNoPointsCloses() {
		// A viewer started with an empty LIST finishes at once and binds no service.
		ActivityController<IflytekViewSceneryActivity> none = viewer(IflytekViewSceneryActivity.class);
		assertTrue(none.get().isFinishing());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The empty viewer is torn down before the next viewer is built.
		none.pause().stop().destroy();
		ActivityController<IflytekViewSceneryActivity> viewer = viewer(IflytekViewSceneryActivity.class, gatePoint);
		// An empty LIST sent as a CHANGE also finishes a viewer that already had a point.
		viewer.newIntent(new Intent(app, IflytekViewSceneryActivity.class).putExtra("LIST", new ArrayList<SPoint>()).putExtra("CHANGE", true));
		assertTrue(viewer.get().isFinishing());
	}

	@Test
	public void playSpeaksAfterAPauseWithNothingPlayingAndNotAfterAChangeOrPauseDuringTheChime() {
		IflytekViewSceneryActivity gate = viewer(IflytekViewSceneryActivity.class, gatePoint).get();
		// Per the inline note, the account click pauses speech a second later. Two seconds on,
		// play with nothing playing must speak gatePoint's text.
		gate.findViewById(R.id.account).performClick(); // the speech pauses a second later
		Screens.passTime(2000);
		gate.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		assertEquals(Arrays.asList(gatePoint.getRtext()), spoken());

		// ShadowLog is cleared before the second part, whose check expects nothing spoken.
		ShadowLog.reset();
		ActivityController<IflytekViewSceneryActivity> changed = viewer(IflytekViewSceneryActivity.class, palacePoint);
		changed.newIntent(new Intent(app, IflytekViewSceneryActivity.class)
				.putExtra("LIST", new ArrayList<SPoint>(Arrays.asList(gatePoint))).putExtra("CHANGE", true));
		// palacePoint is category 4 and would speak by itself, but the change to gatePoint comes
		// first, so ten seconds later nothing has been spoken.
		Screens.passTime(10000);
		assertTrue(spoken().isEmpty());

		IflytekViewSceneryActivity paused = viewer(IflytekViewSceneryActivity.class, palacePoint).get();
		// Two play clicks ten seconds apart on a fresh palace viewer end with palacePoint's text
		// spoken exactly once.
		paused.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		paused.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		assertEquals(Arrays.asList(palacePoint.getRtext()), spoken());
	}

	@Test
	public void inEnglishPlayStartsAfterAPauseWithNothingPlayingAndAChangeStopsTheOldAudio() {
		GoogleViewSceneryActivity gate = viewer(GoogleViewSceneryActivity.class, gatePoint).get();
		// The viewer's mediaPlayer field is read by reflection to watch its playback state.
		MediaPlayer gatePlayer = ReflectionHelpers.getField(gate, "mediaPlayer");
		gate.findViewById(R.id.account).performClick();
		Screens.passTime(2000);
		gate.findViewById(R.id.play_button).performClick();
		Screens.passTime(2000);
		// After the pause and play clicks, gate's player must reach the playing state.
		Screens.waitUntil(gatePlayer::isPlaying);

		ActivityController<GoogleViewSceneryActivity> palace = viewer(GoogleViewSceneryActivity.class, palacePoint);
		MediaPlayer player = ReflectionHelpers.getField(palace.get(), "mediaPlayer");
		Screens.passTime(2000);
		Screens.waitUntil(player::isPlaying);
		palace.newIntent(new Intent(app, GoogleViewSceneryActivity.class)
				.putExtra("LIST", new ArrayList<SPoint>(Arrays.asList(gatePoint))).putExtra("CHANGE", true));
		// Checked with no time passed: the change must stop the old player at once.
		assertFalse(player.isPlaying());
	}

	@Test
	public void cancellingAFavouriteAfterLoggingOutOpensLogin() {
		Screens.signIn();
		MapScreens.openCityMap();
		// Opening the map first fills the app's city sceneries; the first one is used as the
		// favourite.
		SPoint spot = app.getCitySceneries().get(0);
		IflytekViewSceneryActivity viewer = viewer(IflytekViewSceneryActivity.class, spot).get();
		Screens.waitUntil(() -> Screens.text(viewer).contains(spot.getName()));
		viewer.findViewById(R.id.favoriteBtn).performClick();
		View cancel = viewer.findViewById(R.id.cancelfavoriteBtn);
		Screens.waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
		// With the token cleared, cancelling the favourite must send the user to login.
		app.setToken(null); // logged out on another screen
		// Cleared so Screens.started returns the intent started by the cancel click, not an
		// earlier one.
		shadowOf(viewer).clearNextStartedActivities();
		cancel.performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(viewer).getComponent().getClassName());

		GoogleViewSceneryActivity english = viewer(GoogleViewSceneryActivity.class, spot).get();
		// The English viewer needs the same sign-in for cancel.
		english.findViewById(R.id.cancelfavoriteBtn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(english).getComponent().getClassName());
	}

	@Test
	public void sosBeforeTheFirstFixStillCalls() {
		// Both values are Double.MIN_VALUE, which the inline note marks as no fix yet; the SOS
		// call must still be placed.
		System.setProperty("baidu.location", "4.9E-324,4.9E-324"); // no fix yet
		MainActivity main = Screens.open(new Intent(app, MainActivity.class));
		Screens.signIn();
		main.findViewById(R.id.sos_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertEquals("tel:120", Screens.started(main).getData().toString());
	}

	@Test
	public void anotherLanguageReleasesTheOldMap() {
		ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		// The bound service count before the switch. Destroying the old map must bring it back,
		// and must also remove the old map from the app's spot-list listeners.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		old.get().findViewById(R.id.lang_btn).performClick();
		old.get().findViewById(R.id.en).performClick();
		Screens.follow(old.get());
		old.pause().stop().destroy();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
		assertFalse(app.onScenicSpotListChangedListeners.contains(old.get()));
	}

	/**
	 * Fixtures for the viewer tests: gatePoint is category 7 and stays silent until played, while
	 * palacePoint is category 4.
	 */
	private final Facility gatePoint = point("王城正门", "靖江王城的正门。", 7);
	private final Facility palacePoint = point("靖江王府", "明代靖江王的府邸，历经十一代十四位藩王。", 4);

	/** A guide point as the server sends it; one of category 4 speaks by itself. */
	private static Facility point(String name, String rtext, int category) {
		// Only name, rtext and category are set; the viewer tests need nothing else.
		Facility point = new Facility();
		point.setName(name);
		point.setRtext(rtext);
		point.setCategory(category);
		return point;
	}

	/** The viewer the map opens for the points. */
	private <T extends Activity> ActivityController<T> viewer(Class<T> cls, SPoint... points) {
		// Points go in as an ArrayList under LIST, the extra the viewers read. With no points the
		// list is empty, which makes the viewer finish.
		return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("LIST", new ArrayList<SPoint>(Arrays.asList(points)))).setup();
	}
}
