/*
 * Robolectric tests of a spot's guide map and its commentary, SOS, language and notice screens.
 * Most tests reach the map through openGuideMap, which clicks through the city list, the spot page
 * and its speaker button, and then waits for markers. MapScreens moves the device position
 * (walkTo), finds markers and points, taps map positions and reads what the speech engine said
 * (spoken). setUp resets MapScreens before each test, and two tests call ShadowLog.reset before a
 * later spoken() check so that check sees only speech after it. Commentary screens are built from
 * intents, through commentary() or Robolectric controllers, so a test can drive and end their
 * lifecycle itself.
 */
package com.zero.app.scenicmap;

import static com.zero.app.scenicmap.MapScreens.items;
import static com.zero.app.scenicmap.MapScreens.names;
import static com.zero.app.scenicmap.MapScreens.point;
import static com.zero.app.scenicmap.MapScreens.spoken;
import static com.zero.app.scenicmap.MapScreens.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.CityScActivity;
import com.zero.app.scenicmap.activity.ClusterListActivity;
import com.zero.app.scenicmap.activity.GoogleTtsActivity;
import com.zero.app.scenicmap.activity.IflytekTtsActivity;
import com.zero.app.scenicmap.activity.IflytekViewSceneryActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MainActivity;
import com.zero.app.scenicmap.activity.NoticeTtsActivity;
import com.zero.app.scenicmap.activity.ScMapActivity;
import com.zero.app.scenicmap.bd.FacilityOverlayItem;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.SceneryDetail;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.util.LatLonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 11: a spot's guide map (ScMapActivity) with its spoken commentary screens, SOS, language
 * and the server's notices, driven from the city's spot list as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideMapJobTest {

	/**
	 * Set in setUp, so each test reads the application object of its own run.
	 */
	private CloudMapsApp app;

	@Before
	public void setUp() throws Exception {
		app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		// Clears helper state such as the position and recorded speech, so nothing from an earlier
		// test is seen.
		MapScreens.reset();
	}

	@Test
	public void guideMapSpeaksEachPointOnceSwitchesLanguageAndSendsSos() throws Exception {
		ScMapActivity map = openGuideMap();
		// names lists the markers' names, and guide points and facilities such as 卫生间 must both
		// appear.
		assertTrue(names(map).containsAll(Arrays.asList("王城正门", "售票处", "独秀峰", "靖江王府", "小卖部", "卫生间")));

		walkTo(map, 25.2851, 110.2828); // inside 靖江王府's 60 m
		// Entering a guide point's radius starts its commentary screen by itself, without any tap.
		Intent commentary = Screens.started(map);
		assertEquals(IflytekTtsActivity.class.getName(), commentary.getComponent().getClassName());
		// A controller is used rather than Screens.open so the screen can be paused, stopped and
		// destroyed explicitly further down.
		ActivityController<IflytekTtsActivity> tts = Robolectric.buildActivity(IflytekTtsActivity.class, commentary).setup();
		// Ten seconds of looper time let the whole sentence finish, so spoken() holds exactly that
		// sentence.
		Screens.passTime(10000);
		assertTrue(Screens.text(tts.get()).contains("靖江王府"));
		assertEquals(Arrays.asList("明代靖江王的府邸，历经十一代十四位藩王。"), spoken());
		tts.pause().stop().destroy();
		walkTo(map, 25.2900, 110.2950);
		walkTo(map, 25.2851, 110.2828);
		// Leaving and re-entering the same radius starts nothing, so each point speaks only once
		// per visit to the map.
		assertNull(shadowOf(map).getNextStartedActivity());

		map.findViewById(R.id.lang_btn).performClick();
		map.findViewById(R.id.en).performClick();
		// Choosing English starts a new ScMapActivity. waitForPoints waits for its markers and
		// clears intents started while it loaded.
		ScMapActivity english = waitForPoints(Screens.follow(map));
		english.findViewById(R.id.zoomInBtn).performClick();
		english.findViewById(R.id.zoomInBtn).performClick();
		Screens.passTime(100); // single markers at the largest zoom
		// The point's WGS84 position is converted to the map's coordinates before the tap. In
		// English a point opens GoogleTtsActivity instead of the Iflytek screen.
		Intent google = MapScreens.tap(english, LatLonUtil.fromWgs84ToBaidu(25.285, 110.2828));
		assertEquals(GoogleTtsActivity.class.getName(), google.getComponent().getClassName());
		ActivityController<GoogleTtsActivity> clips = Robolectric.buildActivity(GoogleTtsActivity.class, google).setup();
		// mediaPlayer is private, so it is read by reflection on each poll until playback has
		// started.
		Field player = GoogleTtsActivity.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		Screens.waitUntil(() -> ((MediaPlayer) player.get(clips.get())).isPlaying());
		assertTrue(Screens.text(clips.get()).contains("Prince's Palace"));
		clips.pause().stop().destroy();

		// SOS needs a signed-in user; without one it opens the login screen, as the next test
		// checks.
		Token token = Screens.signIn();
		english.findViewById(R.id.sos_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		Intent call = Screens.started(english);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:120", call.getData().toString());
		// The space after the uid keeps, for example, uid 1 from matching a log line for uid 12.
		Screens.waitUntil(() -> MapScreens.serverLog().contains("SOS from user " + token.user.uid + " "));
	}

	@Test
	public void sosWithoutLoginOpensLogin() {
		ScMapActivity map = openGuideMap();
		map.findViewById(R.id.sos_btn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(map).getComponent().getClassName());
	}

	@Test
	public void aClusterListsItsPointsAndNoPointOpensWhileACommentaryIsOpen() {
		ScMapActivity map = openGuideMap();
		// Keeps the last marker that groups more than one facility.
		FacilityOverlayItem cluster = null;
		for (Object item : items(map)) {
			if (((FacilityOverlayItem) item).getFacilities().size() > 1) {
				cluster = (FacilityOverlayItem) item;
			}
		}
		// Tapping a cluster opens ClusterListActivity, with one row per grouped facility, instead
		// of a commentary.
		Intent list = MapScreens.tap(map, cluster.getPoint());
		assertEquals(ClusterListActivity.class.getName(), list.getComponent().getClassName());
		ClusterListActivity clusterList = Screens.open(list);
		ListView rows = (ListView) clusterList.findViewById(R.id.list);
		assertEquals(cluster.getFacilities().size(), rows.getAdapter().getCount());
		// Position 1 must open the commentary for the cluster's second facility.
		rows.performItemClick(null, 1, 1);
		Intent commentary = Screens.started(clusterList);
		assertEquals(cluster.getFacilities().get(1).getName(), ((Facility) commentary.getSerializableExtra("DATA")).getName());
		Screens.open(commentary); // stays open

		walkTo(map, 25.2851, 110.2828);
		// While a commentary screen is open, entering a guide point's radius starts no further
		// screen.
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void onlyAGuidePointSpeaksByItselfAndOnlyWhileTheVoiceGuideIsOn() {
		ScMapActivity map = openGuideMap();
		// 王城正门 opened as a commentary stays silent, because only a guide point speaks on opening.
		commentary(point(map, "王城正门"));
		Screens.passTime(10000);
		assertTrue(spoken().isEmpty());

		// With voice_enable false even a guide point stays silent until play is pressed.
		app.getSharedPreferences("app_config", 0).edit().putBoolean("voice_enable", false).commit();
		IflytekTtsActivity tts = commentary(point(map, "靖江王府"));
		Screens.passTime(10000);
		assertTrue(spoken().isEmpty());
		tts.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		assertEquals(Arrays.asList("明代靖江王的府邸，历经十一代十四位藩王。"), spoken());
		// Pressing play writes voice_enable back to true.
		assertTrue(app.getSharedPreferences("app_config", 0).getBoolean("voice_enable", false));
	}

	@Test
	public void aCommentNeedsLoginAndFiveCharacters() {
		IflytekTtsActivity tts = commentary(point(openGuideMap(), "独秀峰"));
		EditText input = (EditText) tts.findViewById(R.id.input);
		// The seven-character text passes the length check, so the login screen opening shows that
		// login is checked.
		input.setText("登顶可以看全城");
		tts.findViewById(R.id.sendBtn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(tts).getComponent().getClassName());

		Screens.signIn();
		// Two characters are below the five-character minimum, so the toast appears and nothing is
		// sent.
		input.setText("好看");
		tts.findViewById(R.id.sendBtn).performClick();
		assertEquals("请多说两句吧(5个字以上)", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		String comment = Screens.unique("登顶可以看全城");
		input.setText(comment);
		tts.findViewById(R.id.sendBtn).performClick();
		// The input is cleared once the send succeeds, and the new comment then shows on the
		// screen.
		Screens.waitUntil(() -> input.getText().length() == 0);
		assertTrue(Screens.text(tts).contains(comment));
	}

	@Test
	public void aNoticeThatHasNotExpiredPausesTheSpeechAndIsReadAloud() {
		// Passing null sets the position before any map exists, so the city map opens already
		// located there.
		walkTo(null, 25.2708, 110.2910); // in 象鼻山, whose notice runs till 2100
		MainActivity main = MapScreens.openCityMap();
		// opened fixes the time the later passTime call counts from.
		long opened = SystemClock.uptimeMillis();
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).contains("水月洞"));
		walkTo(main, 25.2709, 110.2911);
		IflytekViewSceneryActivity viewer = Screens.follow(main);
		Screens.waitUntil(() -> Screens.text(viewer).contains("象鼻山位于"));

		// This moves time to 78 s after opening; the 2 s below bring it to 80 s.
		Screens.passTime(opened + 78000 - SystemClock.uptimeMillis());
		ImageView play = (ImageView) viewer.findViewById(R.id.play_button);
		play.performClick();
		// The pause drawable shows that the spot's commentary is playing when the notice arrives.
		assertEquals(R.drawable.pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());
		Screens.passTime(2000); // the map's notice check is due now
		Screens.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The play drawable is back, so the notice paused the commentary.
		assertEquals(R.drawable.play_button, shadowOf(play.getDrawable()).getCreatedFromResId());
		Intent notice = Screens.started(main);
		assertEquals(NoticeTtsActivity.class.getName(), notice.getComponent().getClassName());
		// Resetting the log here means spoken() returns only what the notice reader said.
		ShadowLog.reset();
		NoticeTtsActivity reader = Screens.open(notice);
		Screens.passTime(10000);
		assertTrue(Screens.text(reader).contains("象鼻山夜游开放"));
		assertEquals(Arrays.asList("象鼻山夜游每晚七点至十点开放，请游客注意江边安全。"), spoken());
	}

	@Test
	public void anExpiredNoticeIsSkipped() {
		walkTo(null, 30.2590, 120.1510); // at 西湖, whose notice has expired
		MainActivity main = MapScreens.openCityMap();
		main.findViewById(R.id.refresh_btn).performClick();
		Screens.waitUntil(() -> names(main).contains("断桥残雪"));
		// 80 s passes the point at which the other test's notice appeared. settle then gives
		// pending work time, and still no screen starts.
		Screens.passTime(80000);
		Screens.settle(1500);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The city's spot list, its row 独秀峰·王城, the spot's page and its guide map. */
	private ScMapActivity openGuideMap() {
		CityScActivity list = Screens.open(new Intent(app, CityScActivity.class));
		Screens.waitUntil(() -> Screens.text(list).contains("独秀峰·王城"));
		ListView rows = (ListView) list.findViewById(R.id.scList);
		// Each row is checked for both type and name, so a row of another kind with the same text
		// is not clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			if (row instanceof SPoint && "独秀峰·王城".equals(((SPoint) row).getName())) {
				rows.performItemClick(null, i, i);
			}
		}
		Activity spot = Screens.follow(list);
		// The spot page's speaker button opens its guide map.
		spot.findViewById(R.id.speaker).performClick();
		return waitForPoints(Screens.follow(spot));
	}

	private static ScMapActivity waitForPoints(ScMapActivity map) {
		Screens.waitUntil(() -> !items(map).isEmpty());
		// Clearing intents started during loading makes later getNextStartedActivity calls see
		// only what the test itself causes.
		shadowOf(map).clearNextStartedActivities();
		return map;
	}

	private IflytekTtsActivity commentary(Facility point) {
		Intent intent = new Intent(app, IflytekTtsActivity.class);
		// The facility travels in the DATA extra, the same key the cluster list and nearby screens
		// use.
		intent.putExtra("DATA", point);
		return Screens.open(intent);
	}

	/** A row of a cluster's list reused for a point without pictures shows none of the last one's. */
	@Test
	public void aClusterRowReusedForAPointWithoutPicturesShowsNoOldPicture() {
		// The spot's detail is fetched straight from the server so the test has real facilities,
		// with and without pictures.
		SceneryDetail spot = (SceneryDetail) new CloudMapsApiClient(app, app.getCMOLManager()).getsc(3, 0, "baidu", "zh").mResult;
		Facility pictured = null, bare = null;
		// Keeps the last facility without pictures and the last one with pictures.
		for (Facility f : spot.getFacilities()) {
			if (f.getImgs().isEmpty()) {
				bare = f;
			} else {
				pictured = f;
			}
		}
		// The pictured facility comes first, so row 1 is bound after a row that showed a picture.
		ArrayList<Facility> cluster = new ArrayList<Facility>(Arrays.asList(pictured, bare));
		ClusterListActivity list = Screens.open(new Intent(app, ClusterListActivity.class).putExtra("DATA", cluster));
		Screens.assertReboundRowShowsNoPicture(list.findViewById(R.id.list), 0, 1, R.id.image);
	}

	@Test
	public void sosBeforeTheFirstFixStillCalls() {
		// Double.MIN_VALUE for both coordinates is treated as having no location fix.
		System.setProperty("baidu.location", "4.9E-324,4.9E-324"); // no fix yet
		ScMapActivity map = openGuideMap();
		Screens.signIn();
		map.findViewById(R.id.sos_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertEquals("tel:120", Screens.started(map).getData().toString());
	}

	@Test
	public void aLongCommentaryPlaysEveryPartWhenPlaybackCatchesUpWithTheDownload() {
		List<Object> played = new ArrayList<Object>();
		// Every data source handed to a MediaPlayer is recorded and given a 1000 ms duration, so
		// each part completes as looper time passes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		StringBuilder text = new StringBuilder();
		// The text has 150 short sentences, and the assertion expects 150 sources to reach the
		// player.
		for (int i = 0; i < 150; i++) {
			text.append("Stop ").append(i).append(" of the walk. ");
		}
		Facility point = new Facility();
		point.setName("The walk");
		point.setRtext(text.toString());
		GoogleTtsActivity clips = Screens.open(new Intent(app, GoogleTtsActivity.class).putExtra("DATA", point));
		clips.findViewById(R.id.play_button).performClick();
		// A 20 s wall-clock limit ends the loop if parts stop arriving. Each round lets 100 s of
		// looper time pass.
		long end = System.currentTimeMillis() + 20000;
		while (played.size() < 150 && System.currentTimeMillis() < end) {
			Screens.passTime(100000); // the player runs through every part that has arrived
		}
		assertEquals(150, played.size());
	}

	@Test
	public void inEnglishPlayStartsAfterLeavingWithNothingPlaying() {
		Facility gate = new Facility();
		gate.setName("王城正门");
		gate.setRtext("靖江王城的正门。");
		GoogleTtsActivity clips = Screens.open(new Intent(app, GoogleTtsActivity.class).putExtra("DATA", gate));
		MediaPlayer player = ReflectionHelpers.getField(clips, "mediaPlayer");
		clips.findViewById(R.id.left_button).performClick(); // the speech pauses a second later
		// Two seconds run past the delayed pause, so play starts from a state where nothing is
		// playing.
		Screens.passTime(2000);
		clips.findViewById(R.id.play_button).performClick();
		Screens.waitUntil(player::isPlaying);
	}

	@Test
	public void playSpeaksAfterLeavingWithNothingPlayingAndOnceAfterAPauseDuringTheChime() {
		ScMapActivity map = openGuideMap();
		IflytekTtsActivity left = commentary(point(map, "王城正门"));
		left.findViewById(R.id.left_button).performClick(); // the speech pauses a second later
		Screens.passTime(2000);
		left.findViewById(R.id.play_button).performClick();
		// After leaving with nothing playing, play speaks the gate's text once.
		Screens.passTime(10000);
		assertEquals(Arrays.asList("靖江王城的正门。"), spoken());

		ShadowLog.reset();
		IflytekTtsActivity paused = commentary(point(map, "王城正门"));
		// Play, a pause 500 ms later and play again must still give a single utterance, not a
		// repeat.
		paused.findViewById(R.id.play_button).performClick();
		Screens.passTime(500);
		paused.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		paused.findViewById(R.id.play_button).performClick();
		Screens.passTime(10000);
		assertEquals(Arrays.asList("靖江王城的正门。"), spoken());
	}
}
