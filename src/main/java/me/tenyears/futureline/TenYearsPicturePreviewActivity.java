/*
 * Binds the shared picture preview screen to this subclass, so a preview started through it opens
 * this activity instead of the base one.
 */
package me.tenyears.futureline;

import android.app.Activity;

import java.util.ArrayList;

import me.tenyears.common.activities.PicturePreviewActivity;
import me.tenyears.common.beans.AlbumItem;

/**
 * The app's picture preview; result under request code 20003.
 */
public class TenYearsPicturePreviewActivity extends PicturePreviewActivity {

	public static void startActivity(Activity currentActivity, ArrayList<AlbumItem> pictures, int startIndex,
			int maxPictureCount, int selectedCount, float maxZoom) {
		// The class argument tells the base launcher which activity to open; all other arguments
		// are passed through unchanged.
		PicturePreviewActivity.startActivity(currentActivity, pictures, startIndex, maxPictureCount, selectedCount,
				maxZoom, TenYearsPicturePreviewActivity.class);
	}
}
