/*
 * Drives MainActivity under Robolectric for a logged-in user and checks that each bottom tab shows
 * its own page. The test first starts the application's chat and stores a login account through
 * RuntimeInfo. It then builds the activity and, after each step, advances the main looper by 500
 * ms so fragment transactions and posted work get to run. It asks visiblePage which fragment is
 * showing after each step. Last, it recreates the activity and counts the visible fragments to
 * check that only one page is shown.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.fragments.ContactFragment;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.fragments.FeedFragment;
import me.tenyears.futureline.fragments.PersonalFragment;
import me.tenyears.futureline.utils.RuntimeInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Returns the class of the first visible fragment in the manager's list, asserting that it has
	 * a view, or null when none is visible, so the equality checks below fail naming the expected
	 * page.
	 */
	private static Class<?> visiblePage(MainActivity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment.isVisible()) {
				assertNotNull(fragment.getView());
				return fragment.getClass();
			}
		}
		return null;
	}

	@Test
	public void showsEachOfItsFourTabs() {
		TenYearsApplication app = (TenYearsApplication) RuntimeEnvironment.getApplication();
		app.initChat(); // as SplashActivity does
		LoginAccount account = new LoginAccount(); // as LoginActivity keeps it after logging in
		account.setUid(1);
		account.setToken("token-1");
		RuntimeInfo.setLoginAccount(app, account);

		// setup() moves the activity through create, start and resume, so Explore
		// (DiscoveryFragment) must already be the visible page before any tab is clicked.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(DiscoveryFragment.class, visiblePage(activity));

		// tabs[i] opens pages[i]. Explore comes last, so the loop also checks switching back to a
		// page that was built before.
		int[] tabs = { R.id.btnFeed, R.id.btnMessage, R.id.btnMe, R.id.btnExplore };
		Class<?>[] pages = { FeedFragment.class, ContactFragment.class, PersonalFragment.class, DiscoveryFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(pages[i], visiblePage(activity));
		}

		controller.recreate(); // as after a rotation: the pages are built afresh, one shown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Counting, rather than asking visiblePage, catches a recreated activity that shows two
		// restored pages at once, which visiblePage would hide by returning the first.
		int shown = 0;
		for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
			shown += fragment.isVisible() ? 1 : 0;
		}
		assertEquals(1, shown);
		controller.pause().stop().destroy(); // its chat listeners go with it
	}
}
