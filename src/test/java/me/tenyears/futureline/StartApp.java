package me.tenyears.futureline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command (mvn -B -q test -Pstart): starts the stand-in backend, launches the app
 * from its launcher activity as the host would, follows the screens it opens, and prints where it got.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestSupport.setUp();
		System.out.println("Stand-in backend on http://127.0.0.1:" + TestSupport.PORT + "/");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		for (int hop = 0; hop < 5; hop++) {
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			TestSupport.settle(1500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				break;
			}
			try {
				activity = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		System.out.println("Reached: " + activity.getClass().getName());
		System.out.println("Shows: " + TestSupport.texts(activity.getWindow().getDecorView()));
	}
}
