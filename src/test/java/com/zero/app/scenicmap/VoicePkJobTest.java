package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.PkVoiceActivity;
import com.zero.app.scenicmap.activity.RandomPkActivity;
import com.zero.app.scenicmap.activity.ShareActivity;
import com.zero.app.scenicmap.activity.SpeakerListActivity;
import com.zero.app.scenicmap.activity.TopSpeakerListActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bean.Comment;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 16: voice commentaries and voice PK, from Home, against the replacement server. The
 * microphone is a shadow in Robolectric: the test writes the take into the file the recorder was
 * given and tells the player how long it lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePkJobTest {

	@Test
	public void recordedVoicesShowInTheirListsAndRankByLikes() throws Exception {
		Token author = Screens.signIn();
		HomeActivity home = home();
		RandomPkActivity pk = tap(home, R.id.btn_pk);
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
		Screens.record(pk, 65000);
		assertEquals("1分5秒", text(pk, R.id.timeTv));
		ShadowAlertDialog.reset();
		pk.findViewById(R.id.uploaddBtn).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// In the newest tab (the newer voice first) two listeners like the older voice, one the newer.
		for (int[] rows : new int[][] { { 0, 1 }, { 1 } }) {
			Screens.signIn();
			TopSpeakerListActivity newest = tap(home, R.id.hot_speaker);
			idle(newest);
			newest.findViewById(R.id.middle_button).performClick();
			idle(newest);
			ListView list = newest.findViewById(R.id.list);
			assertEquals(second, ((Voice) list.getItemAtPosition(0)).facilityName);
			assertEquals(author.user.uid, ((Voice) list.getItemAtPosition(1)).speaker.uid);
			for (int row : rows) {
				TextView like = ((TopVoiceView) list.getChildAt(row)).getLikeTextView();
				like.performClick();
				Screens.waitUntil(like::isSelected);
			}
		}

		// The hot list ranks by likes: the older voice (2) above the newer (1).
		List<Voice> mine = voicesOf(tap(home, R.id.hot_speaker), author);
		assertEquals(2, mine.size());
		assertEquals(first, mine.get(0).facilityName);
		assertEquals(2, mine.get(0).likeCount);
		assertEquals(second, mine.get(1).facilityName);
		assertEquals(1, mine.get(1).likeCount);

		// The point's list ("网友讲解" of its page) shows the voice for all voices, not for women's.
		Intent intent = new Intent(home, SpeakerListActivity.class);
		intent.putExtra("TITLE", "网友讲解");
		intent.putExtra("STATE", 2);
		intent.putExtra("ID", mine.get(0).facilityId);
		SpeakerListActivity spot = Screens.open(intent);
		List<Voice> there = voicesOf(spot, author);
		assertEquals(first, there.get(0).facilityName);
		assertEquals(2, there.get(0).likeCount);
		spot.findViewById(R.id.middle_button).performClick();
		assertTrue(voicesOf(spot, author).isEmpty());

		// The author's profile lists both voices, the newest first, and the likes they won.
		as(author);
		UserActivity me = tap(home, R.id.ic_account);
		ExpandableListView groups = me.findViewById(R.id.list);
		Screens.waitUntil(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
		List<String> names = new ArrayList<>();
		for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
			groups.expandGroup(g);
			for (int c = 0; c < groups.getExpandableListAdapter().getChildrenCount(g); c++) {
				names.add(((Voice) groups.getExpandableListAdapter().getChild(g, c)).facilityName);
			}
		}
		assertEquals(List.of(second, first), names);
		Screens.passTime(50);
		assertTrue(Screens.text(me).contains("解说(赞3)"));
		assertTrue(Screens.text(me).contains(second + "\n1分5秒\n点赞：1"));
	}

	@Test
	public void nearbyTabPutsTheVoicesClosestToTheUserFirst() throws Exception {
		Token author = Screens.signIn();
		upload(author, 303); // 独秀峰, in 桂林 where the user is
		upload(author, 402); // 太和殿, in 北京, the newer
		TopSpeakerListActivity top = tap(home(), R.id.hot_speaker);
		idle(top);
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
		assertEquals(List.of("独秀峰", "靖江王府"), voiceList(1, 3, author));
		assertEquals(List.of("独秀峰"), voiceList(2, 303, author));
	}

	@Test
	public void voicePageLikesCollectsAndTakesCommentsWithReplies() throws Exception {
		Token author = Screens.signIn();
		String voiceId = upload(author, 303);
		Token listener = Screens.signIn();
		PkVoiceActivity page = voicePage(voiceId);
		TextView like = page.findViewById(R.id.like_count), collect = page.findViewById(R.id.collect_count);
		assertEquals("0", like.getText().toString());
		like.performClick();
		collect.performClick();
		Screens.waitUntil(() -> like.isSelected() && collect.isSelected());
		comment(page, "讲得真好，声音也好听");
		assertEquals("讲得真好，声音也好听", comments(page).get(0).content);

		// The top competitors of the point lead to its PK list; the share screen shares the voice.
		List<Voice> pkers = voicesOf(tap(page, R.id.pks), author);
		assertEquals(voiceId, String.valueOf(pkers.get(0).voiceId));
		ShareActivity share = tap(page, R.id.shareBtn);
		assertEquals(author.user.nickname + "的" + text(page, R.id.title), text(share, R.id.title));
		share.findViewById(R.id.share_weixin).performClick();
		Screens.passTime(50);
		assertEquals("分享成功", Screens.toast());
		assertTrue(share.isFinishing());

		// Reopened, the page shows the server's counts; tapping again takes like and collect back.
		PkVoiceActivity again = voicePage(voiceId);
		TextView like2 = again.findViewById(R.id.like_count), collect2 = again.findViewById(R.id.collect_count);
		assertEquals("1", like2.getText().toString());
		assertEquals("1", collect2.getText().toString());
		assertTrue(like2.isSelected() && collect2.isSelected());
		like2.performClick();
		collect2.performClick();
		Screens.waitUntil(() -> !like2.isSelected() && !collect2.isSelected());
		assertEquals("0", like2.getText().toString());
		assertEquals("0", voicePage(voiceId).<TextView>findViewById(R.id.collect_count).getText().toString());

		// The author replies to the listener's comment; both show, the reply naming whom it answers.
		as(author);
		PkVoiceActivity own = voicePage(voiceId);
		Screens.waitUntil(() -> comments(own).size() == 1);
		ListView list = own.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("回复 " + listener.user.nickname, ((EditText) own.findViewById(R.id.input)).getHint().toString());
		comment(own, "谢谢你的喜欢，常来听");
		PkVoiceActivity reopened = voicePage(voiceId);
		Screens.waitUntil(() -> comments(reopened).size() == 2);
		assertEquals(listener.user.nickname, comments(reopened).get(0).toNickname);
		assertTrue(Screens.text(reopened).contains("回复 " + listener.user.nickname + "\n谢谢你的喜欢，常来听"));
	}

	@Test
	public void recordingShorterThanASecondIsRefused() throws Exception {
		Screens.signIn();
		RandomPkActivity pk = tap(home(), R.id.btn_pk);
		idle(pk);
		File take = Screens.record(pk, 900);
		assertEquals("录音不能少于1秒", Screens.toast());
		assertFalse(take.exists());
		assertEquals(View.VISIBLE, pk.findViewById(R.id.recordLayout).getVisibility());
		assertEquals(View.INVISIBLE, pk.findViewById(R.id.uploadLayout).getVisibility());
	}

	@Test
	public void voicePageSendsGuestsToLoginAndRefusesShortComments() throws Exception {
		String voiceId = upload(Screens.signIn(), 303);
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		app.setToken(null);
		PkVoiceActivity page = voicePage(voiceId);
		page.findViewById(R.id.like_count).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(page).getComponent().getClassName());
		assertEquals("请先登录", Screens.toast());

		Screens.signIn();
		PkVoiceActivity signedIn = voicePage(voiceId);
		signedIn.findViewById(R.id.input).requestFocus();
		shadowOf(signedIn).setCurrentFocus(signedIn.findViewById(R.id.input));
		((EditText) signedIn.findViewById(R.id.input)).setText("太好听了");
		signedIn.findViewById(R.id.sendBtn).performClick();
		assertEquals("请输入你要评论的内容(5个字以上)", Screens.toast());
		Screens.settle(300);
		assertTrue(comments(voicePage(voiceId)).isEmpty());
	}

	/** A voice of 3 seconds for the point, sent through the app's client; its id. */
	private static String upload(Token author, int point) throws Exception {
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
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class);
		intent.putExtra("TITLE", "网友讲解").putExtra("STATE", state).putExtra("ID", id);
		List<String> names = new ArrayList<>();
		for (Voice v : voicesOf(Screens.open(intent), author)) {
			names.add(v.facilityName);
		}
		return names;
	}

	private static PkVoiceActivity voicePage(String voiceId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PkVoiceActivity.class);
		intent.putExtra("ID", voiceId);
		PkVoiceActivity page = Screens.open(intent);
		Screens.waitUntil(() -> ReflectionHelpers.getField(page, "voice") != null);
		idle(page);
		return page;
	}

	private static void comment(PkVoiceActivity page, String text) {
		int before = comments(page).size();
		EditText input = page.findViewById(R.id.input);
		input.requestFocus();
		shadowOf(page).setCurrentFocus(input);
		input.setText(text);
		page.findViewById(R.id.sendBtn).performClick();
		Screens.waitUntil(() -> comments(page).size() > before);
	}

	private static List<Comment> comments(PkVoiceActivity page) {
		Screens.passTime(50);
		return ((com.zero.app.scenicmap.activity.CommentListAdapter) ReflectionHelpers.getField(page, "commentListAdapter")).getComments();
	}

	private static void as(Token token) {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		app.setToken(token);
		TokenUtil.saveToken(app, token);
	}

	private static HomeActivity home() {
		HomeActivity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		Screens.waitUntil(() -> ((CloudMapsApp) RuntimeEnvironment.getApplication()).getLastLocation() != null);
		return home;
	}

	private static <T extends Activity> T tap(Activity from, int id) {
		from.findViewById(id).performClick();
		return Screens.follow(from);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the screen's loading dialog has closed, its server answer shown. */
	static void idle(Activity screen) {
		Screens.passTime(50);
		Screens.waitUntil(() -> !((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing());
		Screens.passTime(50);
	}
}
