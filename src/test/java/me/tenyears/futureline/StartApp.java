/*
 * Walks the app from its launcher entry and prints where it ends up. It prepares the backend
 * through TestSupport and prints its port, then denies the storage permissions so the splash has
 * to ask and answers any request as granted. It follows up to five screens, building each from the
 * intent the previous one started. It stops early when a screen starts nothing, then prints the
 * last screen's class and its visible texts.
 */
package me.tenyears.futureline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * The README's start command (mvn -B -q test -Pstart): starts the stand-in backend, launches the app
 * from its launcher activity as the host would, follows the screens it opens, and prints where it got.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Denied before launch, which undoes the grant TestSupport.setUp makes, so the permission
	 * request path runs.
	 */
	private static final String[] STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Test
	public void start() {
		TestSupport.setUp();
		System.out.println("Stand-in backend on http://127.0.0.1:" + TestSupport.PORT + "/");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
		Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Null when the splash made no permission request.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			// the user taps Allow
			System.out.println("Asks for: " + Arrays.toString(request.requestedPermissions) + ": Allow");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			// A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
			// permission is reported as granted.
			int[] results = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		// Each hop waits 1.5 s of real time for answers, then advances the looper clock 2 s so
		// delayed screen starts fire.
		for (int hop = 0; hop < 5; hop++) {
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			TestSupport.settle(1500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Stops when nothing was started, or when the intent names no component and so no
			// class can be built.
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
