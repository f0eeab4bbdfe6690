/*
 * Robolectric tests for the splash screen, the first-run guides, the home screen with its drawer,
 * and HomeFragment's banner, voice and track lists. Tests that check a list ask the server for the
 * same data through CloudMapsApiClient and compare it with what Home shows, row by row. Private
 * helpers press a button of the latest dialog, check the voice switch drawable, read the latest
 * toast and flatten a view tree's visible text into lines. Some tests read private fields by
 * reflection (mediaPlayer, handler, serviceAdapter), to check playback and that a page's timer and
 * bound service end when the page is left.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.AboutFragment;
import com.zero.app.scenicmap.activity.FeedbackFragment;
import com.zero.app.scenicmap.activity.GuideActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.HomeFragment;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MyOrderFragment;
import com.zero.app.scenicmap.activity.OfflineFragment;
import com.zero.app.scenicmap.activity.VerticalGuideActivity;
import com.zero.app.scenicmap.activity.WebActivity;
import com.zero.app.scenicmap.activity.WelcomeActivity;
import com.zero.app.scenicmap.bean.Banner;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.TopVoiceView;
import com.zero.app.scenicmap.widget.TripView;
import com.zero.app.scenicmap.widget.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Issue "Start, first-run intro, home screen and drawer": WelcomeActivity, the first-run guide,
 * HomeActivity's drawer and HomeFragment's lists, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	/**
	 * Robolectric creates a fresh application for each test, so reading it at construction gives
	 * the current one.
	 */
	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();

	@Test
	public void firstStartShowsGuideThenHomeWithServerListsSecondStartGoesStraightHome() throws Exception {
		// A signed-in user is needed to create a track and upload a voice, so the home lists have
		// at least one entry of each.
		Token me = Screens.signIn();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		String trip = Screens.unique("trip");
		// A statusCode of 1 is taken as success. There is no cover file, and the time is given in
		// seconds.
		assertEquals(1, client.createTrack(trip, me.user.uid, null, System.currentTimeMillis() / 1000).statusCode);
		addVoice(client, me);

		Activity welcome = Screens.launch();
		// Three seconds let the splash hand over to the guide.
		Screens.passTime(3000);
		VerticalGuideActivity guide = Screens.follow(welcome);
		VerticalViewPager pages = guide.findViewById(R.id.viewpager);
		// On page 3 any child with a click listener is clicked, which includes the button that
		// leaves the guide for Home.
		pages.setCurrentItem(3);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).hasOnClickListeners()) {
				pages.getChildAt(i).performClick();
			}
		}
		HomeActivity home = Screens.follow(guide);
		final ViewPager banners = home.findViewById(R.id.viewpager);
		final LinearLayout voices = home.findViewById(R.id.tablerow);
		final LinearLayout tracks = home.findViewById(R.id.list);
		// All three lists load separately, so the test waits until each has content.
		Screens.waitUntil(() -> banners.getAdapter().getCount() > 0 && voices.getChildCount() > 0
				&& tracks.getChildCount() > 0);

		// what Home shows is what the server answers
		ArrayList<Banner> running = list(client.getBanner().mResult);
		// Once banners load, the viewpager shows one page per running banner and the placeholder
		// is GONE.
		assertEquals(running.size(), banners.getAdapter().getCount());
		assertTrue(banners.isShown());
		assertEquals(View.GONE, home.findViewById(R.id.banner).getVisibility());
		banners.getChildAt(0).performClick();
		Intent web = Screens.started(home);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// Any banner may match, because the child at index 0 need not hold the first banner.
		assertTrue(running.stream().anyMatch(b -> b.url.equals(web.getStringExtra("URL"))
				&& b.title.equals(web.getStringExtra("TITLE"))));
		ArrayList<Voice> top = list(client.getTopVoices(1, 0, 3, "", 0, 0, me.user.uid).mResult);
		assertEquals(top.size(), voices.getChildCount());
		for (int i = 0; i < top.size(); i++) {
			// text() puts each TextView on its own line, so a row begins with the speaker's
			// nickname and then the facility name.
			assertTrue(text(voices.getChildAt(i)).startsWith(top.get(i).speaker.nickname + "\n" + top.get(i).facilityName));
		}
		ArrayList<Track> latest = list(client.getTrackList(0, 4).mResult);
		assertEquals(latest.size(), tracks.getChildCount());
		for (int i = 0; i < latest.size(); i++) {
			assertTrue(text(tracks.getChildAt(i)).contains(latest.get(i).title));
		}
		// The trip created above must be among the newest tracks shown.
		assertTrue(text(tracks).contains(trip));

		// each drawer entry opens its page
		assertEquals(me.user.nickname, ((TextView) home.findViewById(R.id.username)).getText().toString());
		assertPage(home, R.id.menu_offline, OfflineFragment.class, "离线地图");
		assertPage(home, R.id.menu_book, MyOrderFragment.class, "我的订单");
		assertPage(home, R.id.menu_feedback, FeedbackFragment.class, "意见反馈");
		// assertPage clicks each entry, then checks the fragment class, that the entry is selected
		// and a text on the page.
		assertPage(home, R.id.menu_about, AboutFragment.class, "版本 3.1.5");
		assertPage(home, R.id.menu_home, HomeFragment.class, "热门讲解");
		// Pressing update and letting 100 ms pass should give the up-to-date toast.
		home.findViewById(R.id.menu_update).performClick();
		Screens.passTime(100);
		assertEquals("已是最新版本", toast());
		home.findViewById(R.id.switch_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming turns the auto-play switch off, and the off drawable shows it.
		assertSwitch(home, R.drawable.off);

		// the second start skips the guide, and the switch stays off
		Activity again = Screens.launch();
		Screens.passTime(3000);
		Intent next = Screens.started(again);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The second start skips the guide and goes to Home, and the switch is still off there, so
		// the choice was stored.
		assertSwitch(Screens.open(next), R.drawable.off);
	}

	@Test
	public void olderGuideOffersSkipOnItsLastPageOnly() {
		GuideActivity guide = Screens.open(new Intent(app, GuideActivity.class));
		ViewPager pages = guide.findViewById(R.id.viewpager);
		View skip = guide.findViewById(R.id.skip);
		pages.setCurrentItem(3);
		assertEquals(View.VISIBLE, skip.getVisibility());
		pages.setCurrentItem(2);
		// The skip button is visible on page 3, the last page, and hidden on page 2.
		assertEquals(View.GONE, skip.getVisibility());
		pages.setCurrentItem(3);
		skip.performClick();
		assertEquals(HomeActivity.class.getName(), Screens.started(guide).getComponent().getClassName());
		// Leaving the guide stores this key as true, which is how a later start knows to skip the
		// guide.
		assertTrue(app.getSharedPreferences("app_config", 0).getBoolean("key_guild_show3.1.5", false));
	}

	@Test
	public void splashShowsTheAdImageTheOnlineConfigNames() {
		// The online config names the splash image. The finally block clears the property so later
		// launches see no ad.
		System.setProperty("umeng.config.welcome_imgs", "spring.jpg");
		try {
			final ImageView ad = Screens.launch().findViewById(R.id.image);
			Screens.waitUntil(() -> ad.getDrawable() != null);
		} finally {
			System.clearProperty("umeng.config.welcome_imgs");
		}
		final ImageView plain = Screens.launch().findViewById(R.id.image);
		// Without the property the image has no drawable even after a second.
		Screens.settle(1000);
		assertNull(plain.getDrawable());
	}

	@Test
	public void autoPlaySwitchAsksBeforeTurningOffAndTurnsOnAtOnce() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		View switchBtn = home.findViewById(R.id.switch_btn);
		switchBtn.performClick();
		// Cancelling keeps the switch on and writes no voice_enable key.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertSwitch(home, R.drawable.on);
		assertFalse(app.getSharedPreferences("app_config", 0).contains("voice_enable"));
		switchBtn.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.getSharedPreferences("app_config", 0).getBoolean("voice_enable", true));
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		switchBtn.performClick();
		assertSwitch(home, R.drawable.on);
		// Turning the switch on shows no new dialog: the latest dialog is still the same object.
		assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(app.getSharedPreferences("app_config", 0).getBoolean("voice_enable", false));
	}

	@Test
	public void drawerShowsUserEntriesOnlyWhileLoggedInAndLogoutAsksFirst() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		assertEquals(View.GONE, home.findViewById(R.id.menu_book).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menu_logout).getVisibility());
		home.findViewById(R.id.ic_account).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(home).getComponent().getClassName());

		Screens.signIn();
		// A new Home is opened so its drawer is built with the signed-in state.
		home = Screens.open(new Intent(app, HomeActivity.class));
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_book).getVisibility());
		home.findViewById(R.id.menu_logout).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the logout dialog keeps the token.
		assertTrue(app.getToken() != null);
		home.findViewById(R.id.menu_logout).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(app.getToken());
		// Confirming clears both the token in memory and the stored one, and hides the user-only
		// entries.
		assertNull(TokenUtil.getToken(app));
		assertEquals(View.GONE, home.findViewById(R.id.menu_book).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.head_layout).getVisibility());
	}

	@Test
	public void firstLocationFixSetsTheCityAndOneBackPressOnlyWarns() {
		// A fix in Beijing; the finally block clears it so later tests are not affected.
		System.setProperty("baidu.location", "39.9163,116.3972");
		try {
			HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
			Screens.waitUntil(() -> "北京".equals(app.getCurrentCity()));
			// The first fix sets the selected city as well as the current one.
			assertEquals("北京", app.getSelectCity());
			home.onBackPressed();
			// One back press only shows a warning and does not finish Home.
			assertEquals("再按一次退出", toast());
			assertFalse(home.isFinishing());
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void homeVoiceLikesCollectsAndPlaysToItsEnd() throws Exception {
		Token me = Screens.signIn();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		addVoice(client, me);
		ArrayList<Voice> top = list(client.getTopVoices(1, 0, 3, "", 0, 0, me.user.uid).mResult);
		// The voice's URL is given a 2000 ms duration, so playback ends before the 2500 ms passed
		// further down.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(top.get(0).url)),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		final LinearLayout voices = home.findViewById(R.id.tablerow);
		Screens.waitUntil(() -> voices.getChildCount() > 0);
		TopVoiceView row = (TopVoiceView) voices.getChildAt(0);

		final TextView like = row.getLikeTextView();
		int likes = top.get(0).likeCount;
		like.performClick();
		Screens.waitUntil(() -> like.isSelected());
		// Liking raises the count by 1 and selects the view; a second click takes both back.
		assertEquals(String.valueOf(likes + 1), like.getText().toString());
		like.performClick();
		Screens.waitUntil(() -> !like.isSelected());
		assertEquals(String.valueOf(likes), like.getText().toString());
		final TextView collect = row.getCollectTextView();
		collect.performClick();
		Screens.waitUntil(() -> collect.isSelected());
		assertEquals(String.valueOf(top.get(0).collection + 1), collect.getText().toString());
		// The server's count matches the original too, so the unlike reached the server.
		assertEquals(likes, ((Voice) list(client.getTopVoices(1, 0, 3, "", 0, 0, me.user.uid).mResult).get(0)).likeCount);

		row.getPlayBtn().performClick();
		assertTrue(row.getPlayBtn().isSelected());
		Screens.passTime(2500);
		assertFalse(row.getPlayBtn().isSelected());

		// This reads the Voice that the play button's listener holds. Changing its url changes
		// what the next click plays.
		Voice shown = ReflectionHelpers.getField(shadowOf(row.getPlayBtn()).getOnClickListener(), "val$voice");
		shown.url = "https://media.example/files/voice.amr";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown.url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		row.getPlayBtn().performClick();
		MediaPlayer player = ReflectionHelpers.getField(home.getSupportFragmentManager().findFragmentById(R.id.fragment), "mediaPlayer");
		// The fragment's player must be set to the changed url's data source, so the click uses
		// the Voice's current url.
		assertEquals(DataSource.toDataSource(app, Uri.parse(shown.url)), shadowOf(player).getDataSource());
	}

	private void addVoice(CloudMapsApiClient client, Token me) throws Exception {
		// A three-byte file stands in as the uploaded clip.
		File clip = new File(app.getCacheDir(), "clip.amr");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[] {1, 2, 3});
		}
		assertEquals(1, client.uploadFacilityVoice(103, me.user.uid, clip, 3).statusCode);
	}

	private static void assertPage(HomeActivity home, int menu, Class<? extends Fragment> page, String shown) {
		home.findViewById(menu).performClick();
		// 100 ms lets the fragment transaction run before the page is inspected.
		Screens.passTime(100);
		Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.fragment);
		assertEquals(page, f.getClass());
		assertTrue(home.findViewById(menu).isSelected());
		assertTrue(text(f.getView()).contains(shown));
	}

	/** Taps a button of the dialog shown last. */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// passTime(0) runs main-looper work posted by the click, so the result is in place when
		// the method returns.
		Screens.passTime(0);
	}

	private static void assertSwitch(Activity home, int drawable) {
		ImageButton b = home.findViewById(R.id.switch_btn);
		// The drawable's resource id shows which switch image is displayed.
		assertEquals(drawable, shadowOf(b.getDrawable()).getCreatedFromResId());
	}

	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> list(Object result) {
		// An unchecked cast: a wrong element type only fails later, with a ClassCastException
		// where an element is used.
		return (ArrayList<T>) result;
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** The texts shown inside the view, one per line. */
	private static String text(View v) {
		// Views that are GONE or INVISIBLE contribute nothing, including all their children. For
		// two visible TextViews reading "a" and "b" the result is "a\nb\n".
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		} else if (v instanceof TextView) {
			// Empty TextViews add no line, so blank labels leave no empty lines in the result.
			return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void splashOpenedAgainAfterTheFirstIsGoneKeepsItsBackground() {
		// The first splash is destroyed before the second opens, so the second must not show a
		// background bitmap that was already recycled.
		Robolectric.buildActivity(WelcomeActivity.class).setup().destroy();
		ImageView image = Screens.launch().findViewById(R.id.image);
		assertFalse(((BitmapDrawable) image.getBackground()).getBitmap().isRecycled());
	}

	@Test
	public void homePageBackFromTheBackStackRunsOneBannerTimerAndLeavesNothingRunning() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		Screens.waitUntil(() -> home.findViewById(R.id.banner).getVisibility() == View.GONE);
		FragmentManager fm = home.getSupportFragmentManager();
		HomeFragment page = (HomeFragment) fm.findFragmentById(R.id.fragment);
		// Keeps the service connection of the first page's view, to check below that it is
		// unbound.
		Object first = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "serviceAdapter"), "mConnection");
		// Replacing the page and popping back builds HomeFragment's view again while the same
		// fragment object stays.
		fm.beginTransaction().replace(R.id.fragment, AboutFragment.newInstance()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		Screens.waitUntil(() -> home.findViewById(R.id.banner).getVisibility() == View.GONE);
		// A one-element array lets the listener change the count from inside the anonymous class.
		int[] turns = {0};
		((ViewPager) home.findViewById(R.id.viewpager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				turns[0]++;
			}
		});
		Screens.passTime(10000);
		// Ten seconds give exactly two page turns; a second timer would have added more.
		assertEquals(2, turns[0]);

		Handler timer = ReflectionHelpers.getField(page, "handler");
		home.findViewById(R.id.menu_about).performClick();
		Screens.passTime(100);
		// After leaving for About, the timer has no message 22 pending and the first connection is
		// no longer bound.
		assertFalse(timer.hasMessages(22));
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(first));
	}

	@Test
	public void aTrackCoverStillShownOnTheTrackListOutlivesHome() throws Exception {
		Token me = Screens.signIn();
		File cover = new File(app.getCacheDir(), "cover.png");
		// A real 64 by 48 PNG gives the track a cover that can be decoded into a bitmap.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", cover);
		new CloudMapsApiClient(app, app.getCMOLManager()).createTrack(Screens.unique("trip"), me.user.uid, cover,
				System.currentTimeMillis() / 1000);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		LinearLayout cards = home.get().findViewById(R.id.list);
		Screens.waitUntil(() -> cards.getChildCount() > 0 && ((TripView) cards.getChildAt(0)).getCoverBitmap() != null);
		// zuji_list opens the track list, whose first row shows the same cover.
		home.get().findViewById(R.id.zuji_list).performClick();
		ListView rows = Screens.follow(home.get()).findViewById(R.id.list);
		Screens.waitUntil(() -> rows.getChildCount() > 0 && ((TripView) rows.getChildAt(0)).getCoverBitmap() != null);
		home.pause().stop().destroy(); // Android reclaims the screen behind the list
		// The cover that is still shown in the list must not have been recycled when Home went
		// away.
		assertFalse(((TripView) rows.getChildAt(0)).getCoverBitmap().isRecycled());
	}
}
