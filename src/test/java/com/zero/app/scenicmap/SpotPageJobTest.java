/*
 * Drives the spot detail screen under Robolectric, reaching it the way a user does. cityList opens
 * Home, follows its spots shortcut and waits for the list; openFirstSpot taps the first row and
 * returns the page only once loaded has seen the like count filled. The main test keeps one
 * signed-in session and one city list throughout. The favourite it sets halfway is what a second
 * open of the same spot and the favourites screen then check, and it ends by tapping the favourite
 * off. The other tests cover a guest, a too-short comment, a favourite with no notice, and comment
 * paging after a failed load.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zero.app.scenicmap.activity.BDNavigatorActivity;
import com.zero.app.scenicmap.activity.CityScActivity;
import com.zero.app.scenicmap.activity.CommentActivity;
import com.zero.app.scenicmap.activity.CommentListActivity;
import com.zero.app.scenicmap.activity.CommentListAdapter;
import com.zero.app.scenicmap.activity.GalleryActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MyCollectedActivity;
import com.zero.app.scenicmap.activity.NoticeTtsActivity;
import com.zero.app.scenicmap.activity.ScMapActivity;
import com.zero.app.scenicmap.activity.ScTuanActivity;
import com.zero.app.scenicmap.activity.SpeakerListActivity;
import com.zero.app.scenicmap.activity.TopZujiListActivity;
import com.zero.app.scenicmap.activity.UserActivity;
import com.zero.app.scenicmap.activity.ViewSceneryActivity;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Issue "A spot's page: details, photos, favourite, comments, deals, tracks and navigation":
 * ViewSceneryActivity as the city list opens it, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotPageJobTest {

	/** The device stands at the location stand-in's default place (in 桂林), whatever a test before set. */
	@Before
	public void defaultPlace() {
		// Clearing the property rather than setting one means a value left by an earlier test in
		// the same JVM cannot change where the device stands.
		System.clearProperty("baidu.location");
	}

	/**
	 * The steps run in one fixed order: the favourite is set before the spot is reopened, so the
	 * reopened page and the favourites list can see it.
	 */
	@Test
	public void spotPageShowsTheSpotAndKeepsFavouriteCommentAndNavigation() {
		// The city list is opened before signing in and kept, so the spot can be opened a second
		// time from the same list near the end.
		CityScActivity city = cityList();
		Screens.signIn();
		final ViewSceneryActivity page = openFirstSpot(city);
		assertTrue(Screens.text(page).contains("象鼻山位于桂江与漓江交汇处"));
		final ImageView photo = page.findViewById(R.id.image);
		// The photo loads asynchronously; photoShown waits for the 4:3 server bitmap, so the tap
		// below opens the gallery from the real photo and not the square placeholder.
		Screens.waitUntil(() -> photoShown(photo));
		photo.performClick();
		GalleryActivity gallery = Screens.follow(page);
		// The gallery counts from 1, so "1/2" is the first of the spot's two photos.
		assertEquals("1/2", ((TextView) gallery.findViewById(R.id.index)).getText().toString());

		page.findViewById(R.id.navBtn).performClick();
		// The started intent is read only after 100 ms of scheduler time has passed, so work
		// posted by the click has run.
		Screens.passTime(100);
		Intent nav = Screens.started(page);
		assertEquals(BDNavigatorActivity.class.getName(), nav.getComponent().getClassName());
		Scenery spot = (Scenery) page.getIntent().getSerializableExtra("DATA");
		// The start must equal the app's last fix to 1e-9. The end need only be within 0.02
		// degrees of the spot's stored coordinates, so a small shift of the destination still
		// passes.
		BDLocation here = ((CloudMapsApp) RuntimeEnvironment.getApplication()).getLastLocation();
		assertEquals(here.getLatitude(), nav.getDoubleExtra("start_latitude", 0), 1e-9);
		assertEquals(here.getLongitude(), nav.getDoubleExtra("start_longitude", 0), 1e-9);
		assertEquals(spot.getLat(), nav.getDoubleExtra("end_latitude", 0), 0.02);
		assertEquals(spot.getLng(), nav.getDoubleExtra("end_longitude", 0), 0.02);
		assertTrue(Screens.text(Screens.open(nav)).contains("end_latitude"));

		// Buttons and expected screens pair by index: buy to ScTuanActivity, trip to
		// TopZujiListActivity, thirdPart to SpeakerListActivity, speaker to ScMapActivity.
		int[] buttons = {R.id.buy, R.id.trip, R.id.thirdPart, R.id.speaker};
		Class<?>[] screens = {ScTuanActivity.class, TopZujiListActivity.class, SpeakerListActivity.class, ScMapActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			page.findViewById(buttons[i]).performClick();
			Intent next = Screens.started(page);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Only the first three screens are actually opened; the map screen at index 3 is
			// checked by its intent alone.
			if (i < 3) {
				Screens.open(next);
			}
		}

		final TextView favourite = page.findViewById(R.id.favoriteBtn);
		favourite.performClick();
		// The button turns selected only after the server has answered, hence the wait.
		Screens.waitUntil(favourite::isSelected);
		// Favouriting this spot also starts a notice screen carrying the spot's running notice;
		// aFavouriteWithoutARunningNoticeOpensNoNotice checks the case with none.
		NoticeTtsActivity notice = Screens.follow(page);
		assertTrue(Screens.text(notice).contains("象鼻山夜游开放"));

		String words = Screens.unique("江边的风景真好");
		page.findViewById(R.id.commentBtn).performClick();
		Intent write = Screens.started(page);
		final CommentActivity comment = Screens.open(write);
		EditText input = comment.findViewById(R.id.input);
		// The field the user types in has the focus; Robolectric keeps an activity's focus apart.
		shadowOf(comment).setCurrentFocus(input);
		input.setText(words);
		comment.findViewById(R.id.okBtn).performClick();
		// The comment screen finishes only once sending has gone through, so waiting on
		// isFinishing orders the steps below after the post.
		Screens.waitUntil(comment::isFinishing);
		// Results are not passed between activities by themselves here, so the comment screen's
		// result code and intent are handed to the page by hand. That delivery is what the page
		// reacts to before the new comment shows.
		shadowOf(page).receiveResult(write, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		Screens.waitUntil(() -> Screens.text(page).contains(words));
		page.findViewById(R.id.more).performClick();
		final CommentListActivity all = Screens.follow(page);
		Screens.waitUntil(() -> Screens.text(all).contains(words));

		// A fresh page from the same list must show the favourite already selected, so the state
		// comes from the server and not from the first page object.
		ViewSceneryActivity later = openFirstSpot(city);
		assertTrue(later.findViewById(R.id.favoriteBtn).isSelected());
		city.findViewById(R.id.ic_account).performClick();
		UserActivity me = Screens.follow(city);
		me.findViewById(R.id.collect_button).performClick();
		final MyCollectedActivity favourites = Screens.follow(me);
		Screens.waitUntil(() -> Screens.text(favourites).contains("象鼻山"));

		// The second page is used to take the favourite off; the first page object is left as it
		// was.
		final TextView favouriteLater = later.findViewById(R.id.favoriteBtn);
		favouriteLater.performClick();
		Screens.waitUntil(() -> !favouriteLater.isSelected());
	}

	/**
	 * Five characters is refused because the rule asks for more than five. The button stays
	 * enabled and the screen open, so the user can correct the text.
	 */
	@Test
	public void aCommentOfFiveCharactersIsRefused() {
		// The screen is opened directly with TYPE 2 and ID "1", without the page that normally
		// starts it.
		CommentActivity comment = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra("TYPE", 2).putExtra("ID", "1"));
		((EditText) comment.findViewById(R.id.input)).setText("风景很好啊");
		comment.findViewById(R.id.okBtn).performClick();
		assertEquals("请输入你要评论的内容(5个字以上)", toast());
		assertTrue(comment.findViewById(R.id.okBtn).isEnabled());
		assertFalse(comment.isFinishing());
	}

	/**
	 * No Home is opened in this test, so no location fix is taken; that is the reason the
	 * navigation tap is refused.
	 */
	@Test
	public void aGuestIsSentToLoginAndNoFixMeansNoNavigation() {
		// openSpot builds the page from the server's spot record instead of going through the city
		// list.
		ViewSceneryActivity page = openSpot(2);
		page.findViewById(R.id.favoriteBtn).performClick();
		assertEquals("请先登录", toast());
		assertEquals(LoginActivity.class.getName(), Screens.started(page).getComponent().getClassName());
		page.findViewById(R.id.commentBtn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(page).getComponent().getClassName());
		page.findViewById(R.id.navBtn).performClick();
		Screens.passTime(100);
		assertEquals(page.getString(R.string.cant_nav), toast());
		// An empty queue after the navigation tap shows that the refused tap started no screen.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void aFavouriteWithoutARunningNoticeOpensNoNotice() {
		Screens.signIn();
		// Spot 5 is used because, per this test's name, it has no running notice, so favouriting
		// it must start nothing.
		ViewSceneryActivity page = openSpot(5);
		final TextView favourite = page.findViewById(R.id.favoriteBtn);
		favourite.performClick();
		Screens.waitUntil(favourite::isSelected);
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/** Home (which takes the location fix), then its "spots" shortcut, with the first page shown. */
	private static CityScActivity cityList() {
		// The list is treated as loaded only once its adapter holds more than one row.
		HomeActivity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.btn_sc).performClick();
		CityScActivity city = Screens.follow(home);
		final ListView list = city.findViewById(R.id.scList);
		Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return city;
	}

	/**
	 * performItemClick on position 0 with the first child view acts like a tap on the top visible
	 * row.
	 */
	private static ViewSceneryActivity openFirstSpot(CityScActivity city) {
		ListView list = city.findViewById(R.id.scList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return loaded(Screens.follow(city));
	}

	/** The page as another screen opens it, with the spot the server lists. */
	private static ViewSceneryActivity openSpot(int id) {
		// areainfo is called synchronously on the test thread. Its mResult is the Scenery that
		// goes into the DATA extra, just as the city list passes it.
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		Scenery spot = (Scenery) new CloudMapsApiClient(app, app.getCMOLManager())
				.areainfo(id, "zh").mResult;
		return loaded(Screens.open(new Intent(app, ViewSceneryActivity.class).putExtra("DATA", spot)));
	}

	/**
	 * sc_like stays empty until the spot's details have been applied, so non-empty text marks the
	 * page as ready.
	 */
	private static ViewSceneryActivity loaded(final ViewSceneryActivity page) {
		Screens.waitUntil(() -> ((TextView) page.findViewById(R.id.sc_like)).getText().length() > 0);
		return page;
	}

	/** The server's photos are 4:3; the placeholder is square. */
	private static boolean photoShown(ImageView view) {
		// Example: a 640x480 bitmap gives 640*3 = 1920 = 480*4 and counts as the photo; a 100x100
		// placeholder gives 300 against 400 and does not.
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() * 3
				== ((BitmapDrawable) d).getBitmap().getHeight() * 4;
	}

	/**
	 * Reads the text of the most recent toast, whose view is expected to be a TextView.
	 */
	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** A page of a spot's comments lost to no network comes on the next scroll. */
	@Test
	@SuppressWarnings("unchecked")
	public void aCommentPageLostToNoNetworkLoadsOnTheNextScroll() {
		// Sixteen comments against a page size of 15 guarantee a second page. second is read from
		// the server at page index 1 instead of assumed, since earlier runs may have added
		// comments to spot 2.
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		Token me = Screens.signIn();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		for (int i = 0; i < 16; i++) {
			client.addCommentByType(2, "2", Screens.unique("第" + i + "条评论"), me.user.uid, "");
		}
		List<Comment> second = (List<Comment>) client.getCommentListByType(2, "2", 1, 15).mResult;
		CommentListActivity all = Screens.open(new Intent(app, CommentListActivity.class).putExtra("TYPE", 2).putExtra("ID", "2"));
		CommentListAdapter shown = ReflectionHelpers.getField(all, "commentListAdapter");
		Screens.waitUntil(() -> shown.getComments().size() == 15);
		Screens.loadMoreAfterAFailure(all.findViewById(R.id.list));
		Screens.waitUntil(() -> shown.getComments().size() == 15 + second.size());
		// The retried page must be appended once and in server order, so its first comment lands
		// at index 15.
		assertEquals(second.get(0).content, shown.getComments().get(15).content);
	}
}
