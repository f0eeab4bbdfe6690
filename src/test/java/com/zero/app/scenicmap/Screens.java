package com.zero.app.scenicmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zero.app.scenicmap.activity.SelectPicPopupWindow;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.util.TokenUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Drives the app's screens as Android would in Robolectric: starts the activity an intent names,
 * runs the main looper while the app's background calls to the replacement server come back, and
 * reads what the screen shows.
 */
public final class Screens {

	private Screens() {
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher activity of the manifest, opened as the home screen's icon would. */
	public static Activity launch() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The intent the activity started last, or an AssertionError if it started none. */
	public static Intent started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return next;
	}

	/** Opens the activity that the given one started last. */
	public static <T extends Activity> T follow(Activity from) {
		return open(started(from));
	}

	/** Hands the result the finished activity set back to the activity that started it. */
	public static void returnTo(Activity parent, Activity finished) {
		shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** The colour of the picture that pickPicture hands the picker. */
	private static final int PICKED = 0xFF8000;

	/**
	 * Picks a 640x480 orange picture, as the gallery hands it, in the SelectPicPopupWindow that the
	 * activity opened last, and hands the picker's answer back to the activity.
	 */
	public static void pickPicture(Activity from) throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 640; x++) {
			for (int y = 0; y < 480; y++) {
				image.setRGB(x, y, PICKED);
			}
		}
		File file = new File(Environment.getExternalStorageDirectory(), "photo.png");
		ImageIO.write(image, "png", file);
		SelectPicPopupWindow picker = follow(from);
		picker.findViewById(R.id.pick_photo).performClick();
		shadowOf(picker).receiveResult(started(picker), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue(picker.isFinishing());
		returnTo(from, picker);
	}

	/** Asserts that the picture at the url is the picked one as the picker scaled it: its size, its colour. */
	public static void assertPicked(String url, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(new URL(url));
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
		int rgb = image.getRGB(width / 2, height / 2);
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> shift & 0xFF) - (PICKED >> shift & 0xFF)) < 8);
		}
	}

	/** The text of the latest toast (the app's MyToast shows it in its own view). */
	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** Scrolls the list to its last row and lets it come to rest there, as a fling to the end does. */
	public static void scrollToEnd(AbsListView list) {
		list.setSelection(list.getCount() - 1);
		passTime(50);
		try {
			Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
			field.setAccessible(true);
			AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
			if (listener != null) {
				listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Holds the screen's record button (R.id.recordBtn) for a take that the player then finds to
	 * last the given time. The microphone is a shadow: the take (an AMR header and silence) is
	 * written into the file the screen's recorder (field "mediaRecorder") was given. Returns it.
	 */
	public static File record(Activity screen, int millis) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
		View button = screen.findViewById(R.id.recordBtn);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
		File take = new File(shadowOf(recorder).getOutputPath());
		try (FileOutputStream out = new FileOutputStream(take)) {
			out.write("#!AMR\n".getBytes());
			out.write(new byte[millis / 20]);
		}
		button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
		return take;
	}

	/** Runs the main looper for the given time, as the clock passes. */
	public static void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper for the given real time, while the app's worker threads finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Runs the main looper until the condition holds, while the app's worker threads talk to the
	 * server; fails after 20 seconds.
	 */
	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A name no earlier run has used, for users, phones and texts a test creates on the server. */
	public static String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 100000000L + (int) (Math.random() * 100);
	}

	/**
	 * Signs a new user in with the app's own third-party login call (mode 1, as LoginActivity
	 * sends after a QQ sign-in) and keeps the token where the app keeps it.
	 */
	public static Token signIn() {
		CloudMapsApp app = (CloudMapsApp) RuntimeEnvironment.getApplication();
		Result result = new CloudMapsApiClient(app, app.getCMOLManager())
				.thirdPartyLogin(unique("openid"), "", 1);
		Token token = (Token) result.mResult;
		app.setToken(token);
		TokenUtil.saveToken(app, token);
		return token;
	}

	/** The texts shown on the activity's screen, one per line, in view order. */
	public static String text(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Turns the device's network off (the app's calls then answer -10 at once) or back on. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Scrolls the list to its end with the network off and taps the loading footer (the screen's
	 * or fragment's field "footerView"), which opens nothing; once the failed page has taken the
	 * footer away, scrolls to the end again with the network back on.
	 */
	public static void loadMoreAfterNoNetwork(Activity screen, Object owner, ListView list) {
		network(false);
		scrollToEnd(list);
		list.performItemClick(ReflectionHelpers.getField(owner, "footerView"), list.getCount() - 1, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		waitUntil(() -> list.getFooterViewsCount() == 0);
		network(true);
		scrollToEnd(list);
	}

	/**
	 * Binds a new row of the list to the item at first, whose picture starts loading, and at once
	 * binds that row to the item at second, which has no picture; once no load is left for the
	 * row's image view, asserts that it shows no loaded picture.
	 */
	public static void assertReboundRowShowsNoPicture(AdapterView<?> list, int first, int second, int imageId) {
		ImageLoader.getInstance().clearMemoryCache();
		View row = list.getAdapter().getView(first, null, list);
		list.getAdapter().getView(second, row, list);
		ImageView image = row.findViewById(imageId);
		waitUntil(() -> ImageLoader.getInstance().getLoadingUriForView(image) == null);
		Drawable shown = image.getDrawable();
		assertTrue(String.valueOf(shown), shown == null || shadowOf(shown).getCreatedFromResId() > 0);
	}

	/** Scrolls the list to its end without network, then again with it, and waits for the page. */
	public static void loadMoreAfterAFailure(ListView list) {
		network(false);
		scrollToEnd(list);
		passTime(50);
		network(true);
		scrollToEnd(list);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		passTime(50);
	}
}
