/*
 * Tests the push, tag and feedback paths. A push is broadcast to the app's own receiver, and the
 * test checks which PushActivity, if any, the receiver starts. Favouriting spots through search is
 * checked against the push library's tag list and the app's favourite list. The feedback page is
 * driven through the drawer, and what it stored is read back from the "umeng_feedback"
 * preferences. Tests share the application object; several also depend on server replies, so they
 * wait on the main looper with Screens.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.zero.app.scenicmap.activity.FeedbackActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.PushActivity;
import com.zero.app.scenicmap.activity.SearchActivity;
import com.zero.app.scenicmap.activity.ViewSceneryActivity;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue "Push notices and feedback": pushed announcements reach PushActivity through the app's
 * push handlers, favourites become the device's push tags, and the drawer's feedback page keeps
 * the conversation on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFeedbackJobTest {

	private final CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();

	@Test
	public void pushedNoticeOpensFavouritesBecomeTagsAndFeedbackIsKept() throws Exception {
		// A "custom" push whose payload is JSON shows its "rtext" value in the notice's content
		// view.
		push("custom", new JSONObject().put("name", "通知").put("rtext", "象鼻山今晚八点灯光秀").toString());
		PushActivity notice = Screens.open(shadowOf(app).getNextStartedActivity());
		assertEquals("象鼻山今晚八点灯光秀", ((TextView) notice.findViewById(R.id.content)).getText().toString());
		// A payload that is not JSON must start nothing. The earlier getNextStartedActivity call
		// already took the first start off the queue, so null here covers only this push.
		push("custom", "今晚灯光秀");
		assertNull(shadowOf(app).getNextStartedActivity());

		Screens.signIn();
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		ViewSceneryActivity first = openSpot(home, "象鼻山");
		ViewSceneryActivity second = openSpot(home, "漓江");
		// The tags are the favourited spots' ids as strings, in the order they were favourited.
		assertEquals(Arrays.asList("1", "2"), PushAgent.getInstance(app).getTagManager().list());
		// Unfavouriting the first spot removes only its tag and shrinks the app's favourite list
		// to one.
		favourite(first, false);
		assertEquals(Arrays.asList("2"), PushAgent.getInstance(app).getTagManager().list());
		assertEquals(1, app.getFavList().size());

		home.findViewById(R.id.menu_feedback).performClick();
		// Lets the drawer's switch to the feedback page run on the main looper before its views
		// are used.
		Screens.passTime(100);
		((EditText) home.findViewById(R.id.contact)).setText("QQ 10001");
		send(home, "讲解声音太小");
		send(home, "希望增加英文讲解");
		// After two sends the latest toast is the success text, and the input is emptied.
		assertEquals("反馈已提交，谢谢", toast());
		assertEquals("", ((EditText) home.findViewById(R.id.input)).getText().toString());

		// A new Home instance must restore both the contact and the conversation from storage, not
		// from the earlier screen.
		HomeActivity reopened = Screens.open(new Intent(app, HomeActivity.class));
		reopened.findViewById(R.id.menu_feedback).performClick();
		Screens.passTime(100);
		assertEquals("QQ 10001", ((EditText) reopened.findViewById(R.id.contact)).getText().toString());
		assertEquals(Arrays.asList("讲解声音太小", "希望增加英文讲解"), feedback());
	}

	@Test
	public void clickedNotificationOpensItsNoticeUnlessThePayloadIsNotJson() throws Exception {
		// A clicked "notification" push also opens PushActivity. It is started from the receiver's
		// context, so it carries FLAG_ACTIVITY_NEW_TASK.
		push("notification", new JSONObject().put("rtext", "漓江游船停航").toString());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(Screens.text(Screens.open(intent)).contains("漓江游船停航"));
		// Malformed JSON in the payload starts nothing.
		push("notification", "{漓江游船停航");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.menu_feedback).performClick();
		Screens.passTime(100);
		// Whitespace-only input counts as empty: a warning toast, nothing stored, and the typed
		// text left in place.
		send(home, "   ");
		assertEquals("请输入反馈内容", toast());
		assertEquals(new ArrayList<String>(), feedback());
		assertEquals("   ", ((EditText) home.findViewById(R.id.input)).getText().toString());

		// The standalone feedback form uses the same input and send button ids, so send() drives
		// it too.
		FeedbackActivity form = Screens.open(new Intent(app, FeedbackActivity.class));
		send(form, "");
		assertEquals("请输入反馈内容", toast());
		send(form, "表单反馈");
		assertEquals(Arrays.asList("表单反馈"), feedback());
	}

	@Test
	public void homeStartReplacesTheDeviceTagsWithTheServerFavourites() {
		Token me = Screens.signIn();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		assertEquals(1, client.setFav(3, me.token).statusCode);
		// Clears earlier tags, then seeds a stale favourite tag and a stale "x" tag. Both must be
		// gone once Home syncs.
		PushAgent.getInstance(app).getTagManager().reset();
		PushAgent.getInstance(app).getTagManager().add("5", "x7");
		Screens.open(new Intent(app, HomeActivity.class));
		// Home fetches favourites off the main thread, so the test polls until the tags equal the
		// server's single favourite, 3.
		Screens.waitUntil(() -> PushAgent.getInstance(app).getTagManager().list().equals(Arrays.asList("3")));
		assertEquals(Arrays.asList("3"), new ArrayList<String>(app.getFavList()));
	}

	@Test
	public void spotNoticeTagReplacesThePreviousSpotsAndKeepsFavourites() {
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		// Plain tags are favourites, and the "x" tag marks the one spot notice. setFavNotice(4)
		// swaps "x2" for "x4" and keeps "1".
		PushAgent.getInstance(app).getTagManager().add("1", "x2");
		assertEquals(1, client.setFavNotice(4).statusCode);
		assertEquals(Arrays.asList("1", "x4"), PushAgent.getInstance(app).getTagManager().list());
	}

	@Test
	public void feedbackPageCopiesTheGroupCallsTheHotlineAndOpensTheSite() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.menu_feedback).performClick();
		Screens.passTime(100);
		home.findViewById(R.id.qunCopyBtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the group number into the clipboard's first item.
		assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		home.findViewById(R.id.telBtn).performClick();
		// Screens.started fails the test if the button started no activity.
		Intent call = Screens.started(home);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		home.findViewById(R.id.browserBtn).performClick();
		assertEquals("http://www.tour-guide.example", Screens.started(home).getDataString());
		home.findViewById(R.id.ic_account).performClick();
		// No sign-in is made in this test, and the account icon leads to LoginActivity.
		assertEquals(LoginActivity.class.getName(), Screens.started(home).getComponent().getClassName());
	}

	/** Delivers a message as the push service does, through the app's declared receiver. */
	private void push(String kind, String custom) throws Exception {
		// setPackage keeps the broadcast to this app's receivers. The body mimics the push
		// service's message, with "display_type" choosing the path and "custom" carrying the
		// payload.
		app.sendBroadcast(new Intent("com.umeng.message.action.PUSH").setPackage(app.getPackageName())
				.putExtra("body", new JSONObject().put("display_type", kind).put("custom", custom).toString()));
		// Runs the receiver's queued main-looper work without moving the clock.
		Screens.passTime(0);
	}

	/** Finds the spot with Home's search, opens its page and favourites it there. */
	private static ViewSceneryActivity openSpot(HomeActivity home, String name) {
		home.findViewById(R.id.searchBtn).performClick();
		SearchActivity search = Screens.follow(home);
		((EditText) search.findViewById(R.id.input)).setText(name);
		search.findViewById(R.id.search_button).performClick();
		final ListView results = search.findViewById(R.id.list);
		// Search results come from the server, so the test polls until the list has rows.
		Screens.waitUntil(() -> results.getAdapter().getCount() > 0);
		// Clicks each row whose item is a Scenery with exactly this name. Rows of other types are
		// skipped, and follow() opens the last started page.
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			Object item = results.getAdapter().getItem(i);
			if (item instanceof Scenery && name.equals(((Scenery) item).getName())) {
				shadowOf(results).performItemClick(i);
			}
		}
		ViewSceneryActivity spot = Screens.follow(search);
		favourite(spot, true);
		return spot;
	}

	private static void favourite(final ViewSceneryActivity spot, final boolean on) {
		// Real time for the spot page's worker threads to finish loading before the favourite tap.
		Screens.settle(300);
		spot.findViewById(R.id.favoriteBtn).performClick();
		// Waits for the button's selected state to match the wanted one, which shows the server
		// call came back.
		Screens.waitUntil(() -> spot.findViewById(R.id.favoriteBtn).isSelected() == on);
	}

	private static void send(Activity screen, String message) {
		((EditText) screen.findViewById(R.id.input)).setText(message);
		screen.findViewById(R.id.sendBtn).performClick();
		// Gives the send's posted work 100 ms of looper time.
		Screens.passTime(100);
	}

	/** The feedback messages kept on the device, in the order they were sent. */
	private List<String> feedback() {
		List<String> sent = new ArrayList<String>();
		try {
			// With nothing stored, the default "[]" yields an empty list.
			JSONArray replies = new JSONArray(app.getSharedPreferences("umeng_feedback", 0).getString("conversation", "[]"));
			for (int i = 0; i < replies.length(); i++) {
				// Every stored message must be marked as sent.
				assertTrue(replies.getJSONObject(i).getBoolean("sent"));
				sent.add(replies.getJSONObject(i).getString("content"));
			}
		} catch (Exception e) {
			// Unreadable stored JSON fails the test instead of being skipped.
			throw new AssertionError(e);
		}
		return sent;
	}

	private static String toast() {
		// The app's toast keeps its text in a TextView set as the toast's view.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void feedbackSentRightBeforeLeavingThePageIsKept() {
		HomeActivity home = Screens.open(new Intent(app, HomeActivity.class));
		home.findViewById(R.id.menu_feedback).performClick();
		Screens.passTime(100);
		((EditText) home.findViewById(R.id.input)).setText("离开前的反馈");
		home.findViewById(R.id.sendBtn).performClick();
		// Switches pages right after the send, before any delayed work has run.
		home.findViewById(R.id.menu_about).performClick();
		// Forces the fragment switch to happen now, so the page is really gone when the looper
		// runs the send.
		home.getSupportFragmentManager().executePendingTransactions();
		Screens.passTime(100);
		assertEquals(Arrays.asList("离开前的反馈"), feedback());
	}
}
