package me.tenyears.chat.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;

import me.tenyears.chat.R;

/**
 * Shows a chat picture (extra "localUrl", a file path) over the whole screen; a tap closes it.
 */
public class ShowBigImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		final ImageView imageView = (ImageView) findViewById(R.id.image);
		String path = getIntent().getStringExtra("localUrl");
		if (path != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			imageView.setImageBitmap(decode(path, metrics.widthPixels, metrics.heightPixels));
		}
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onImageLongClick(imageView);
			}
		});
	}

	/** A long press on the picture; return true if handled. Nothing happens here. */
	protected boolean onImageLongClick(ImageView imageView) {
		return false;
	}

	/** The picture, scaled down by a power of two to about the screen's size (null if unreadable). */
	private static Bitmap decode(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
