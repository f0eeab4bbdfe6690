/*
 * Tests voice recording, uploading, listing, liking, commenting and playback across the voice
 * screens. upload and sixteenVoices post takes straight through CloudMapsApiClient. home, tap and
 * Screens.follow move between screens; idle waits for a screen's loading dialog to close; voicesOf
 * scrolls a list until its count stops growing, then keeps one author's voices. Several screen
 * fields are read by reflection under fixed names (voices, dialog, mediaPlayer,
 * commentListAdapter, footerView, mLoadMoreListViewWrapper), so renaming them in the activities
 * breaks these tests. The current user is app-wide: Screens.signIn and as switch it mid-test, and
 * the order of those calls decides who records, likes, comments or replies.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.PkActivity;
import com.zero.app.scenicmap.activity.PkVoiceActivity;
import com.zero.app.scenicmap.activity.PkerListActivity;
import com.zero.app.scenicmap.activity.RandomPkActivity;
import com.zero.app.scenicmap.activity.ShareActivity;
import com.zero.app.scenicmap.activity.SpeakerListActivity;
import com.zero.app.scenicmap.activity.TopSpeakerListActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;
import com.zero.app.scenicmap.widget.TopVoiceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 16: voice commentaries and voice PK, from Home, against the replacement server. The
 * microphone is a shadow in Robolectric: the test writes the take into the file the recorder was
 * given and tells the player how long it lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePkJobTest {

	/**
	 * Two takes by one author are recorded in sequence: first is the older voice and second the
	 * newer, each named by the point title the random screen shows.
	 */
	@Test
	public void recordedVoicesShowInTheirListsAndRankByLikes() throws Exception {
		Token author = Screens.signIn();
		HomeActivity home = home();
		RandomPkActivity pk = tap(home, R.id.btn_pk);
		// The title arrives from the server, so it is read only once it is non-empty.
		Screens.waitUntil(() -> text(pk, R.id.title).length() > 0);
		String first = text(pk, R.id.title);
		Screens.record(pk, 3000);
		assertEquals("3秒", text(pk, R.id.timeTv));
		pk.findViewById(R.id.uploaddBtn).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("(*≧▽≦)声音已收入，感觉棒棒哒！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "再来一次"
		idle(pk);
		String second = text(pk, R.id.title);
		// 65000 ms is shown as 1 minute 5 seconds (65 = 60 + 5).
		Screens.record(pk, 65000);
		assertEquals("1分5秒", text(pk, R.id.timeTv));
		// Resetting drops the first upload's dialog, so the wait below sees the second one.
		ShadowAlertDialog.reset();
		pk.findViewById(R.id.uploaddBtn).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// In the newest tab (the newer voice first) two listeners like the older voice, one the newer.
		for (int[] rows : new int[][] { { 0, 1 }, { 1 } }) {
			// Each pass signs in a new user, so the likes come from two different listeners.
			// Passes {0,1} and {1} give row 1 (the older voice) two likes and row 0 one.
			Screens.signIn();
			TopSpeakerListActivity newest = tap(home, R.id.hot_speaker);
			idle(newest);
			// The middle button switches to the newest tab, which orders the newer voice at row 0.
			newest.findViewById(R.id.middle_button).performClick();
			idle(newest);
			ListView list = newest.findViewById(R.id.list);
			assertEquals(second, ((Voice) list.getItemAtPosition(0)).facilityName);
			assertEquals(author.user.uid, ((Voice) list.getItemAtPosition(1)).speaker.uid);
			for (int row : rows) {
				TextView like = ((TopVoiceView) list.getChildAt(row)).getLikeTextView();
				like.performClick();
				// A like counts only once the view turns selected, after the server accepts it.
				Screens.waitUntil(like::isSelected);
			}
		}

		// The hot list ranks by likes: the older voice (2) above the newer (1).
		List<Voice> mine = voicesOf(tap(home, R.id.hot_speaker), author);
		// voicesOf filters out voices by other authors that earlier tests left in the list.
		assertEquals(2, mine.size());
		assertEquals(first, mine.get(0).facilityName);
		assertEquals(2, mine.get(0).likeCount);
		assertEquals(second, mine.get(1).facilityName);
		assertEquals(1, mine.get(1).likeCount);

		// The point's list ("网友讲解" of its page) shows the voice for all voices, not for women's.
		Intent intent = new Intent(home, SpeakerListActivity.class);
		intent.putExtra("TITLE", "网友讲解");
		intent.putExtra("STATE", 2);
		// The older voice's facilityId names the point; STATE 2 asks for a point's list and not a
		// spot's.
		intent.putExtra("ID", mine.get(0).facilityId);
		SpeakerListActivity spot = Screens.open(intent);
		List<Voice> there = voicesOf(spot, author);
		assertEquals(first, there.get(0).facilityName);
		assertEquals(2, there.get(0).likeCount);
		// The tab switch reloads the list; empty means none of the author's voices pass that tab's
		// filter.
		spot.findViewById(R.id.middle_button).performClick();
		assertTrue(voicesOf(spot, author).isEmpty());

		// The author's profile lists both voices, the newest first, and the likes they won.
		as(author);
		// The listener signed in last is still current after the loop, so as puts the author back
		// before the profile is opened.
		UserActivity me = tap(home, R.id.ic_account);
		ExpandableListView groups = me.findViewById(R.id.list);
		Screens.waitUntil(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
		List<String> names = new ArrayList<>();
		// Each group is expanded before its children are read, and names are collected in display
		// order across all groups.
		for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
			groups.expandGroup(g);
			for (int c = 0; c < groups.getExpandableListAdapter().getChildrenCount(g); c++) {
				names.add(((Voice) groups.getExpandableListAdapter().getChild(g, c)).facilityName);
			}
		}
		assertEquals(List.of(second, first), names);
		Screens.passTime(50);
		// The total is 3 because the two voices won 2 and 1 likes.
		assertTrue(Screens.text(me).contains("解说(赞3)"));
		// A row's text joins the point name, the duration and the like count with newlines.
		assertTrue(Screens.text(me).contains(second + "\n1分5秒\n点赞：1"));
	}

	@Test
	public void nearbyTabPutsTheVoicesClosestToTheUserFirst() throws Exception {
		Token author = Screens.signIn();
		upload(author, 303); // 独秀峰, in 桂林 where the user is
		upload(author, 402); // 太和殿, in 北京, the newer
		// home waits for the location fix, which the nearby ordering depends on.
		TopSpeakerListActivity top = tap(home(), R.id.hot_speaker);
		idle(top);
		// In newest-first order 402 would lead, so 303 coming first shows the right tab orders by
		// distance.
		top.findViewById(R.id.right_button).performClick();
		List<Voice> mine = voicesOf(top, author);
		assertEquals("独秀峰", mine.get(0).facilityName);
		assertEquals("太和殿", mine.get(1).facilityName);
	}

	@Test
	public void spotListHoldsTheVoicesOfAllItsPointsAndPointListOnlyItsOwn() throws Exception {
		Token author = Screens.signIn();
		upload(author, 303); // 独秀峰 and 靖江王府, two points of the spot 独秀峰·王城 (3)
		upload(author, 304);
		// STATE 1 with spot 3 gathers the voices of all its points; STATE 2 with point 303 keeps
		// only that point's voice.
		assertEquals(List.of("独秀峰", "靖江王府"), voiceList(1, 3, author));
		assertEquals(List.of("独秀峰"), voiceList(2, 303, author));
	}

	@Test
	public void voicePageLikesCollectsAndTakesCommentsWithReplies() throws Exception {
		Token author = Screens.signIn();
		// The author uploads, then signIn switches to a new listener, who likes, collects and
		// comments.
		String voiceId = upload(author, 303);
		Token listener = Screens.signIn();
		PkVoiceActivity page = voicePage(voiceId);
		TextView like = page.findViewById(R.id.like_count), collect = page.findViewById(R.id.collect_count);
		// A fresh voice starts at zero likes.
		assertEquals("0", like.getText().toString());
		like.performClick();
		collect.performClick();
		Screens.waitUntil(() -> like.isSelected() && collect.isSelected());
		comment(page, "讲得真好，声音也好听");
		// The newest comment sits at index 0.
		assertEquals("讲得真好，声音也好听", comments(page).get(0).content);

		// The top competitors of the point lead to its PK list; the share screen shares the voice.
		List<Voice> pkers = voicesOf(tap(page, R.id.pks), author);
		// The author has a single voice on point 303, so it is the first of the author's entries
		// in the PK list.
		assertEquals(voiceId, String.valueOf(pkers.get(0).voiceId));
		ShareActivity share = tap(page, R.id.shareBtn);
		// The share title is built as the author's nickname, "的", then the voice page title.
		assertEquals(author.user.nickname + "的" + text(page, R.id.title), text(share, R.id.title));
		share.findViewById(R.id.share_weixin).performClick();
		Screens.passTime(50);
		assertEquals("分享成功", Screens.toast());
		assertTrue(share.isFinishing());

		// Reopened, the page shows the server's counts; tapping again takes like and collect back.
		PkVoiceActivity again = voicePage(voiceId);
		TextView like2 = again.findViewById(R.id.like_count), collect2 = again.findViewById(R.id.collect_count);
		// A reopened page shows the server's counts, so "1" proves the like and collect were
		// stored.
		assertEquals("1", like2.getText().toString());
		assertEquals("1", collect2.getText().toString());
		assertTrue(like2.isSelected() && collect2.isSelected());
		like2.performClick();
		collect2.performClick();
		Screens.waitUntil(() -> !like2.isSelected() && !collect2.isSelected());
		assertEquals("0", like2.getText().toString());
		// The collect count is read from a newly opened page, which shows the server's value.
		assertEquals("0", voicePage(voiceId).<TextView>findViewById(R.id.collect_count).getText().toString());

		// The author replies to the listener's comment; both show, the reply naming whom it answers.
		as(author);
		PkVoiceActivity own = voicePage(voiceId);
		// The author's page is waited on until it holds the listener's single comment.
		Screens.waitUntil(() -> comments(own).size() == 1);
		ListView list = own.findViewById(R.id.list);
		// Tapping a comment row turns the input into a reply whose hint names that comment's
		// author.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("回复 " + listener.user.nickname, ((EditText) own.findViewById(R.id.input)).getHint().toString());
		comment(own, "谢谢你的喜欢，常来听");
		PkVoiceActivity reopened = voicePage(voiceId);
		Screens.waitUntil(() -> comments(reopened).size() == 2);
		// The reply is newest and so comes first; its toNickname is the listener it answers.
		assertEquals(listener.user.nickname, comments(reopened).get(0).toNickname);
		assertTrue(Screens.text(reopened).contains("回复 " + listener.user.nickname + "\n谢谢你的喜欢，常来听"));
	}

	@Test
	public void recordingShorterThanASecondIsRefused() throws Exception {
		Screens.signIn();
		RandomPkActivity pk = tap(home(), R.id.btn_pk);
		idle(pk);
		// 900 ms is under the one-second minimum.
		File take = Screens.record(pk, 900);
		assertEquals("录音不能少于1秒", Screens.toast());
		// A refused take is deleted and the screen stays on its record layout.
		assertFalse(take.exists());
		assertEquals(View.VISIBLE, pk.findViewById(R.id.recordLayout).getVisibility());
		assertEquals(View.INVISIBLE, pk.findViewById(R.id.uploadLayout).getVisibility());
	}

	@Test
	public void voicePageSendsGuestsToLoginAndRefusesShortComments() throws Exception {
		String voiceId = upload(Screens.signIn(), 303);
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		// Only the in-memory token is cleared here; the page then treats the user as a guest.
		app.setToken(null);
		PkVoiceActivity page = voicePage(voiceId);
		page.findViewById(R.id.like_count).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(page).getComponent().getClassName());
		assertEquals("请先登录", Screens.toast());

		Screens.signIn();
		PkVoiceActivity signedIn = voicePage(voiceId);
		// Focus is set both on the view and on Robolectric's record of the activity's focus, as
		// comment() does.
		signedIn.findViewById(R.id.input).requestFocus();
		shadowOf(signedIn).setCurrentFocus(signedIn.findViewById(R.id.input));
		((EditText) signedIn.findViewById(R.id.input)).setText("太好听了");
		// Four characters fall short of the more-than-five rule.
		signedIn.findViewById(R.id.sendBtn).performClick();
		assertEquals("请输入你要评论的内容(5个字以上)", Screens.toast());
		// 300 ms lets any send that had started finish before the server's list is checked.
		Screens.settle(300);
		assertTrue(comments(voicePage(voiceId)).isEmpty());
	}

	@Test
	public void aTakeThatCannotBeKeptLeavesBothRecordScreensAsBefore() throws Exception {
		Screens.signIn();
		RandomPkActivity random = tap(home(), R.id.btn_pk);
		idle(random);
		SPoint point = new SPoint();
		point.setId(303);
		point.setRtext("独秀峰");
		// A point with id 303 and its name is handed over as DATA, as PkActivity expects.
		PkActivity pk = Screens.open(new Intent(random, PkActivity.class).putExtra("DATA", point));
		for (Activity screen : new Activity[] { random, pk }) {
			View button = screen.findViewById(R.id.recordBtn);
			// ACTION_DOWN starts a recording; the recorder field then holds the output path of the
			// take.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
			File take = new File(shadowOf(recorder).getOutputPath());
			// The player is made to fail on this file, so the take cannot be read back after the
			// press ends.
			ShadowMediaPlayer.addException(DataSource.toDataSource(take.getAbsolutePath()), new IOException("no audio"));
			// ACTION_UP 100 ms after the press ends the recording.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
			assertFalse(take.exists());
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.recordLayout).getVisibility());
			// Checked as not VISIBLE so that either INVISIBLE or GONE passes.
			assertTrue(screen.findViewById(R.id.uploadLayout).getVisibility() != View.VISIBLE);
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
	}

	/**
	 * Sixteen comments of type 4 on the voice fill one page of 15 plus one, so a second page
	 * exists; status 1 marks each as accepted.
	 */
	@Test
	public void voicePageIgnoresATapOnItsLoadingFooterAndLoadsAFailedCommentPageAgain() throws Exception {
		Token author = Screens.signIn();
		String voiceId = upload(author, 303);
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		for (int i = 0; i < 16; i++) {
			assertEquals(1, client.addCommentByType(4, voiceId, "第" + i + "条评论，讲得好", author.user.uid, "").statusCode);
		}
		PkVoiceActivity page = voicePage(voiceId);
		Screens.waitUntil(() -> comments(page).size() == 15);
		ListView list = page.findViewById(R.id.list);
		// After the failed page is retried the list holds all 16.
		Screens.loadMoreAfterAFailure(list);
		assertEquals(16, comments(page).size());
		// A tap on the footer while the next page loads does nothing.
		Screens.scrollToEnd(list);
		// Position 16 is the footer, one past the sixteen comments; the test passes if this tap
		// throws nothing.
		list.performItemClick(ReflectionHelpers.getField(page, "footerView"), 16, 16);
	}

	@Test
	public void voiceListsKeepTheirTabWhenSwitchedDuringALoadAndLoadAFailedPageAgain() throws Exception {
		// A new author posts sixteen voices on point 403, then the test signs in as someone else
		// to browse.
		sixteenVoices(403);
		String uid = Screens.signIn().user.uid;
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		SpeakerListActivity spot = Screens.open(pointList(403));
		idle(spot);
		// Scrolling to the end starts the next page load; the tab is switched while that load is
		// under way.
		Screens.scrollToEnd(spot.findViewById(R.id.list));
		spot.findViewById(R.id.middle_button).performClick();
		idle(spot);
		// 500 ms lets a late page land. Every voice having sex 2 shows the old tab's page was not
		// mixed into the new tab.
		Screens.settle(500);
		for (Voice v : ReflectionHelpers.<List<Voice>>getField(spot, "voices")) {
			assertEquals(2, v.speaker.sex);
		}
		SpeakerListActivity again = Screens.open(pointList(403));
		idle(again);
		Screens.loadMoreAfterAFailure(again.findViewById(R.id.list));
		// After the retry the list must equal the server's first 30 voices, in the same order.
		assertEquals(ids(client.getFacilityVoice(0, 30, 0, 403).mResult), ids(ReflectionHelpers.getField(again, "voices")));

		TopSpeakerListActivity top = tap(home(), R.id.hot_speaker);
		idle(top);
		Screens.scrollToEnd(top.findViewById(R.id.list));
		top.findViewById(R.id.middle_button).performClick();
		idle(top);
		Screens.settle(500);
		// Here getTopVoices asks for tab 2 with page size 15; the size 30 call below is the
		// expected list after one more page.
		assertEquals(ids(client.getTopVoices(2, 0, 15, "", 0, 0, uid).mResult), ids(ReflectionHelpers.getField(top, "voices")));
		Screens.loadMoreAfterAFailure(top.findViewById(R.id.list));
		assertEquals(ids(client.getTopVoices(2, 0, 30, "", 0, 0, uid).mResult), ids(ReflectionHelpers.getField(top, "voices")));

		PkerListActivity pkers = Screens.open(new Intent(app, PkerListActivity.class).putExtra("ID", "403"));
		idle(pkers);
		Screens.loadMoreAfterAFailure(pkers.findViewById(R.id.list));
		// For the PK list the comparison uses the others list of the server's TopPker answer.
		assertEquals(ids(((com.zero.app.scenicmap.bean.TopPker) client.getTopPkers("403", 0, 30, uid).mResult).others),
				ids(ReflectionHelpers.getField(pkers, "voices")));
	}

	@Test
	public void voiceListsPlayASecureAddressAndShowPlayingOnTheRightRowOnly() throws Exception {
		sixteenVoices(403);
		Screens.signIn();
		// Every media source reports a 5000 ms duration, so playback ends after 5000 ms of
		// scheduler time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/files/missing.amr"), new IOException("cannot open"));
		HomeActivity home = home();
		Activity[] screens = { Screens.open(pointList(403)), tap(home, R.id.hot_speaker),
				Screens.open(new Intent(home, PkerListActivity.class).putExtra("ID", "403")) };
		for (Activity screen : screens) {
			idle(screen);
			List<Voice> voices = ReflectionHelpers.getField(screen, "voices");
			ListView list = screen.findViewById(R.id.list);
			// The first two rows' URLs are replaced: row 0 gets an https address, and row 1 an
			// http one the player fails to open.
			voices.get(0).url = "https://media.example/files/voice.amr";
			voices.get(1).url = "http://media.example/files/missing.amr";
			play(list.getChildAt(1));
			// Row 1's failed start must leave that row not showing as playing.
			assertFalse(playing(list.getChildAt(1)));
			play(list.getChildAt(0));
			MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
			// The player must be given the https address exactly as listed.
			assertEquals(DataSource.toDataSource(voices.get(0).url), shadowOf(player).getDataSource());
			int row = list.getChildAt(0).getHeight();
			// Scrolls by whole rows until row 0 has left the screen and its view can be reused,
			// giving up after 10 steps.
			for (int i = 0; i < 10 && list.getFirstVisiblePosition() < 3; i++) {
				list.scrollListBy(row);
				Screens.passTime(50);
			}
			// No visible row may show playing, since the playing voice is off screen.
			for (int i = 0; i < list.getChildCount(); i++) {
				assertFalse(playing(list.getChildAt(i)));
			}
			// Scrolls back until position 0 is fully at the top again.
			for (int i = 0; i < 10 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
				list.scrollListBy(-row);
				Screens.passTime(50);
			}
			assertTrue(playing(list.getChildAt(0)));
			// After 5000 ms, the reported duration, playback has ended and the row no longer shows
			// as playing.
			Screens.passTime(5000);
			assertFalse(playing(list.getChildAt(0)));
		}
	}

	/** Sixteen voices of a new user on the point; the user. */
	private static Token sixteenVoices(int point) throws Exception {
		// The take holds only an AMR header and is declared as 3 seconds long. It is the same for
		// all sixteen uploads, and each must return status 1.
		Token author = Screens.signIn();
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		File take = File.createTempFile("take", ".amr");
		try (FileOutputStream out = new FileOutputStream(take)) {
			out.write("#!AMR\n".getBytes());
		}
		for (int i = 0; i < 16; i++) {
			assertEquals(1, client.uploadFacilityVoice(point, author.user.uid, take, 3).statusCode);
		}
		return author;
	}

	private static Intent pointList(int point) {
		return new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class)
				.putExtra("TITLE", "网友讲解").putExtra("STATE", 2).putExtra("ID", point);
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> ids(Object voices) {
		List<Integer> ids = new ArrayList<>();
		for (Voice v : (List<Voice>) voices) {
			ids.add(v.voiceId);
		}
		return ids;
	}

	/** Taps the play button of a row of a voice list. */
	private static void play(View row) {
		// Voice rows come in two layouts, one with a voice_play button and one with a playBtn;
		// whichever exists is tapped.
		View pause = row.findViewById(R.id.voice_play);
		(pause != null ? pause : row.findViewById(R.id.playBtn)).performClick();
	}

	/** Whether a row of a voice list shows its voice as playing. */
	private static boolean playing(View row) {
		// A row shows playing through a visible voice_pause view or, in the other layout, a
		// selected playBtn.
		View pause = row.findViewById(R.id.voice_pause);
		return pause != null ? pause.getVisibility() == View.VISIBLE : row.findViewById(R.id.playBtn).isSelected();
	}

	/** A voice of 3 seconds for the point, sent through the app's client; its id. */
	private static String upload(Token author, int point) throws Exception {
		// The new voice's id is taken from the first voice by this author in the first 15 of the
		// newest tab; it fails if it is not among them.
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		File take = File.createTempFile("take", ".amr");
		try (FileOutputStream out = new FileOutputStream(take)) {
			out.write("#!AMR\n".getBytes());
		}
		assertEquals(1, client.uploadFacilityVoice(point, author.user.uid, take, 3).statusCode);
		@SuppressWarnings("unchecked")
		List<Voice> newest = (List<Voice>) client.getTopVoices(2, 0, 15, "", 0, 0, author.user.uid).mResult;
		for (Voice v : newest) {
			if (v.speaker.uid.equals(author.user.uid)) {
				return String.valueOf(v.voiceId);
			}
		}
		throw new AssertionError("uploaded voice not listed");
	}

	/** The author's voices in the screen's list order, its pages loaded by scrolling to the end. */
	private static List<Voice> voicesOf(Activity screen, Token author) {
		// seen holds the count before each scroll; the loop stops once a scroll adds no rows.
		// Example: 15 rows, then 30, then 30 again, so it stops.
		idle(screen);
		ListView list = screen.findViewById(R.id.list);
		LoadMoreListViewWrapper<?> more = ReflectionHelpers.getField(screen, "mLoadMoreListViewWrapper");
		for (int seen = 0; list.getCount() > seen; ) {
			seen = list.getCount();
			Screens.scrollToEnd(list);
			Screens.waitUntil(() -> !more.isLoadingMore());
			Screens.passTime(50);
		}
		List<Voice> mine = new ArrayList<>();
		for (Voice v : ReflectionHelpers.<List<Voice>>getField(screen, "voices")) {
			if (v.speaker.uid.equals(author.user.uid)) {
				mine.add(v);
			}
		}
		return mine;
	}

	/** The points of the author's voices in "网友讲解" of a spot (STATE 1) or a point (STATE 2). */
	private static List<String> voiceList(int state, int id, Token author) {
		// Opens the list and returns only the point names of the author's voices, in list order.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class);
		intent.putExtra("TITLE", "网友讲解").putExtra("STATE", state).putExtra("ID", id);
		List<String> names = new ArrayList<>();
		for (Voice v : voicesOf(Screens.open(intent), author)) {
			names.add(v.facilityName);
		}
		return names;
	}

	/**
	 * The page counts as ready once its voice field is set and its loading dialog has closed.
	 */
	private static PkVoiceActivity voicePage(String voiceId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PkVoiceActivity.class);
		intent.putExtra("ID", voiceId);
		PkVoiceActivity page = Screens.open(intent);
		Screens.waitUntil(() -> ReflectionHelpers.getField(page, "voice") != null);
		idle(page);
		return page;
	}

	private static void comment(PkVoiceActivity page, String text) {
		// The comment counts as sent once the list has grown past its size before the send.
		int before = comments(page).size();
		EditText input = page.findViewById(R.id.input);
		input.requestFocus();
		shadowOf(page).setCurrentFocus(input);
		input.setText(text);
		page.findViewById(R.id.sendBtn).performClick();
		Screens.waitUntil(() -> comments(page).size() > before);
	}

	private static List<Comment> comments(PkVoiceActivity page) {
		// 50 ms of scheduler time first lets posted adapter updates run before the list is read.
		Screens.passTime(50);
		return ((com.zero.app.scenicmap.activity.CommentListAdapter) ReflectionHelpers.getField(page, "commentListAdapter")).getComments();
	}

	/**
	 * Sets the token both in the app and in saved storage, so screens opened afterwards see this
	 * user.
	 */
	private static void as(Token token) {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		app.setToken(token);
		TokenUtil.saveToken(app, token);
	}

	private static HomeActivity home() {
		// Waiting for the last location means screens reached from Home already have a fix.
		HomeActivity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		Screens.waitUntil(() -> ((CloudMapsApp) RuntimeEnvironment.getApplication()).getLastLocation() != null);
		return home;
	}

	/**
	 * T is inferred from the assignment at the call site; a screen of another type fails there
	 * with a ClassCastException.
	 */
	private static <T extends Activity> T tap(Activity from, int id) {
		from.findViewById(id).performClick();
		return Screens.follow(from);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the screen's loading dialog has closed, its server answer shown. */
	static void idle(Activity screen) {
		// Time passes before the dialog is checked and again after it closes, so work posted on
		// either side runs before the caller reads the screen.
		Screens.passTime(50);
		Screens.waitUntil(() -> !((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing());
		Screens.passTime(50);
	}
}
