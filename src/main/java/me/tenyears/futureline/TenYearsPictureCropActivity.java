package me.tenyears.futureline;

import android.app.Activity;

import me.tenyears.common.activities.PictureCropActivity;

/**
 * The app's crop screen. The cropped bitmap is left in RuntimeCache under this class's name
 * ("DataKey"), with "picture_path" and "crop_rect"; result under request code 20000.
 */
public class TenYearsPictureCropActivity extends PictureCropActivity {

	public static void startActivity(Activity currentActivity, String picturePath, float pictureRatio) {
		PictureCropActivity.startActivity(currentActivity, picturePath, pictureRatio, TenYearsPictureCropActivity.class);
	}
}
