package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static me.tenyears.futureline.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import me.tenyears.futureline.beans.LoginAccount;

@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		me = TestSupport.newUser("secret1");
	}

	private static String deadline(int yearsFromNow) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, yearsFromNow);
		return String.valueOf(calendar.getTimeInMillis() / 1000);
	}

	private static void addDream(LoginAccount user, String title, int yearsFromNow) {
		call("dream/add", "token", user.getToken(), "title", title, "deadline", deadline(yearsFromNow));
	}

	private static Callable<Boolean> shows(final View view, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(view).contains(text);
			}
		};
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static View personalPage(Activity activity) {
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof me.tenyears.futureline.fragments.PersonalFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no personal page");
	}

	@Test
	public void ownPageShowsProfileDreamsByYearAndLimitsPublishing() {
		call("user/settings", "token", me.getToken(), "username", "Alice", "currentDesc", "a student");
		for (int i = 0; i < 6; i++) {
			addDream(me, "Dream " + i, i == 0 ? -2 : i);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) activity.findViewById(R.id.btnMe)).performClick();
		idle();
		View page = personalPage(activity).findViewById(R.id.dreamView);
		idleUntil(shows(page, "Alice"));
		assertTrue(texts(page).toString(), texts(page).contains("Now: a student"));
		ListView listView = ((me.tenyears.common.views.SplitRefreshListView) page).getListView();
		android.widget.Adapter list = ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// the dream two years past is hidden behind the five to come, until its year is chosen
		assertEquals(5, list.getCount());
		ViewGroup years = (ViewGroup) personalPage(activity).findViewById(R.id.navigationView);
		assertEquals(6, years.getChildCount());
		TextView pastYear = (TextView) years.getChildAt(0);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2), pastYear.getText().toString());
		pastYear.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(6, list.getCount());
		assertEquals("Dream 0", ((me.tenyears.futureline.beans.Dream) list.getItem(0)).getTitle());

		// six dreams underway: publishing asks first
		personalPage(activity).findViewById(R.id.btnPublish).performClick();
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("6"));
		dialog.findViewById(R.id.btnOk).performClick();
		assertEquals(PublishDreamActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
