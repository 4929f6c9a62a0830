package me.tenyears.chat.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Lets the user pick a video from the device or record one (ImageGridFragment), and returns it to
 * the caller: RESULT_OK with the extras "path" and "dur" (milliseconds).
 */
public class ImageGridActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, createFragment()).commit();
		}
	}

	/** The grid fragment; a subclass may supply its own. */
	protected Fragment createFragment() {
		return new ImageGridFragment();
	}
}
