// Stand-in for the Umeng social SDK (com.umeng.socialize.media.UMImage), which no registry
// serves. A picture to share, given as a bitmap or as the URL of an image.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage implements UMediaObject {

	private final Bitmap bitmap;
	private final String imageUrl;

	public UMImage(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.imageUrl = null;
	}

	public UMImage(Context context, String imageUrl) {
		this.bitmap = null;
		this.imageUrl = imageUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
