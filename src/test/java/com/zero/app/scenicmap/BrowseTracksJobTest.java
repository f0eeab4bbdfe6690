package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zero.app.scenicmap.activity.CommentListActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MyCollectedActivity;
import com.zero.app.scenicmap.activity.ShareActivity;
import com.zero.app.scenicmap.activity.TopZujiListActivity;
import com.zero.app.scenicmap.activity.TrackActivity;
import com.zero.app.scenicmap.activity.TrackPlayActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.util.LatLonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 18: browse, view and replay tracks, from Home's track list, against the replacement
 * server. The tracks are made first through the app's own client calls (createTrack 1041,
 * createTrackPoint 1043), as ending a recorded track does.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTracksJobTest {

	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
	private final CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());

	@Test
	public void tracksListPageOpenLikeCommentCollectAndReplay() throws Exception {
		Token author = Screens.signIn();
		String run = Screens.unique("足迹");
		List<String> titles = new ArrayList<>();
		for (int i = 1; i <= 15; i++) {
			titles.add(0, run + "-" + i);
			create(author, run + "-" + i, 0);
		}
		String title = run + "-故宫一日";
		titles.add(0, title);
		create(author, title, 7);

		// Home's track list: the newest first, the 16th of ours on the second page.
		Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		TopZujiListActivity list = tap(home, R.id.zuji_list);
		idle(list);
		ListView rows = list.findViewById(R.id.list);
		assertEquals(15, tracks(list).size());
		Screens.scrollToEnd(rows);
		Screens.waitUntil(() -> tracks(list).size() > 15);
		List<String> shown = new ArrayList<>();
		for (Track t : tracks(list)) {
			if (t.title.startsWith(run)) {
				shown.add(t.title);
			}
		}
		assertEquals(titles, shown);
		rows.setSelection(0);
		Screens.passTime(50);
		rows.getChildAt(0).findViewById(R.id.headIv).performClick();
		assertEquals(author.user.uid, ((User) Screens.started(list).getSerializableExtra("DATA")).uid);

		// The track: its header and its points in order, with photo and voice note, paged by six.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TrackActivity track = Screens.follow(list);
		idle(track);
		String screen = Screens.text(track);
		assertTrue(screen, screen.startsWith(title + "\n" + author.user.nickname + "\n"));
		ListView points = track.findViewById(R.id.list);
		assertEquals(View.VISIBLE, points.getChildAt(1).findViewById(R.id.image_layout).getVisibility());
		List<TrackPoint> page = points(track);
		assertEquals(6, page.size());
		for (int i = 0; i < 6; i++) {
			assertEquals("第" + (i + 1) + "站", page.get(i).content);
		}
		assertTrue(page.get(0).image.startsWith("http://") && page.get(1).voice.startsWith("http://"));
		points.setSelection(2);
		Screens.passTime(50);
		assertTrue(Screens.text(track).contains("第2站\n3秒\n"));
		Screens.scrollToEnd(points);
		Screens.waitUntil(() -> points(track).size() == 7);
		points.setSelection(points.getCount() - 1);
		Screens.passTime(50);
		assertTrue(Screens.text(track).contains("第7站"));
		assertEquals(app.getString(R.string.load_finish), Screens.toast());

		// A like and a comment on the first point, and the collect, reach the server.
		points.setSelection(0);
		Screens.passTime(50);
		TextView like = points.getChildAt(1).findViewById(R.id.like_count);
		like.performClick();
		Screens.waitUntil(() -> "1".equals(like.getText().toString()));
		CommentListActivity comments = tap(points.getChildAt(1), track, R.id.comment_count);
		EditText input = comments.findViewById(R.id.input);
		input.setText("这一站的照片拍得真好");
		comments.findViewById(R.id.sendBtn).performClick();
		Screens.waitUntil(() -> Screens.text(comments).contains("这一站的照片拍得真好"));
		track.findViewById(R.id.favoriteBtn).performClick();
		Screens.waitUntil(() -> track.findViewById(R.id.favoriteBtn).isSelected());

		// Share, author and the replay from the first point to the last.
		ShareActivity share = tap(track, R.id.shareBtn);
		assertEquals(title, ((TextView) share.findViewById(R.id.title)).getText().toString());
		track.findViewById(R.id.headIv).performClick();
		Intent profile = Screens.started(track);
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(author.user.uid, ((User) profile.getSerializableExtra("DATA")).uid);
		TrackPlayActivity play = tap(track, R.id.previewBtn);
		List<TrackPoint> all = points(track);
		for (int i = 0; i < all.size(); i++) {
			assertEquals(geo(all.get(i)), popupAt(play));
			play.findViewById(R.id.next_button).performClick();
		}
		assertEquals(geo(all.get(0)), popupAt(play));

		// Reopened: the like and the comment count come back from the server, and the track is
		// in the viewer's collections until it is un-collected.
		TopZujiListActivity list2 = tap(home, R.id.zuji_list);
		idle(list2);
		ListView rows2 = list2.findViewById(R.id.list);
		rows2.performItemClick(rows2.getChildAt(0), 0, 0);
		TrackActivity again = Screens.follow(list2);
		idle(again);
		View row = ((ListView) again.findViewById(R.id.list)).getChildAt(1);
		assertEquals("1", ((TextView) row.findViewById(R.id.like_count)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.comment_count)).getText().toString());
		CommentListActivity reread = tap(row, again, R.id.comment_count);
		Screens.waitUntil(() -> Screens.text(reread).contains("这一站的照片拍得真好"));
		assertTrue(again.findViewById(R.id.favoriteBtn).isSelected());
		assertTrue(collectedTracks(home).contains(title));
		again.findViewById(R.id.favoriteBtn).performClick();
		Screens.waitUntil(() -> !again.findViewById(R.id.favoriteBtn).isSelected());
		assertFalse(collectedTracks(home).contains(title));
	}

	@Test
	public void spotTrackListShowsOnlyTracksThroughTheSpot() throws Exception {
		Token author = Screens.signIn();
		String title = Screens.unique("故宫足迹");
		create(author, title, 1);
		String elsewhere = Screens.unique("别处足迹");
		int id = (Integer) client.createTrack(elsewhere, author.user.uid, null, now()).mResult;
		client.createTrackPoint(String.valueOf(id), author.user.uid, null, null, now(), 25.3, 110.3, 0, "桂林", 0);
		Intent intent = new Intent(app, TopZujiListActivity.class);
		intent.putExtra("ID", "4"); // 故宫, as its spot page sends it
		TopZujiListActivity list = Screens.open(intent);
		idle(list);
		List<String> shown = new ArrayList<>();
		for (Track t : tracks(list)) {
			shown.add(t.title);
		}
		assertTrue(shown.contains(title));
		assertFalse(shown.contains(elsewhere));
	}

	@Test
	public void guestsAreSentToLoginToLikeOrCollect() throws Exception {
		Token author = Screens.signIn();
		create(author, Screens.unique("足迹"), 1);
		@SuppressWarnings("unchecked")
		Track made = ((List<Track>) client.getUserTrackList(author.user.uid, 0, 1).mResult).get(0);
		app.setToken(null);
		TrackActivity track = open(made);
		ListView points = track.findViewById(R.id.list);
		points.getChildAt(1).findViewById(R.id.like_count).performClick();
		assertEquals("请先登录", Screens.toast());
		assertEquals(LoginActivity.class.getName(), Screens.started(track).getComponent().getClassName());
		track.findViewById(R.id.favoriteBtn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(track).getComponent().getClassName());
		Screens.settle(300);
		assertEquals("0", ((TextView) points.getChildAt(1).findViewById(R.id.like_count)).getText().toString());
		assertFalse(track.findViewById(R.id.favoriteBtn).isSelected());
	}

	@Test
	public void replaySkipsPointsWithoutLocationAndWrapsAround() {
		Track track = new Track();
		for (double lat : new double[] { 39.92, 0, 39.93 }) {
			TrackPoint p = new TrackPoint();
			p.lat = lat;
			p.lng = lat == 0 ? 0 : 116.41;
			track.points.add(p);
		}
		Intent intent = new Intent(app, TrackPlayActivity.class).putExtra("DATA", track);
		TrackPlayActivity play = Screens.open(intent);
		assertEquals(geo(track.points.get(0)), popupAt(play));
		play.findViewById(R.id.next_button).performClick();
		assertEquals(geo(track.points.get(2)), popupAt(play));
		play.findViewById(R.id.next_button).performClick();
		assertEquals(geo(track.points.get(0)), popupAt(play));
		play.findViewById(R.id.last_button).performClick();
		assertEquals(geo(track.points.get(2)), popupAt(play));
	}

	/**
	 * A track of the given number of points at 故宫 through the app's client: the first with a
	 * photo, the second with a voice note of 3 seconds, each with its text "第n站".
	 */
	private void create(Token author, String title, int count) throws Exception {
		int id = (Integer) client.createTrack(title, author.user.uid, null, now()).mResult;
		GeoPoint at = LatLonUtil.fromWgs84ToBaidu(39.9163, 116.3972);
		for (int i = 0; i < count; i++) {
			File photo = i == 0 ? file("pic", ".jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }) : null;
			File voice = i == 1 ? file("voice", ".amr", "#!AMR\n".getBytes()) : null;
			assertEquals(1, client.createTrackPoint(String.valueOf(id), author.user.uid, photo, voice, now() + i,
					at.getLatitudeE6() / 1E6 + i * 0.0002, at.getLongitudeE6() / 1E6, i == 1 ? 3 : 0, "第" + (i + 1) + "站", 0)
					.statusCode);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static File file(String prefix, String suffix, byte[] data) throws Exception {
		File file = File.createTempFile(prefix, suffix);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private TrackActivity open(Track t) {
		Intent intent = new Intent(app, TrackActivity.class).putExtra("DATA", t).putExtra("STATE", 2);
		TrackActivity track = Screens.open(intent);
		idle(track);
		return track;
	}

	/** The tracks tab of "my collections", opened from Home's account button and the profile. */
	private static String collectedTracks(HomeActivity home) {
		UserActivity me = tap(home, R.id.ic_account);
		MyCollectedActivity collected = tap(me, R.id.collect_button);
		collected.findViewById(R.id.right_button).performClick();
		Screens.passTime(50);
		idle(ReflectionHelpers.getField(collected, "zujiFragment"));
		return Screens.text(collected);
	}

	private static List<Track> tracks(TopZujiListActivity list) {
		return ReflectionHelpers.getField(list, "tracks");
	}

	private static List<TrackPoint> points(TrackActivity track) {
		return ((Track) ReflectionHelpers.getField(track, "track")).points;
	}

	private static String geo(TrackPoint p) {
		return geo(LatLonUtil.fromLatLngToGeoPoint(p.lat, p.lng));
	}

	private static String geo(GeoPoint p) {
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	private static String popupAt(TrackPlayActivity play) {
		View popup = ReflectionHelpers.getField(play, "popupView");
		assertEquals(View.VISIBLE, popup.getVisibility());
		return geo(((MapView.LayoutParams) popup.getLayoutParams()).point);
	}

	private static <T extends Activity> T tap(Activity from, int id) {
		return tap(from.getWindow().getDecorView(), from, id);
	}

	private static <T extends Activity> T tap(View in, Activity from, int id) {
		in.findViewById(id).performClick();
		return Screens.follow(from);
	}

	/** Waits until the screen's (or fragment's) loading dialog has closed, its answer shown. */
	private static void idle(Object screen) {
		Screens.passTime(50);
		Screens.waitUntil(() -> !((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing());
		Screens.passTime(50);
	}

	@Test
	public void aTrackListPageLostToNoNetworkLoadsOnTheNextScroll() throws Exception {
		Token author = Screens.signIn();
		String run = Screens.unique("足迹");
		for (int i = 1; i <= 16; i++) {
			create(author, run + "-" + i, 0);
		}
		TopZujiListActivity list = Screens.open(new Intent(app, TopZujiListActivity.class));
		idle(list);
		Screens.loadMoreAfterNoNetwork(list, list, list.findViewById(R.id.list));
		Screens.waitUntil(() -> tracks(list).size() > 15);
		assertEquals(run + "-1", tracks(list).get(15).title);
	}

	@Test
	public void aPageOfPointsLostToNoNetworkLoadsOnTheNextScroll() throws Exception {
		Token author = Screens.signIn();
		create(author, Screens.unique("足迹"), 7);
		@SuppressWarnings("unchecked")
		Track made = ((List<Track>) client.getUserTrackList(author.user.uid, 0, 1).mResult).get(0);
		TrackActivity track = open(made);
		Screens.loadMoreAfterNoNetwork(track, track, track.findViewById(R.id.list));
		Screens.waitUntil(() -> points(track).size() == 7);
		assertEquals("第7站", points(track).get(6).content);
	}

	@Test
	public void aPhotoCoverAndVoiceAtSecureWebAddressesLoadFromTheWeb() {
		String url = "https://media.example/files/point.jpg";
		Track track = new Track();
		track.cover = "https://media.example/files/cover.jpg";
		TrackPoint p = new TrackPoint();
		p.lat = 39.92;
		p.lng = 116.41;
		p.image = url;
		p.voice = "https://media.example/files/note.amr";
		track.points.add(p);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		TrackActivity page = open(track);
		ImageView photo = ((ListView) page.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.image);
		assertTrue(String.valueOf(ImageLoader.getInstance().getLoadingUriForView(photo)).startsWith(url));
		ImageView cover = page.findViewById(R.id.trip_bg);
		assertTrue(String.valueOf(ImageLoader.getInstance().getLoadingUriForView(cover)).startsWith(track.cover));
		((ListView) page.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.voice_play).performClick();
		MediaPlayer player = ReflectionHelpers.getField(page, "mediaPlayer");
		assertEquals(DataSource.toDataSource(app, Uri.parse(p.voice)), shadowOf(player).getDataSource());
		TrackPlayActivity play = Screens.open(new Intent(app, TrackPlayActivity.class).putExtra("DATA", track));
		ImageView popup = play.findViewById(R.id.pop_img);
		assertTrue(String.valueOf(ImageLoader.getInstance().getLoadingUriForView(popup)).startsWith(url));
	}

	@Test
	public void replayOfATrackWithNoLocatedPointStaysOnItsPoint() {
		Track track = new Track();
		track.points.add(new TrackPoint());
		track.points.add(new TrackPoint());
		TrackPlayActivity play = Screens.open(new Intent(app, TrackPlayActivity.class).putExtra("DATA", track));
		play.findViewById(R.id.next_button).performClick();
		play.findViewById(R.id.last_button).performClick();
		assertEquals(geo(track.points.get(0)), popupAt(play));
	}
}
