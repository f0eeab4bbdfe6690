/*
 * Tests the footprint track editor from Home against the server. Points are tapped into
 * ZuMapActivity one by one, each edited in TrackPointActivity, then returned with returnTo.
 * Leaving the editor keeps a draft in TrackCache. Ending the track starts UploadTrackService,
 * which the test runs by hand on its looper, then reads back through CloudMapsApiClient. Other
 * tests cover a failed upload kept in TrackDBHelper, deleting a draft, refusing short recordings
 * and inserting before the last point. ZuMapActivity is kept as an ActivityController so a test
 * can pause, stop and destroy it like a real exit.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.activity.BaiduPoiActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.TrackActivity;
import com.zero.app.scenicmap.activity.TrackCoverActivity;
import com.zero.app.scenicmap.activity.TrackDialogActivity;
import com.zero.app.scenicmap.activity.TrackPointActivity;
import com.zero.app.scenicmap.activity.ZuMapActivity;
import com.zero.app.scenicmap.activity.ZujiGuideActivity;
import com.zero.app.scenicmap.bd.TrackPointOverlay;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.db.TrackDBHelper;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.UploadTrackService;
import com.zero.app.scenicmap.util.TrackCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 17: record a footprint track in the map editor, from Home, and end it onto the
 * replacement server. The gallery and the microphone are device shadows: the test hands the
 * gallery's picture to the photo picker itself and writes the recorder's take.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackJobTest {

	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();

	@Test
	public void trackOfThreePointsEndsOnTheServerWithItsFilesAndCover() throws Exception {
		Token me = Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		ActivityController<ZuMapActivity> editor = editor(home);
		ZuMapActivity map = editor.get();
		// On a first run the editor opens its guide first, which must be walked to the end.
		walkGuide(map);

		// 1: at the reported location, with a photo and a text.
		Screens.waitUntil(() -> app.getLastLocation() != null);
		TrackPointActivity first = tap(map, R.id.zu);
		first.findViewById(R.id.image).performClick();
		Screens.pickPicture(first);
		save(map, first, "象山脚下的第一站");

		// 2: found by POI search, added in add mode at the map's centre, with a voice note.
		EditText search = map.findViewById(R.id.input);
		search.setText("象鼻山");
		// The editor's search runs from the keyboard's search action, not from a button.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.passTime(50);
		BaiduPoiActivity pois = Screens.follow(map);
		ListView list = pois.findViewById(R.id.list);
		// A POI row shows its name and address on two lines.
		assertTrue(Screens.text(pois).contains("象鼻山公园\n象山区滨江路"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Hands the chosen POI back, then 700 ms of looper time lets the map move there.
		Screens.returnTo(map, pois);
		Screens.passTime(700);
		map.findViewById(R.id.zu_add).performClick();
		// Add mode proposes index 2, one past the single saved point.
		assertEquals("2", ((EditText) map.findViewById(R.id.indexTv)).getText().toString());
		TrackPointActivity second = tap(map, R.id.zu);
		// A 4000 ms recording is shown rounded to whole seconds as "4秒".
		File take = Screens.record(second, 4000);
		assertEquals("4秒", ((TextView) second.findViewById(R.id.voiceTimeTv)).getText().toString());
		save(map, second, "");

		// 3: text only, inserted at the end.
		map.findViewById(R.id.zu_add).performClick();
		save(map, tap(map, R.id.zu), "最后在江边看日落");

		// Leaving keeps the draft; reopened, the preview names and covers it.
		map.findViewById(R.id.back_button).performClick();
		// Ends the editor's life as a real exit does, which must leave the draft in TrackCache for
		// the reopened editor.
		editor.pause().stop().destroy();
		editor = editor(home);
		map = editor.get();
		TrackActivity preview = tap(map, R.id.zu_list);
		ListView rows = preview.findViewById(R.id.list);
		String shown = "";
		// A ListView lays out only the rows in view, so each row is selected in turn and the
		// visible texts are collected.
		for (int i = 0; i < rows.getCount(); i++) {
			rows.setSelection(i);
			Screens.passTime(50);
			shown += Screens.text(preview);
		}
		// The voice row shows its duration alone on a line.
		assertTrue(shown, shown.contains("象山脚下的第一站\n") && shown.contains("\n4秒\n") && shown.contains("最后在江边看日落"));
		TrackCoverActivity cover = tap(preview, R.id.tripTitleTv);
		((EditText) cover.findViewById(R.id.nameTv)).setText("漓江边的一天");
		cover.findViewById(R.id.okBtn).performClick();
		Screens.returnTo(preview, cover);
		preview.onBackPressed();
		Screens.returnTo(map, preview);

		// Ending creates the track, stores its points and uploads them, then drops the draft.
		TrackDialogActivity end = tap(map, R.id.zu_setting);
		end.findViewById(R.id.endBtn).performClick();
		// Ending talks to the server, so the test polls until the dialog finishes.
		Screens.waitUntil(end::isFinishing);
		// Starts and runs UploadTrackService by hand, which the end dialog queued.
		runUpload();
		Screens.returnTo(map, end);
		assertTrue(map.isFinishing());
		assertNull(TrackCache.getTrack(app, me.user.uid));
		// After a successful upload the local track table for this user is empty and the draft is
		// cleared.
		assertTrue(app.getTrackDBHelper().getTrackListByUid(me.user.uid).isEmpty());

		// The server holds the track, its cover and its three points with their files, in order.
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		@SuppressWarnings("unchecked")
		List<Track> mine = (List<Track>) client.getUserTrackList(me.user.uid, 0, 10).mResult;
		assertEquals(1, mine.size());
		assertEquals("漓江边的一天", mine.get(0).title);
		// The cover and the first point's photo must be the 640x480 orange picture that
		// pickPicture supplied.
		Screens.assertPicked(mine.get(0).cover, 640, 480);
		List<TrackPoint> points = ((Track) client.getTrackDetail(me.user.uid, mine.get(0).id, 0, 10).mResult).points;
		assertEquals(3, points.size());
		Screens.assertPicked(points.get(0).image, 640, 480);
		assertEquals("象山脚下的第一站", points.get(0).content);
		assertEquals(4, points.get(1).voiceDuration);
		// The stored voice file must match the recorded take byte for byte.
		assertArrayEquals(Files.readAllBytes(take.toPath()), fetch(points.get(1).voice));
		// The second point takes the map centre after the POI search, checked to 0.0001.
		assertEquals(25.2727, points.get(1).lat, 0.0001);
		assertEquals("最后在江边看日落", points.get(2).content);
		// Concatenation only yields "" when both fields are empty strings, not null.
		assertEquals("", points.get(2).image + points.get(2).voice);
	}

	@Test
	public void pointWhoseUploadFailedStaysOnTheDevice() throws Exception {
		Token me = Screens.signIn();
		TrackDBHelper db = app.getTrackDBHelper();
		// A track id from 900000000 to 989999999, which still fits in an int and which the server
		// does not know.
		int unknown = 900000000 + (int) (Math.random() * 90000000);
		TrackPoint point = new TrackPoint();
		point.uid = me.user.uid;
		point.content = "服务器不认识这条足迹";
		ArrayList<TrackPoint> points = new ArrayList<>();
		points.add(point);
		db.addTrack(unknown, me.user.uid, "未知的足迹");
		db.addTrackPoints(unknown, points);
		// With only a UID extra, the service uploads what the device holds for that user.
		runUpload(new Intent(app, UploadTrackService.class).putExtra("UID", me.user.uid));
		// The failed track and its point must stay in the local database.
		assertEquals(1, db.getTrackListByUid(me.user.uid).size());
		assertEquals("服务器不认识这条足迹", db.getTrackPointsByID(unknown).get(0).content);
	}

	@Test
	public void deletingTheTrackDropsItsDraft() throws Exception {
		Token me = Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		ActivityController<ZuMapActivity> editor = editor(home);
		Screens.waitUntil(() -> app.getLastLocation() != null);
		save(editor.get(), tap(editor.get(), R.id.zu), "要删掉的足迹点");
		editor.pause().stop().destroy();
		// After the editor is destroyed, the draft holds its one point.
		assertEquals(1, TrackCache.getTrack(app, me.user.uid).points.size());

		editor = editor(home);
		TrackDialogActivity dialog = tap(editor.get(), R.id.zu_setting);
		dialog.findViewById(R.id.delBtn).performClick();
		Screens.returnTo(editor.get(), dialog);
		// Deleting closes the editor and drops the draft.
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
		assertNull(TrackCache.getTrack(app, me.user.uid));
	}

	@Test
	public void pointEditorRefusesShortVoiceNotesAndDeletesPoints() throws Exception {
		Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		ZuMapActivity map = editor(home).get();
		Screens.waitUntil(() -> app.getLastLocation() != null);
		save(map, tap(map, R.id.zu), "留下的点");
		TrackPointActivity point = tap(map, R.id.zu);
		// 800 ms is below the one-second minimum: a warning toast, the file removed and the voice
		// row hidden.
		File take = Screens.record(point, 800);
		assertEquals("录音不能少于1秒", Screens.toast());
		assertTrue(!take.exists() && point.findViewById(R.id.voice_layout).getVisibility() == View.GONE);
		point.findViewById(R.id.delete_button).performClick();
		// Deleting asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.passTime(50);
		Screens.returnTo(map, point);
		// The remaining points are read from the editor's overlay field.
		List<TrackPoint> left = ((TrackPointOverlay) ReflectionHelpers.getField(map, "mTrackPointOverlay")).getPoints();
		assertEquals(1, left.size());
		assertEquals("留下的点", left.get(0).content);
	}

	/** The track editor, as Home's footprint button opens it (kept to end its life later). */
	private static ActivityController<ZuMapActivity> editor(HomeActivity home) {
		home.findViewById(R.id.btn_zj).performClick();
		// The editor is built from the intent Home started. The controller is returned so callers
		// can end its life.
		return Robolectric.buildActivity(ZuMapActivity.class, Screens.started(home)).setup();
	}

	/** The first run shows the guide: its nine steps, to "start". */
	private static void walkGuide(ZuMapActivity map) {
		ZujiGuideActivity guide = Screens.follow(map);
		// Nine taps walk the guide. The last step's button is step9_2Button, and the guide must
		// then finish.
		for (int id : new int[] { R.id.step1Button, R.id.step2Button, R.id.step3Button, R.id.step4Button,
				R.id.step5Button, R.id.step6Button, R.id.step7Button, R.id.step8Button, R.id.step9_2Button }) {
			guide.findViewById(id).performClick();
		}
		assertTrue(guide.isFinishing());
	}

	private static <T extends Activity> T tap(Activity from, int id) {
		from.findViewById(id).performClick();
		// Opens whatever activity the tap started.
		return Screens.follow(from);
	}

	/** Types the point's text, saves it and hands it back to the editor. */
	private static void save(ZuMapActivity map, TrackPointActivity point, String text) {
		((EditText) point.findViewById(R.id.content)).setText(text);
		point.findViewById(R.id.ok_button).performClick();
		// Hands the point screen's result back so the editor applies the saved point.
		Screens.returnTo(map, point);
	}

	/** Runs the upload service that ending the track started, as Android would, to its end. */
	private void runUpload() {
		Intent intent;
		// Takes started services off the queue until the upload service's intent comes up.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(UploadTrackService.class.getName()));
		runUpload(intent);
	}

	private static void runUpload(Intent intent) {
		UploadTrackService service = Robolectric.buildService(UploadTrackService.class, intent).create().get();
		// Calls onStartCommand directly, then idles the service's own looper from field
		// "mServiceLooper" so the queued upload runs to its end here.
		service.onStartCommand(intent, 0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even if reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void aPointInsertedBeforeTheLastTakesItsPlaceAndAHiddenLineStaysHidden() throws Exception {
		Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		ZuMapActivity map = editor(home).get();
		Screens.waitUntil(() -> app.getLastLocation() != null);
		save(map, tap(map, R.id.zu), "第一站");
		save(map, tap(map, R.id.zu), "第二站");
		// Hides the route line before the insert.
		map.findViewById(R.id.zu_line).performClick();
		map.findViewById(R.id.zu_add).performClick();
		((EditText) map.findViewById(R.id.indexTv)).setText("2");
		save(map, tap(map, R.id.zu), "插在中间");
		TrackPointOverlay overlay = ReflectionHelpers.getField(map, "mTrackPointOverlay");
		List<String> texts = new ArrayList<>();
		for (TrackPoint p : overlay.getPoints()) {
			texts.add(p.content);
		}
		assertEquals(Arrays.asList("第一站", "插在中间", "第二站"), texts);
		TrackPointActivity point = tap(map, R.id.zu);
		point.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.passTime(50);
		Screens.returnTo(map, point);
		// While the line is hidden, the overlay's graphics list stays empty, even after a delete.
		List<?> line = ReflectionHelpers.getField(ReflectionHelpers.getField(overlay, "graphicsOverlay"), "graphics");
		assertTrue(line.isEmpty());
		// Turning the line back on must refill the same list with points, none of them null after
		// the delete.
		map.findViewById(R.id.zu_line).performClick();
		GeoPoint[] drawn = ReflectionHelpers.getField(ReflectionHelpers.getField(line.get(0), "geometry"), "points");
		assertFalse(Arrays.asList(drawn).contains(null));
	}
}
