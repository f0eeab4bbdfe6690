package com.zero.app.scenicmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.CloudMapsApiClient;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.util.TokenUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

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
}
