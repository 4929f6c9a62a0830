/*
 * Shows one picture in a crop view locked to a given aspect ratio. The picture is loaded only
 * after layout, so the parent's size is known. On OK the cropped bitmap goes into RuntimeCache
 * under this class's name, and that key, the source path and the crop rectangle are returned in
 * the result intent.
 */
package me.tenyears.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.views.ImageCropView;

public class PictureCropActivity extends Activity {

	private static final String KEY_PICTURE_RATIO = "pictureRatio";

	/**
	 * Uses REQUEST_CODE_IMAGE_CROPPED, which AlbumActivity forwards to its own caller.
	 */
	public static void startActivity(Activity currentActivity,
			String picturePath, float pictureRatio, Class<?> cls) {
		if (cls == null) {
			cls = PictureCropActivity.class;
		}
		Intent intent = new Intent(currentActivity, cls);
		intent.putExtra("picture_path", picturePath);
		intent.putExtra(KEY_PICTURE_RATIO, pictureRatio);
		currentActivity.startActivityForResult(intent, CommonConst.REQUEST_CODE_IMAGE_CROPPED);
	}

	private ImageCropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		CommonUtil.setStatusBarColorIfSupported(this, 0xFF22292C);
		cropView = (ImageCropView) findViewById(R.id.cropView);
		final View imageParent = findViewById(R.id.imageParent);
		final Intent intent = getIntent();

		// With no ratio extra the crop area is square.
		cropView.setImageRatio(intent.getFloatExtra(KEY_PICTURE_RATIO, 1));

		imageParent.post(new Runnable() {

			@Override
			public void run() {
				int width = imageParent.getWidth();
				int height = imageParent.getHeight();
				// Caps the load width at 720 px and keeps the aspect: a 1080 × 1500 parent becomes
				// 720 × 1000. A smaller parent keeps its size.
				float scale = 720f / width;
				if (scale < 1) {
					width = (int) (width * scale);
					height = (int) (height * scale);
				}
				cropView.setImageFilePath(
						intent.getStringExtra("picture_path"), width, height);
			}
		});

	}

	protected int getContentViewResId() {
		return R.layout.activity_picture_crop;
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void onOkClick(View view) {
		// With a null bitmap nothing happens and the screen stays open.
		Bitmap bitmap = cropView.getCroppedBitmap();
		if (bitmap != null) {
			// The bitmap is passed through the in-memory cache, not the intent; the receiver finds
			// it under "DataKey".
			String key = getClass().getName();
			RuntimeCache.addData(key, bitmap);

			Intent data = new Intent();
			data.putExtra("DataKey", key);
			data.putExtra("picture_path", cropView.getImageFilePath());
			data.putExtra("crop_rect", cropView.getCropRect());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
