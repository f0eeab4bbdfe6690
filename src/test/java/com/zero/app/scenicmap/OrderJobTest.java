/*
 * Robolectric tests that walk the ticket, hotel-room and order screens against the app's backend,
 * using the shared Screens helpers. Each test opens a screen with one Intent extra and then waits
 * on the screen's text or on a shadow toast or dialog. To reach the next screen it takes the
 * Activity a click started, as returned by Screens.follow. The private helpers open screens, click
 * list rows as a user would, and read the latest toast or alert message. Before a step that waits
 * for a toast or dialog, the tests reset those shadows, so the wait needs a new one and cannot
 * pass on one left from an earlier step.
 */
package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zero.app.scenicmap.activity.BookRoomActivity;
import com.zero.app.scenicmap.activity.ComboListActivity;
import com.zero.app.scenicmap.activity.EditInfoActivity;
import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.HotelActivity;
import com.zero.app.scenicmap.activity.HotelListActivity;
import com.zero.app.scenicmap.activity.LoginActivity;
import com.zero.app.scenicmap.activity.MyOrderFragment;
import com.zero.app.scenicmap.activity.OrderDetailActivity;
import com.zero.app.scenicmap.activity.ScTuanActivity;
import com.zero.app.scenicmap.activity.TicketActivity;
import com.zero.app.scenicmap.activity.ViewSceneryActivity;
import com.zero.app.scenicmap.bean.Hotel;
import com.zero.app.scenicmap.bean.Room;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue "Tickets, hotel rooms and orders": from a spot's page, its tickets and hotels; two rooms
 * booked once a phone is bound, a ticket bought, and both orders in My orders with their details.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobTest {

	@Test
	public void bookTwoRoomsAndBuyATicketThenSeeBothOrders() {
		// The sign-in comes first because the booking further on goes to the login screen when no
		// one is signed in.
		Screens.signIn();
		Activity page = open(ViewSceneryActivity.class, "DATA", spot());
		Screens.waitUntil(() -> Screens.text(page).contains("去过"));
		page.findViewById(R.id.buy).performClick();
		Activity tuan = Screens.follow(page);
		Screens.waitUntil(() -> Screens.text(tuan).contains("象鼻山门票"));
		// The right button switches the same screen from its ticket list to its hotel list, so
		// both lists are read from tuan and no new Activity is started.
		tuan.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> Screens.text(tuan).contains("漓江边酒店"));

		// The list is the first child of layout_content, and row 0 is the first hotel; clickRow
		// builds that row and fires its item click.
		clickRow(((ViewGroup) tuan.findViewById(R.id.layout_content)).getChildAt(0), 0);
		Activity hotel = Screens.follow(tuan);
		Screens.waitUntil(() -> Screens.text(hotel).contains("标准间"));
		hotel.findViewById(R.id.cover).performClick();
		// The cover opens a picture screen whose counter reads 1/2, the first of the hotel's two
		// pictures.
		String photos = Screens.text(Screens.follow(hotel));
		assertTrue(photos, photos.contains("酒店图片\n1/2"));
		clickRow(hotel.findViewById(R.id.list), 0);
		BookRoomActivity book = (BookRoomActivity) Screens.follow(hotel);
		book.findViewById(R.id.increase).performClick();
		// One press of increase takes the room count from 1 to 2, so the price is 2 × 368 = 736,
		// shown as a double.
		assertEquals("736.0", ((TextView) book.findViewById(R.id.price)).getText().toString());

		// no bound phone yet: the booking screen sends the user to bind one
		book.findViewById(R.id.buyBtn).performClick();
		// The edit screen opens in place of a booking; the phone typed there must be accepted
		// before the second buyBtn press can book.
		EditInfoActivity edit = (EditInfoActivity) Screens.follow(book);
		// The last eight digits of the clock, zero-padded, follow the 139 prefix: a clock ending
		// in 00012345 gives 13900012345, so the number differs from run to run.
		String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100000000L);
		((TextView) edit.findViewById(R.id.phone)).setText(phone);
		edit.findViewById(R.id.okBtn).performClick();
		Screens.waitUntil(edit::isFinishing);
		book.findViewById(R.id.buyBtn).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// message() reads the text of the latest alert, which must be the book_success string.
		assertEquals(book.getString(R.string.book_success), message());

		// The left button brings the same screen back to its ticket list.
		tuan.findViewById(R.id.left_button).performClick();
		Screens.waitUntil(() -> Screens.text(tuan).contains("象鼻山门票"));
		clickRow(((ViewGroup) tuan.findViewById(R.id.layout_content)).getChildAt(0), 0);
		TicketActivity ticket = (TicketActivity) Screens.follow(tuan);
		Screens.waitUntil(() -> Screens.text(ticket).contains("供应商：象鼻山景区"));
		// Two presses take the count from 1 to 3; at the listed price of 55 that is 3 × 55 = 165,
		// the total the dialog must show.
		ticket.findViewById(R.id.increase).performClick();
		ticket.findViewById(R.id.increase).performClick();
		// Without this reset, the wait below would pass at once on the booking dialog shown
		// earlier.
		ShadowAlertDialog.reset();
		ticket.findViewById(R.id.buyBtn).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(message(), message().contains("数量：3\n金额：165 元"));

		// My orders is reached from a fresh home screen's menu_book tab, and it lists both orders,
		// each with its total and count.
		Activity home = open(HomeActivity.class, null, null);
		home.findViewById(R.id.menu_book).performClick();
		Screens.waitUntil(() -> Screens.text(home).contains("标准间"));
		String orders = Screens.text(home);
		assertTrue(orders, orders.contains("象鼻山门票\n¥165（3 份）"));
		assertTrue(orders, orders.contains("标准间\n¥736（2 份）"));
		// Row 1 is the room order, as the detail text checked below shows; the ticket order sits
		// above it.
		clickRow(home.findViewById(R.id.list), 1);
		OrderDetailActivity detail = (OrderDetailActivity) Screens.follow(home);
		String text = Screens.text(detail);
		assertTrue(text, text.contains("标准间\n未支付\n736\n2"));
		assertTrue(text, text.contains("0773-2810001\n桂林市象山区滨江路8号"));
		// The order code shown on the detail screen must be eight characters long.
		assertEquals(8, ((TextView) detail.findViewById(R.id.qc_code)).getText().length());
	}

	/** Booking needs a login first; a refused booking says so and lets the user try again. */
	@Test
	public void bookingNeedsLoginAndReportsARefusal() {
		// A room id for which the server refuses the booking, so the request_failed toast is
		// expected once the user is signed in and has a phone.
		Room room = new Room();
		room.id = "999999";
		room.name = "无此房间";
		room.price = "100";
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		// With no token, the buy button starts LoginActivity and does not book; Screens.started
		// returns the intent it sent.
		app.setToken(null);
		Activity book = open(BookRoomActivity.class, "ROOM", room);
		book.findViewById(R.id.buyBtn).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.started(book).getComponent().getClassName());

		// Signing in and setting a phone gets past both checks, so the next press reaches the
		// server.
		Screens.signIn().user.phone = "13900000000";
		book.findViewById(R.id.buyBtn).performClick();
		Screens.waitUntil(() -> book.getString(R.string.request_failed).equals(toast()));
		// The reset makes the next wait need a fresh toast, which shows the button still sends a
		// request after a refusal.
		ShadowToast.reset();
		book.findViewById(R.id.buyBtn).performClick();
		Screens.waitUntil(() -> toast() != null);
	}

	/** A phone the server refuses keeps the user on the binding screen with the server's reason. */
	@Test
	public void bindingAWrongPhoneShowsTheReason() {
		// The binding screen gets the signed-in user as its DATA extra; a five-digit number is not
		// a valid phone.
		Activity edit = open(EditInfoActivity.class, "DATA", Screens.signIn().user);
		((TextView) edit.findViewById(R.id.phone)).setText("12345");
		edit.findViewById(R.id.okBtn).performClick();
		Screens.waitUntil(() -> toast() != null);
		assertEquals("手机号码格式错误", toast());
		assertFalse(edit.isFinishing());
	}

	/** The list screens that nothing starts list the spot's tickets and hotels. */
	@Test
	public void ticketAndHotelListScreens() {
		// The combo list takes the spot as its SCENERY extra and shows each ticket's price, 55,
		// above its sold count.
		Activity combos = open(ComboListActivity.class, "SCENERY", spot());
		Screens.waitUntil(() -> Screens.text(combos).contains("象鼻山门票"));
		assertTrue(Screens.text(combos).contains("55\n已售"));
		// HotelListActivity takes the spot id as the String "1"; each row shows the hotel's name,
		// address and price.
		Activity hotels = open(HotelListActivity.class, "ID", "1");
		Screens.waitUntil(() -> Screens.text(hotels).contains("漓江边酒店\n桂林市象山区滨江路8号\n368"));
		// Clicking row 1 starts a screen with that hotel's id, "2", as its ID extra.
		clickRow(hotels.findViewById(R.id.list), 1);
		assertEquals("2", Screens.started(hotels).getStringExtra("ID"));
	}

	/**
	 * A spot with id 1 and only a name set, which is all the screens taking it as an extra use
	 * here.
	 */
	private static Scenery spot() {
		Scenery spot = new Scenery();
		spot.setId(1);
		spot.setName("象鼻山");
		return spot;
	}

	/**
	 * Builds an Intent for cls with at most one extra; a null key sends a bare intent, as the home
	 * screen is opened.
	 */
	private static Activity open(Class<? extends Activity> cls, String key, java.io.Serializable value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (key != null) {
			intent.putExtra(key, value);
		}
		return Screens.open(intent);
	}

	/**
	 * The row view comes from the adapter with no view to reuse, and the position is also passed
	 * as the row id, so a listener reading either gets the same number.
	 */
	private static void clickRow(View list, int position) {
		ListView lv = (ListView) list;
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** The text of the last toast shown (MyToast shows its text in its own view). */
	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/**
	 * Callers wait for an alert to exist before calling this.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Without network each ticket and hotel screen says so and closes its loading dialog; the hotel
	 * cover then opens nothing, and a booking can be tried again.
	 */
	@Test
	public void noNetworkClosesEachLoadingDialogAndBookingCanBeTriedAgain() {
		// The phone is set so that a booking passes the bind check and fails only for want of
		// network.
		Screens.signIn().user.phone = "13900000000";
		Screens.network(false);
		Activity tuan = open(ScTuanActivity.class, "DATA", spot());
		Screens.waitUntil(() -> tuan.getString(R.string.network_error).equals(toast()));
		// Each error must also close the screen's loading dialog rather than leave it showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		// The hotel tab makes its own request, which must fail and close its dialog the same way.
		tuan.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> tuan.getString(R.string.network_error).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		Activity combos = open(ComboListActivity.class, "SCENERY", spot());
		// The combo list's toast is read through ShadowToast.getTextOfLatestToast and not through
		// toast().
		Screens.waitUntil(() -> combos.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		Activity hotel = open(HotelActivity.class, "ID", "1");
		Screens.waitUntil(() -> hotel.getString(R.string.network_error).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		hotel.findViewById(R.id.cover).performClick();
		// With no hotel loaded, the cover has no pictures, so pressing it starts no activity.
		assertNull(shadowOf(hotel).getNextStartedActivity());

		Room room = new Room();
		room.id = "1";
		room.price = "368";
		Activity book = open(BookRoomActivity.class, "ROOM", room);
		// Two rounds: the second press must reach the request and fail again, showing the first
		// failure left the button working.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			book.findViewById(R.id.buyBtn).performClick();
			Screens.waitUntil(() -> book.getString(R.string.network_error).equals(toast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** A row reused for a hotel or room without pictures shows none of the last one's. */
	@Test
	public void aRowReusedForAnItemWithoutPicturesShowsNoOldPicture() {
		Activity tuan = open(ScTuanActivity.class, "DATA", spot());
		tuan.findViewById(R.id.right_button).performClick();
		Screens.waitUntil(() -> Screens.text(tuan).contains("象山青年旅舍"));
		ListView hotels = (ListView) ((ViewGroup) tuan.findViewById(R.id.layout_content)).getChildAt(0);
		((Hotel) hotels.getAdapter().getItem(1)).imgs.clear();
		Screens.assertReboundRowShowsNoPicture(hotels, 0, 1, R.id.cover);

		Activity hotelList = open(HotelListActivity.class, "ID", "1");
		ListView listed = hotelList.findViewById(R.id.list);
		// The hotel list screen has its own adapter; the same check is run on it once both hotels
		// have loaded.
		Screens.waitUntil(() -> listed.getAdapter().getCount() == 2);
		((Hotel) listed.getAdapter().getItem(1)).imgs.clear();
		Screens.assertReboundRowShowsNoPicture(listed, 0, 1, R.id.cover);

		Activity hotel = open(HotelActivity.class, "ID", "1");
		ListView rooms = hotel.findViewById(R.id.list);
		// The rooms of hotel 1 get the same check, on their cover view.
		Screens.waitUntil(() -> rooms.getAdapter().getCount() == 2);
		((Room) rooms.getAdapter().getItem(1)).imgs.clear();
		Screens.assertReboundRowShowsNoPicture(rooms, 0, 1, R.id.cover);
	}

	/** A page of My orders lost to no network comes on the next scroll; its loading row opens nothing. */
	@Test
	public void anOrdersPageLostToNoNetworkLoadsOnTheNextScroll() {
		Token me = Screens.signIn();
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		CloudMapsApiClient client = new CloudMapsApiClient(app, app.getCMOLManager());
		// Sixteen bookings are made straight through the API client, one more than the 15 rows the
		// first page shows, so the 16th can only come with a second page.
		for (int i = 0; i < 16; i++) {
			client.buyroom("1", "1", me.user.uid, 1, "zh");
		}
		HomeActivity home = (HomeActivity) open(HomeActivity.class, null, null);
		home.findViewById(R.id.menu_book).performClick();
		// The orders tab is a fragment swapped into R.id.fragment, so the test waits until it is
		// there before reading its list.
		Screens.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MyOrderFragment);
		Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.fragment);
		ListView list = page.getView().findViewById(R.id.list);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 15);
		Screens.loadMoreAfterNoNetwork(home, page, list);
		// The footer must be gone once the 16th row arrives.
		Screens.waitUntil(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 16);
	}
}
