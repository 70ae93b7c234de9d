/*
 * Robolectric test of WelcomeAty's intro on first launch and its skip on later launches. With a
 * clean ssxc file the intro shows, and the start button appears only on the last of the three
 * pages. Tapping that button stores firstInstall false and versionCode 1, starts RootAty and
 * finishes. A second WelcomeAty built in the same test reads the stored flag and goes straight to
 * RootAty.
 */
package com.smile.ssxcforstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAtyTest {

	private View page(WelcomeAty welcome, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a page
		// can be found without the adapter; a page not yet created gives null, and getView then
		// throws.
		return welcome.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.vp_welcome + ":" + position).getView();
	}

	@Test
	public void introOnFirstLaunchThenStraightToRoot() {
		WelcomeAty welcome = Robolectric.buildActivity(WelcomeAty.class).setup().get();
		View first = page(welcome, 0);
		assertEquals(welcome.getResources().getStringArray(R.array.title_array)[0],
				((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.startBtn).getVisibility());

		((ViewPager) welcome.findViewById(R.id.vp_welcome)).setCurrentItem(2);
		// Idling lets the pager create page 2 before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View start = page(welcome, 2).findViewById(R.id.startBtn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();

		SharedPreferences sp = welcome.getSharedPreferences("ssxc", 0);
		assertFalse(sp.getBoolean("firstInstall", true));
		assertEquals(1, sp.getInt("versionCode", 0));
		assertEquals(RootAty.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Preferences persist within one test, so this launch sees firstInstall as false.
		WelcomeAty again = Robolectric.buildActivity(WelcomeAty.class).setup().get();
		assertEquals(RootAty.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
