package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import me.tenyears.common.views.LimitedViewPager;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;

/** The start through the splash, the welcome pages on a first run and the login kept from before. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	/** Launches the app as the host does and lets the splash wait its second. */
	private static SplashActivity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return splash;
	}

	@Test
	public void firstRunShowsWelcomeWhoseStartLeadsToLogin() {
		WelcomeActivity welcome = TestSupport.next(launch(), WelcomeActivity.class);
		((LimitedViewPager) welcome.findViewById(R.id.welcome_viewpager)).setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		welcome.findViewById(R.id.welcome_start_btn).performClick();
		TestSupport.next(welcome, LoginActivity.class);

		// A later start no longer shows the welcome pages.
		TestSupport.next(launch(), LoginActivity.class);
	}

	@Test
	public void savedAccountLogsInAgainAndOpensMainOrLoginWhenRefused() {
		RuntimeInfo.updatePreferenceValue(RuntimeEnvironment.getApplication(), "pref_welcome_show", "welcome_show_tag", "false", false);
		LoginAccount account = TestSupport.newUser("secret1");
		// As a login keeps it: the MD5 of the password.
		RuntimeInfo.saveLoginInfo(RuntimeEnvironment.getApplication(), account.getUsername(), TestSupport.md5("secret1"), null, null);
		String oldToken = account.getToken();
		TestSupport.next(launch(), MainActivity.class);
		LoginAccount again = RuntimeInfo.getLoginAccount(RuntimeEnvironment.getApplication());
		assertNotEquals(oldToken, again.getToken());
		assertEquals(account.getUsername(), again.getUsername());
		TestSupport.idleUntil(() -> RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()) != null);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the profile to fill, that MainActivity opened
		}

		// A saved password the backend no longer takes leads to the login screen.
		RuntimeInfo.saveLoginInfo(RuntimeEnvironment.getApplication(), account.getUsername(), TestSupport.md5("secret2"), null, null);
		TestSupport.next(launch(), LoginActivity.class);
		assertNull(RuntimeInfo.getLoginAccount(RuntimeEnvironment.getApplication())); // not the first start's
	}
}
