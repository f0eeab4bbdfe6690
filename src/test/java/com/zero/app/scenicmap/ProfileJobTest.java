/*
 * Robolectric tests for the profile, follow and collection screens. Each test signs in through
 * Screens, seeds data straight through a fresh CloudMapsApiClient, opens a screen, and checks both
 * what the screen shows and what the server returns afterwards. Private fragment state, such as
 * the loaded tracks or voices, is read through ReflectionHelpers. That hands back the fragment's
 * own list, so a wait on it sees later changes. Several tests cover paging: a first page of 15
 * collected items or 10 of the owner's tracks, then one more. Others cover two deletes confirmed
 * before the first answer is handled.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.CollectedVoiceFragment;
import com.zero.app.scenicmap.activity.EditInfoActivity;
import com.zero.app.scenicmap.activity.FollowListActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.MyCollectedActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.bean.SceneryVoice;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.CircleDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job: profile, follows and collections.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

	/**
	 * The Robolectric application, shared by every test here; a test changes the current user by
	 * setting its token.
	 */
	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();

	@Test
	public void editedNicknameAndAvatarShowOnTheProfileAndAfterARestart() throws Exception {
		Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.ic_account).performClick();
		UserActivity me = Screens.follow(home);
		me.findViewById(R.id.nameTv).performClick();
		EditInfoActivity edit = Screens.follow(me);
		// Screens.unique gives a nickname this run alone uses, so the server check below cannot
		// pass on data left from an earlier run.
		String nickname = Screens.unique("旅人");
		((EditText) edit.findViewById(R.id.nikename)).setText(nickname);
		// The female choice is stored as sex 2, as asserted below.
		edit.findViewById(R.id.sex_female).performClick();

		edit.findViewById(R.id.headIv).performClick();
		// Screens.pickPicture answers the picture request that the head press made.
		Screens.pickPicture(edit);

		edit.findViewById(R.id.okBtn).performClick();
		Screens.waitUntil(edit::isFinishing);
		// The profile is brought back to the front after the edit screen has finished.
		Screens.returnTo(me, edit);
		assertTrue(Screens.text(me).contains(nickname));
		String head = app.getToken().user.head;
		assertTrue(head, head.startsWith("http://media.example/files/"));
		// The user is read back from the server, not from the token, to show the save reached it.
		User stored = (User) client().getUserInfo(app.getToken().user.uid).mResult;
		assertEquals(nickname, stored.nickname);
		assertEquals(head, stored.head);
		// The uploaded head must be a 200 by 200 picture.
		Screens.assertPicked(head, 200, 200);
		assertEquals(2, stored.sex);

		// A restart: the app takes its token from the file TokenUtil keeps, as CloudMapsApp does.
		app.setToken(TokenUtil.getToken(app));
		home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.ic_account).performClick();
		UserActivity again = Screens.follow(home);
		// The head view holds a CircleDrawable only once the picture has been loaded from its
		// address.
		Screens.waitUntil(() -> ((ImageView) again.findViewById(R.id.headIv)).getDrawable() instanceof CircleDrawable);
		assertTrue(Screens.text(again).contains(nickname));
		assertEquals(head, app.getToken().user.head);
	}

	@Test
	public void followingShowsInBothUsersCountsAndListsAndUnfollowingRemovesIt() {
		// b signs in last and stays the current user until app.setToken(a), so it is b who views
		// and follows a first.
		Token a = Screens.signIn();
		Token b = Screens.signIn();
		// STATE 0 opens another user's profile, with a follow button; UserActivity.ME opens one's
		// own.
		UserActivity aSeenByB = Screens.open(profile(a.user, 0));
		Screens.settle(500);
		aSeenByB.findViewById(R.id.follow_button).performClick();
		Screens.waitUntil(() -> text(aSeenByB, R.id.fansNum).equals("1"));

		app.setToken(a);
		UserActivity aSelf = Screens.open(profile(a.user, UserActivity.ME));
		Screens.waitUntil(() -> text(aSelf, R.id.fansNum).equals("1"));
		aSelf.findViewById(R.id.fanNumBtn).performClick();
		FollowListActivity fansOfA = Screens.follow(aSelf);
		Screens.waitUntil(() -> Screens.text(fansOfA).contains(b.user.nickname));
		// a follows b back from the fan list, and the button then hides.
		fansOfA.findViewById(R.id.followBtn).performClick();
		Screens.waitUntil(() -> fansOfA.findViewById(R.id.followBtn).getVisibility() != View.VISIBLE);

		UserActivity bSeenByA = Screens.open(profile(b.user, 0));
		// b now has one follow and one fan, both a, and a's view of b shows the follow button
		// selected.
		Screens.waitUntil(() -> text(bSeenByA, R.id.followNum).equals("1") && text(bSeenByA, R.id.fansNum).equals("1")
				&& bSeenByA.findViewById(R.id.follow_button).isSelected());
		bSeenByA.findViewById(R.id.followNumBtn).performClick();
		FollowListActivity followedByB = Screens.follow(bSeenByA);
		Screens.waitUntil(() -> Screens.text(followedByB).contains(a.user.nickname));

		app.setToken(b);
		UserActivity aAgain = Screens.open(profile(a.user, 0));
		Screens.waitUntil(() -> aAgain.findViewById(R.id.follow_button).isSelected());
		// b presses the selected button again to unfollow a, so a's fan count falls to 0 and both
		// server lists come back empty.
		aAgain.findViewById(R.id.follow_button).performClick();
		Screens.waitUntil(() -> text(aAgain, R.id.fansNum).equals("0"));
		assertEquals(0, ((ArrayList<?>) client().getFanList(a.user.uid, b.user.uid).mResult).size());
		assertEquals(0, ((ArrayList<?>) client().getFollowList(b.user.uid).mResult).size());
	}

	@Test
	public void collectedSpotsVoicesAndTracksShowInTheirTabsAndAnUncollectedVoiceLeaves() throws Exception {
		Token me = Screens.signIn();
		CloudMapsApiClient client = client();
		// Each seeding call must answer statusCode 1, the value these tests treat as success.
		assertEquals(1, client.setFav(1, me.token).statusCode);
		int voiceId = newVoice(me.user.uid);
		assertEquals(1, client.collectVoice(String.valueOf(voiceId), me.user.uid).statusCode);
		String title = Screens.unique("足迹");
		// createTrack answers with the new track's id; the time passed is in seconds.
		int trackId = (Integer) client.createTrack(title, me.user.uid, null, System.currentTimeMillis() / 1000).mResult;
		assertEquals(1, client.collectTrack(String.valueOf(trackId), me.user.uid).statusCode);

		UserActivity profile = Screens.open(profile(me.user, UserActivity.ME));
		// The collections screen opens on spots; middle_button shows the voices and right_button
		// the tracks.
		profile.findViewById(R.id.collect_button).performClick();
		MyCollectedActivity collected = Screens.follow(profile);
		Screens.waitUntil(() -> Screens.text(collected).contains("象鼻山"));
		collected.findViewById(R.id.middle_button).performClick();
		Screens.waitUntil(() -> Screens.text(collected).contains("象鼻山北门"));

		// Row 0 is the one collected voice; confirming the dialog uncollects it, both from the
		// list and on the server.
		longPress(collected.findViewById(R.id.list), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> !Screens.text(collected).contains("象鼻山北门"));
		assertEquals(0, ((ArrayList<?>) client.getCollectedVoice(0, 15, me.user.uid).mResult).size());

		collected.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> Screens.text(collected).contains(title));
	}

	@Test
	public void theOwnerDeletesAVoiceAndATrackFromTheProfile() throws Exception {
		Token me = Screens.signIn();
		newVoice(me.user.uid);
		String title = Screens.unique("足迹");
		client().createTrack(title, me.user.uid, null, System.currentTimeMillis() / 1000);

		UserActivity profile = Screens.open(profile(me.user, UserActivity.ME));
		// The voices come grouped in an expandable list, one group per spot; the one seeded spot
		// gives one group.
		ExpandableListView voices = profile.findViewById(R.id.list);
		Screens.waitUntil(() -> voices.getExpandableListAdapter().getGroupCount() == 1);
		voices.expandGroup(0);
		Screens.passTime(100);
		Screens.waitUntil(() -> Screens.text(profile).contains("象鼻山北门"));
		// View 1 is the first voice, since view 0 is the group row.
		voices.getChildAt(1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> !Screens.text(profile).contains("象鼻山北门"));
		assertEquals(0, ((ArrayList<?>) client().getUserVoice(0, 10, me.user.uid).mResult).size());

		// The right tab lists the owner's tracks, and a confirmed long press deletes the track on
		// the server too.
		profile.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> Screens.text(profile).contains(title));
		longPress(profile.findViewById(R.id.list), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> !Screens.text(profile).contains(title));
		assertEquals(0, ((ArrayList<?>) client().getUserTrackList(me.user.uid, 0, 10).mResult).size());
	}

	@Test
	public void collectedTracksLoadTheirNextPageAlsoAfterOneLostToNoNetwork() {
		Token me = Screens.signIn();
		// Sixteen tracks are created and collected, so the first page of 15 leaves one for the
		// next page.
		for (int i = 0; i < 16; i++) {
			int id = (Integer) client().createTrack("页" + i, me.user.uid, null, System.currentTimeMillis() / 1000).mResult;
			client().collectTrack(String.valueOf(id), me.user.uid);
		}
		MyCollectedActivity collected = Screens.open(new Intent(app, MyCollectedActivity.class));
		collected.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> collected.findViewById(R.id.list) != null
				&& ((ListView) collected.findViewById(R.id.list)).getAdapter().getCount() == 15);
		ListView list = collected.findViewById(R.id.list);
		// The tracks tab is a private field of the activity, passed on so the helper can drive
		// that fragment.
		Screens.loadMoreAfterNoNetwork(collected, ReflectionHelpers.getField(collected, "zujiFragment"), list);
		// The footer shows while the page loads; the answer takes it away and adds the 16th row.
		Screens.waitUntil(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 16);
	}

	private Intent profile(User user, int state) {
		// STATE chooses between one's own profile (UserActivity.ME) and another user's (0).
		return new Intent(app, UserActivity.class).putExtra("DATA", user).putExtra("STATE", state);
	}

	private CloudMapsApiClient client() {
		// A new client on the app's manager; its calls return the answer directly, and the tests
		// read its statusCode or mResult.
		return new CloudMapsApiClient(app, app.getCMOLManager());
	}

	/** A voice of the user's on the first seeded spot, uploaded as the voice screens do; its id. */
	private int newVoice(String uid) throws Exception {
		// The temp file holds only the AMR header text, which is enough for the upload call.
		File amr = File.createTempFile("voice", ".amr");
		Files.write(amr.toPath(), "#!AMR\n".getBytes());
		assertEquals(1, client().uploadFacilityVoice(101, uid, amr, 3).statusCode);
		@SuppressWarnings("unchecked")
		ArrayList<SceneryVoice> mine = (ArrayList<SceneryVoice>) client().getUserVoice(0, 10, uid).mResult;
		// The first voice of the first group is taken as the new one; this relies on the newest
		// voice coming first, the order the profile voice test also expects.
		return mine.get(0).voices.get(0).voiceId;
	}

	private static void longPress(ListView list, int position) {
		// Passing 100 ms lets the rows lay out, so getChildAt(position) holds a row view.
		Screens.passTime(100);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		// The listener is called directly with the row shown at position, and the position is
		// passed as the id too.
		l.onItemLongClick(list, list.getChildAt(position), position, position);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aPageOfTheOwnersTracksLostToNoNetworkLoadsOnTheNextScroll() {
		Token me = Screens.signIn();
		// Eleven tracks: a first page of 10 on the owner's profile, and the 11th on the next
		// scroll.
		for (int i = 0; i < 11; i++) {
			client().createTrack("页" + i, me.user.uid, null, System.currentTimeMillis() / 1000);
		}
		UserActivity profile = Screens.open(profile(me.user, UserActivity.ME));
		profile.findViewById(R.id.right_button).performClick();
		// The tracks tab is private, so its field is read to wait on the tab's tracks list.
		Object tab = ReflectionHelpers.getField(profile, "userTrackListFragment");
		Screens.waitUntil(() -> tracks(tab).size() == 10);
		Screens.loadMoreAfterNoNetwork(profile, tab, profile.findViewById(R.id.list));
		Screens.waitUntil(() -> tracks(tab).size() == 11);
	}

	@Test
	public void twoDeletesConfirmedBeforeTheFirstAnswerEachRemoveTheirOwnTrack() throws Exception {
		Token me = Screens.signIn();
		for (int i = 0; i < 3; i++) {
			client().createTrack("删" + i, me.user.uid, null, System.currentTimeMillis() / 1000);
		}
		UserActivity profile = Screens.open(profile(me.user, UserActivity.ME));
		profile.findViewById(R.id.right_button).performClick();
		List<Track> shown = tracks(ReflectionHelpers.getField(profile, "userTrackListFragment"));
		Screens.waitUntil(() -> shown.size() == 3);
		// The third track is the one no delete touches, so it must be the one left.
		String kept = shown.get(2).title;
		ListView list = profile.findViewById(R.id.list);
		longPress(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server has deleted the first; its answer waits in the main loop, unread.
		for (int i = 0; i < 500 && ((List<?>) client().getUserTrackList(me.user.uid, 0, 10).mResult).size() == 3; i++) {
			Thread.sleep(20);
		}
		// Row 1 still shows the second track, because the first answer has not yet removed row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The remaining title proves each answer removed the track it was sent for.
		Screens.waitUntil(() -> shown.size() == 1);
		assertEquals(kept, shown.get(0).title);
	}

	private static List<Track> tracks(Object fragment) {
		// Returns the fragment's own list, so a caller holding it sees rows that are added or
		// removed later.
		return ReflectionHelpers.getField(fragment, "tracks");
	}

	@Test
	public void collectedVoicesLoadAFailedPageAgainAndCancelTheVoicesPressed() throws Exception {
		List<Integer> ids = collectVoices(Screens.signIn(), 16);
		CollectedVoiceFragment tab = voiceTab();
		ListView list = ReflectionHelpers.getField(tab, "listView");
		// Without network, the scroll to the end fails to load page two and leaves the loading
		// footer at position 15.
		Screens.network(false);
		Screens.scrollToEnd(list);
		// A long press on the loading footer asks nothing.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 15, 15);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Screens.passTime(50);
		// With the network back, a second scroll loads the 16th voice; the list must then equal
		// ids, newest first.
		Screens.network(true);
		Screens.scrollToEnd(list);
		Screens.waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(ids, idsOf(tab));

		// Two voices cancelled one after the other before the first answer: each answer takes its own.
		longPress(list, 0);
		// Both dialogs are opened before either is confirmed.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		longPress(list, 1);
		confirmInTurn(first, ShadowAlertDialog.getLatestAlertDialog());
		Screens.waitUntil(() -> idsOf(tab).size() == 14);
		// Removing the first two rows leaves the 14 older voices, ids 2 to 15 of the list.
		assertEquals(ids.subList(2, 16), idsOf(tab));
	}

	@Test
	public void aCollectedVoiceWithASecureAddressPlaysAndOnlyItsRowShowsPause() throws Exception {
		collectVoices(Screens.signIn(), 16);
		CollectedVoiceFragment tab = voiceTab();
		ListView list = ReflectionHelpers.getField(tab, "listView");
		// The first loaded voice gets an https address before its play button is pressed.
		Voice voice = ReflectionHelpers.<List<Voice>>getField(tab, "voices").get(0);
		voice.url = "https://media.example/files/voice.amr";
		// In the shadow player, every source plays for 5000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		list.getChildAt(0).findViewById(R.id.voice_play).performClick();
		MediaPlayer player = ReflectionHelpers.getField(tab, "mediaPlayer");
		assertEquals(DataSource.toDataSource(voice.url), shadowOf(player).getDataSource());
		int row = list.getChildAt(0).getHeight();
		// Scrolls down one row at a time, at most 10 steps, until row 0 is three rows off screen;
		// no row bound to another voice may then show pause.
		for (int i = 0; i < 10 && list.getFirstVisiblePosition() < 3; i++) {
			list.scrollListBy(row);
			Screens.passTime(50);
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.voice_pause).getVisibility());
		}
		// Scrolls back until row 0 is fully shown; it must still show pause, because the voice is
		// still playing.
		for (int i = 0; i < 10 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
			list.scrollListBy(-row);
			Screens.passTime(50);
		}
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.voice_pause).getVisibility());
		// After the voice's 5000 ms, playback has ended and the row shows play again.
		Screens.passTime(5000);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.voice_play).getVisibility());
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void profileVoicesShowPlayingOnlyWhilePlayingAndDeleteThePressedOnes() throws Exception {
		Token me = Screens.signIn();
		int oldest = newVoice(me.user.uid);
		newVoice(me.user.uid);
		newVoice(me.user.uid);
		UserActivity profile = Screens.open(profile(me.user, UserActivity.ME));
		ExpandableListView list = profile.findViewById(R.id.list);
		Screens.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		list.expandGroup(0);
		Screens.passTime(100);
		// Each voice lasts 1000 ms; the voice at child 1, which is view 2, fails to open with an
		// IOException.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String address = ((Voice) list.getExpandableListAdapter().getChild(0, 1)).url;
		ShadowMediaPlayer.addException(DataSource.toDataSource(address), new IOException("cannot open"));

		// A voice that played to its end shows stopped when its row is bound again.
		View play = list.getChildAt(1).findViewById(R.id.playBtn);
		play.performClick();
		assertTrue(play.isSelected());
		// 1500 ms is past the voice's 1000 ms length, so it has ended before the row is bound
		// again.
		Screens.passTime(1500);
		((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
		Screens.passTime(50);
		assertFalse(list.getChildAt(1).findViewById(R.id.playBtn).isSelected());
		// A voice whose address cannot be opened shows stopped.
		View cannot = list.getChildAt(2).findViewById(R.id.playBtn);
		cannot.performClick();
		assertFalse(cannot.isSelected());

		// Two voices deleted one after the other before the first answer: each answer takes its own.
		list.getChildAt(1).performLongClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(2).performLongClick();
		confirmInTurn(first, ShadowAlertDialog.getLatestAlertDialog());
		Screens.waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertEquals(oldest, ((Voice) list.getExpandableListAdapter().getChild(0, 0)).voiceId);
	}

	/** Collects n new voices of the user's; their ids, the last collected first. */
	private List<Integer> collectVoices(Token me, int n) throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Inserting each id at index 0 keeps the list newest first, the order the tab shows.
			ids.add(0, newVoice(me.user.uid));
			assertEquals(1, client().collectVoice(String.valueOf(ids.get(0)), me.user.uid).statusCode);
		}
		return ids;
	}

	/** The voice tab of the user's collections, its first page shown. */
	private CollectedVoiceFragment voiceTab() {
		MyCollectedActivity collected = Screens.open(new Intent(app, MyCollectedActivity.class));
		collected.findViewById(R.id.middle_button).performClick();
		CollectedVoiceFragment tab = ReflectionHelpers.getField(collected, "voiceFragment");
		// The tab's view and its first page of 15 voices must both exist before it is returned.
		Screens.waitUntil(() -> tab.getView() != null && idsOf(tab).size() == 15);
		return tab;
	}

	private static List<Integer> idsOf(CollectedVoiceFragment tab) {
		List<Integer> ids = new ArrayList<>();
		// Reads the ids from the fragment's voices list, in the order shown.
		for (Voice v : ReflectionHelpers.<List<Voice>>getField(tab, "voices")) {
			ids.add(v.voiceId);
		}
		return ids;
	}

	/** Confirms two dialogs opened together, the second once the first one's answer waits in the looper. */
	private static void confirmInTurn(AlertDialog first, AlertDialog second) throws InterruptedException {
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.passTime(10);
		// Thread.sleep is wall time, which the paused looper does not advance, so the first answer
		// can arrive but is not handled before the second confirm.
		Thread.sleep(1000);
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
