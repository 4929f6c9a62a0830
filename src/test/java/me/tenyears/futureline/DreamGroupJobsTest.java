package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.views.DreamGroupView;

@RunWith(RobolectricTestRunner.class)
public class DreamGroupJobsTest {

	private LoginAccount other;
	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		other = TestSupport.newUser("secret1");
		me = TestSupport.newUser("secret2");
	}

	private static int dream(LoginAccount user, String title) {
		return call("dream/add", "token", user.getToken(), "title", title).getJSONObject("data").getIntValue("id");
	}

	private static int group(LoginAccount user, String title, boolean validate) {
		return call("group/add", "token", user.getToken(), "title", title, "text", "about " + title, "image", "cover.png",
				"permission", validate ? "1" : "0", "dreamId", String.valueOf(dream(user, "dream of " + title)))
				.getJSONObject("data").getIntValue("id");
	}

	/** The texts shown in a list's rows (as laid out by its adapter). */
	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			text.append(TestSupport.texts(row)).append('\n');
		}
		return text.toString();
	}

	private static void dragUp(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 150, 0));
	}

	@Test
	public void listShowsAllGroupsAndLoadsMore() {
		final String tag = "g" + System.nanoTime() % 100000 + "-";
		for (int i = 1; i <= 21; i++) {
			group(other, tag + i, false);
		}
		DreamGroupListActivity activity = Robolectric.buildActivity(DreamGroupListActivity.class).setup().get();
		final ListView list = ((DreamGroupView) activity.findViewById(R.id.dreamGroupView)).getListViewAt(0);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains(tag + 2 + ",");
			}
		});
		assertTrue(rows(list).contains(tag + 21 + ","));
		assertTrue(!rows(list).contains(tag + 1 + ","));

		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dragUp(list);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains(tag + 1 + ",");
			}
		});
	}
}
