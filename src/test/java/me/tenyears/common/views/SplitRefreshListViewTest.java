/*
 * Checks the bottom load-more behaviour of SplitRefreshListView over a three-row list inside a
 * live activity. A short upward drag calls onLoadMore once; the footer, which is the adapter's
 * last row, then shows and the refresh view is disabled. More drags do nothing until
 * loadMoreFinished hides the footer and re-enables refreshing. With bottom refresh turned off,
 * drags load nothing.
 */
package me.tenyears.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplitRefreshListViewTest {
	private int loads;

	/** A finger moving up over the list, as when reading towards its end. */
	private static void dragUp(ListView list) {
		// All three events share the down time t and move the finger 50 pixels up, from y 200 to
		// 150.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 150, 0));
	}

	@Test
	public void dragAtTheEndLoadsMoreOnceUntilFinished() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		SplitRefreshListView view = new SplitRefreshListView(activity);
		activity.setContentView(view);
		ListView list = view.getListView();
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		view.setOnLoadMoreListener(new SplitRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loads++;
			}
		});
		controller.start().resume().visible();
		// Lets pending layout and posted work run before the footer is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		// The adapter set on the list also counts added footer rows, so its last position is the
		// footer view.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.INVISIBLE, footer.getVisibility());

		dragUp(list);
		assertEquals(1, loads);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// While a load runs, pull-to-refresh at the top is switched off.
		assertFalse(view.getRefreshView().isEnabled());
		dragUp(list); // still loading: no second request
		assertEquals(1, loads);

		view.loadMoreFinished();
		assertEquals(View.INVISIBLE, footer.getVisibility());
		assertTrue(view.getRefreshView().isEnabled());
		dragUp(list);
		assertEquals(2, loads);

		view.onRefreshComplete();
		view.setBottomRefreshEnabled(false); // no more pages: the footer goes, and loading with it
		dragUp(list);
		assertEquals(2, loads);
	}
}
