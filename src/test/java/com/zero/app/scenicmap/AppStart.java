package com.zero.app.scenicmap;

import android.app.Activity;

import com.zero.app.scenicmap.activity.HomeActivity;
import com.zero.app.scenicmap.activity.VerticalGuideActivity;
import com.zero.app.scenicmap.widget.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn test -Pstart): the app as Android starts it, in Robolectric. CloudMapsApp is
 * created, the manifest's launcher opens, its splash timer runs to its end, and each screen
 * reached is printed: the first-run guide, and Home once its last page is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Activity screen = Screens.launch();
		print(screen);
		Screens.passTime(3000);
		screen = Screens.follow(screen);
		print(screen);
		if (screen instanceof VerticalGuideActivity) {
			VerticalViewPager pager = screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(3);
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).hasOnClickListeners()) {
					pager.getChildAt(i).performClick();
				}
			}
			screen = Screens.follow(screen);
		}
		final HomeActivity home = (HomeActivity) screen;
		Screens.settle(3000);
		print(home);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName());
		System.out.print(Screens.text(activity));
	}
}
