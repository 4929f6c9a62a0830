/*
 * Blurs a bitmap by averaging each pixel with its neighbours along every row and then every
 * column, two rounds over, on an int pixel array. createBlurBitmap shrinks the image first and
 * passes it to doBlurJNI, which picks a writable bitmap and runs blurLines in both directions,
 * swapping the two arrays between the calls.
 */
package me.tenyears.common.utils;

import android.graphics.Bitmap;

/**
 * 位图模糊：对像素做两遍横向、纵向的滑动窗口均值（盒式）模糊，效果接近高斯模糊。纯Java实现。
 */
public class FastBlur {

	private static final int PASSES = 2;

	/**
	 * 模糊位图
	 * 
	 * @param sentBitmap 原位图
	 * @param radius 模糊半径（像素），小于1时不模糊，返回原位图
	 * @param canReuseInBitmap 是否可以直接修改原位图（原位图可变时）
	 * @return 模糊后的位图
	 */
	public static Bitmap doBlurJNI(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		if (radius < 1) {
			return sentBitmap;
		}
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			// The copy is mutable so setPixels can write into it, and the caller's bitmap stays
			// untouched.
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		int[] temp = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int pass = 0; pass < PASSES; pass++) {
			// rows from pixels into temp, then columns from temp back into pixels
			blurLines(pixels, temp, height, width, width, 1, radius);
			blurLines(temp, pixels, width, height, 1, width, radius);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 先缩小再模糊，速度更快、更模糊
	 * 
	 * @param src 原位图
	 * @param radius 模糊半径（缩小后的像素）
	 * @param scale 缩小比例，如0.2
	 * @param canReuseInBitmap 是否可以直接修改原位图（不缩小时）
	 * @return 模糊后的（缩小的）位图，不缩小且不模糊时为原位图
	 */
	public static Bitmap createBlurBitmap(Bitmap src, int radius, float scale, boolean canReuseInBitmap) {
		int width = Math.max(1, Math.round(src.getWidth() * scale));
		int height = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap scaled = width == src.getWidth() && height == src.getHeight() ? src : Bitmap
				.createScaledBitmap(src, width, height, true);
		boolean scaledIsCopy = scaled != src;
		// A scaled copy belongs to this method, so it may be blurred in place.
		Bitmap result = doBlurJNI(scaled, radius, scaledIsCopy || canReuseInBitmap);
		// When doBlurJNI made its own copy, the scaled intermediate is no longer needed; with a
		// radius below 1 the scaled bitmap itself is returned and kept.
		if (scaledIsCopy && result != scaled) {
			scaled.recycle();
		}
		return result;
	}

	/**
	 * 对lineCount条线分别做滑动窗口均值：第i条线的第j个像素在 i * lineStep + j * pixelStep。
	 * 线两端之外按端点像素计算。
	 */
	private static void blurLines(int[] in, int[] out, int lineCount, int lineLength, int lineStep,
			int pixelStep, int radius) {
		// Example with radius 1 (window 3) on a channel row 0,30,60: the first sum 0+0+30 gives
		// 10, then 0 leaves and 60 enters for 90/3 = 30, then 0 leaves and the clamped 60 enters
		// again for 150/3 = 50; the division truncates.
		int window = radius * 2 + 1;
		int last = lineLength - 1;
		for (int line = 0; line < lineCount; line++) {
			int base = line * lineStep;
			int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, last) * pixelStep];
				// Alpha uses the unsigned shift so an opaque pixel's top byte reads as 255, not as
				// a negative number.
				sumA += p >>> 24;
				sumR += (p >> 16) & 0xFF;
				sumG += (p >> 8) & 0xFF;
				sumB += p & 0xFF;
			}
			for (int i = 0; i < lineLength; i++) {
				out[base + i * pixelStep] = ((sumA / window) << 24) | ((sumR / window) << 16)
						| ((sumG / window) << 8) | (sumB / window);
				int leaving = in[base + clamp(i - radius, last) * pixelStep];
				int entering = in[base + clamp(i + radius + 1, last) * pixelStep];
				sumA += (entering >>> 24) - (leaving >>> 24);
				sumR += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
				sumG += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
				sumB += (entering & 0xFF) - (leaving & 0xFF);
			}
		}
	}

	private static int clamp(int index, int last) {
		return index < 0 ? 0 : (index > last ? last : index);
	}
}
