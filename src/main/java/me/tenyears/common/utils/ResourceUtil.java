/*
 * Gathers Android helpers for resources, colours, image loading, view capture, media-store queries
 * and bitmap decoding. Every loadImage overload builds a request from one lazily created Picasso
 * instance, may add resize settings, and ends in into, which applies the placeholder, error, fit,
 * cache and fade options before loading into the view. clearInnerPicassoCache empties that
 * instance's memory cache and the installed HTTP cache. getBitmapFromPath, getCroppedBitmap and
 * getDCIMLatestThumbnails decode through decodeSampledBitmap, which uses calculateInSampleSize.
 */
package me.tenyears.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.http.HttpResponseCache;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tenyears.common.R;
import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.beans.Rectangle;

/**
 * 资源工具：字符串、颜色、图片资源，图片加载（Picasso），截图，相册图片，位图解码与裁剪等。
 */
public class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getSimpleName();

	/**
	 * 文章中的图片地址：&lt;img ... src="..."&gt;
	 */
	private static final Pattern IMG_SRC_PATTERN = Pattern.compile(
			"(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);

	/**
	 * 相册最新图片缩略图的最小边长（像素）
	 */
	private static final int THUMBNAIL_SIZE = 200;

	/**
	 * Picasso的磁盘缓存目录（应用内部缓存目录下）
	 */
	static final String PICASSO_CACHE_DIR = "picasso-cache";

	/**
	 * Created once by getPicasso under the class lock, then reused by every load and by
	 * clearInnerPicassoCache.
	 */
	private static Picasso picasso;
	/**
	 * Set together with picasso, so clearInnerPicassoCache can clear the memory cache the instance
	 * was built with.
	 */
	private static LruCache picassoMemoryCache;

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	public static int getColor(Context context, int resId) {
		return ContextCompat.getColor(context, resId);
	}

	/**
	 * 获取图片资源，颜色资源得到ColorDrawable
	 */
	public static Drawable getDrawable(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	/**
	 * 读取AndroidManifest.xml中application下的meta-data值
	 * 
	 * @param context
	 * @param key
	 * @return 值，不存在时为null
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data; String.valueOf turns
			// non-string values, such as the integer 123, into "123".
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 下拉刷新进度条的默认颜色资源
	 */
	public static int[] getDefaultColorSchemeResources() {
		return new int[] { R.color.main_blue, R.color.main_blue_dark };
	}

	/**
	 * 计算两种颜色之间的渐变色（各通道线性插值）
	 * 
	 * @param fraction 0为fromColor，1为toColor
	 */
	public static int getGradientColor(float fraction, int fromColor, int toColor) {
		// Clamping keeps each channel between its two end values. Example: opaque black to opaque
		// white at 0.5 gives each colour channel 0 + round(127.5) = 128, so 0xFF808080.
		fraction = Math.max(0f, Math.min(1f, fraction));
		int a = Color.alpha(fromColor) + Math.round((Color.alpha(toColor) - Color.alpha(fromColor)) * fraction);
		int r = Color.red(fromColor) + Math.round((Color.red(toColor) - Color.red(fromColor)) * fraction);
		int g = Color.green(fromColor) + Math.round((Color.green(toColor) - Color.green(fromColor)) * fraction);
		int b = Color.blue(fromColor) + Math.round((Color.blue(toColor) - Color.blue(fromColor)) * fraction);
		return Color.argb(a, r, g, b);
	}

	/**
	 * "#RRGGBB"、"#AARRGGBB"（"#"可省略）转为颜色值，为空或无法解析时为透明
	 */
	public static int toIntColor(String color) {
		if (color == null || color.trim().isEmpty()) {
			return Color.TRANSPARENT;
		}
		color = color.trim();
		try {
			// Only hexadecimal forms parse: "ff0000" becomes "#ff0000" and red, while "#fff" or a
			// name such as "red" (turned into "#red") throws and falls back to transparent.
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}

	/**
	 * 颜色值转为"#RRGGBB"，withAlpha时为"#AARRGGBB"
	 */
	public static String toStringColor(int color, boolean withAlpha) {
		// %X prints the int as unsigned hex, so 0x80FF0000 gives "#80FF0000" with alpha; masking
		// to the low 24 bits gives "#FF0000" without.
		return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
	}

	// ---------------------------------------------------------------- image loading

	/**
	 * 加载网络图片，按控件大小缩放
	 * 
	 * @param placeholderResId 加载中显示的图片：0为清空控件，-1为保留控件当前图片
	 * @param errorResId 加载失败时显示的图片，0为不显示
	 */
	public static void loadImage(ImageView imageView, String url, int placeholderResId, int errorResId) {
		// The chain of overloads defaults to fitting the view, using the memory cache, fading in
		// and having no callback.
		loadImage(imageView, url, placeholderResId, errorResId, true);
	}

	/**
	 * @param fit 是否按控件大小缩放，否则加载整张图片
	 */
	public static void loadImage(ImageView imageView, String url, int placeholderResId, int errorResId,
			boolean fit) {
		loadImage(imageView, url, placeholderResId, errorResId, fit, false);
	}

	/**
	 * @param skipMemoryCache 是否跳过内存缓存（如图片内容已更新）
	 */
	public static void loadImage(ImageView imageView, String url, int placeholderResId, int errorResId,
			boolean fit, boolean skipMemoryCache) {
		loadImage(imageView, url, placeholderResId, errorResId, fit, skipMemoryCache, true, null);
	}

	/**
	 * @param fade 加载完成时是否淡入
	 * @param callback 加载完成/失败的回调，可为null
	 */
	public static void loadImage(ImageView imageView, String url, int placeholderResId, int errorResId,
			boolean fit, boolean skipMemoryCache, boolean fade, Callback callback) {
		// A null or blank address becomes null, and surrounding spaces are trimmed from any other.
		String path = url == null || url.trim().isEmpty() ? null : url.trim();
		RequestCreator creator = getPicasso(imageView.getContext()).load(path);
		into(imageView, creator, placeholderResId, errorResId, fit, skipMemoryCache, fade, callback);
	}

	/**
	 * 加载本地图片
	 * 
	 * @param placeholderResId 加载中显示的图片：0为清空控件，-1为保留控件当前图片
	 * @param errorResId 加载失败时显示的图片，0为不显示
	 * @param fit 是否按控件大小缩放，否则加载整张图片
	 */
	public static void loadImage(ImageView imageView, File file, int placeholderResId, int errorResId,
			boolean fit) {
		RequestCreator creator = getPicasso(imageView.getContext()).load(file);
		into(imageView, creator, placeholderResId, errorResId, fit, false, true, null);
	}

	/**
	 * 按指定大小加载本地图片
	 * 
	 * @param targetWidth 解码宽度，不大于0时不缩放
	 * @param targetHeight 解码高度，不大于0时不缩放
	 * @param centerCrop 是否裁剪填满指定大小，否则完整缩放在其中
	 * @param placeholderResId 加载中显示的图片：0为清空控件，-1为保留控件当前图片
	 */
	public static void loadImage(ImageView imageView, File file, int targetWidth, int targetHeight,
			boolean centerCrop, int placeholderResId) {
		RequestCreator creator = resize(getPicasso(imageView.getContext()).load(file), targetWidth,
				targetHeight, centerCrop);
		// No error image, and fit is off because resize already fixes the decoded size.
		into(imageView, creator, placeholderResId, 0, false, false, true, null);
	}

	/**
	 * 按指定大小加载本地图片
	 * 
	 * @param targetWidth 解码宽度，不大于0时不缩放
	 * @param targetHeight 解码高度，不大于0时不缩放
	 * @param centerCrop 是否裁剪填满指定大小，否则完整缩放在其中
	 * @param skipMemoryCache 是否跳过内存缓存
	 */
	public static void loadImage(ImageView imageView, File file, int targetWidth, int targetHeight,
			boolean centerCrop, boolean skipMemoryCache) {
		RequestCreator creator = resize(getPicasso(imageView.getContext()).load(file), targetWidth,
				targetHeight, centerCrop);
		into(imageView, creator, 0, 0, false, skipMemoryCache, true, null);
	}

	private static RequestCreator resize(RequestCreator creator, int targetWidth, int targetHeight,
			boolean centerCrop) {
		// Both sides must be positive: a request of 0 x 300 is left unresized and gets no crop
		// mode.
		if (targetWidth > 0 && targetHeight > 0) {
			creator.resize(targetWidth, targetHeight);
			if (centerCrop) {
				creator.centerCrop();
			} else {
				creator.centerInside();
			}
		}
		return creator;
	}

	private static void into(ImageView imageView, RequestCreator creator, int placeholderResId,
			int errorResId, boolean fit, boolean skipMemoryCache, boolean fade, Callback callback) {
		// -1 calls noPlaceholder; 0 calls neither method and leaves Picasso's default behaviour.
		if (placeholderResId == -1) {
			creator.noPlaceholder();
		} else if (placeholderResId != 0) {
			creator.placeholder(placeholderResId);
		}
		// Only positive ids set an error image, so both 0 and -1 mean none.
		if (errorResId > 0) {
			creator.error(errorResId);
		}
		// A view that wraps its content has no size of its own to fit the image into.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Missing layout params count as a fixed size, so fit can still be applied.
		boolean wrapContent = params != null && (params.width == ViewGroup.LayoutParams.WRAP_CONTENT
				|| params.height == ViewGroup.LayoutParams.WRAP_CONTENT);
		if (fit && !wrapContent) {
			// fit makes Picasso wait until the view has been laid out, then decode to its size.
			creator.fit();
			ImageView.ScaleType scaleType = imageView.getScaleType();
			// The view's scale type picks the crop mode: CENTER_CROP crops to fill, FIT_XY sets
			// none so the image is stretched to the exact size, and any other type scales the
			// whole image inside.
			if (scaleType == ImageView.ScaleType.CENTER_CROP) {
				creator.centerCrop();
			} else if (scaleType != ImageView.ScaleType.FIT_XY) {
				creator.centerInside();
			}
		}
		if (skipMemoryCache) {
			// NO_CACHE skips the memory lookup and NO_STORE keeps the result out of memory, so a
			// changed image at the same address is decoded again.
			creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
		}
		if (!fade) {
			creator.noFade();
		}
		creator.into(imageView, callback);
	}

	private static synchronized Picasso getPicasso(Context context) {
		if (picasso == null) {
			// The application context outlives any single screen, so the shared instance does not
			// keep the caller's context.
			Context appContext = context.getApplicationContext() != null ? context
					.getApplicationContext() : context;
			// The memory cache is kept so that clearInnerPicassoCache can empty it.
			picassoMemoryCache = new LruCache(appContext);
			picasso = new Picasso.Builder(appContext).memoryCache(picassoMemoryCache).build();
			try {
				Picasso.setSingletonInstance(picasso);
			} catch (IllegalStateException e) {
				// Picasso.with was used before; this instance is still used for loadImage.
			}
		}
		return picasso;
	}

	/**
	 * 清空Picasso的内存缓存和磁盘（应用内部存储）缓存
	 */
	public static void clearInnerPicassoCache(Context context) {
		// Called first so that picassoMemoryCache exists before it is cleared.
		getPicasso(context);
		picassoMemoryCache.clear();
		HttpResponseCache httpCache = HttpResponseCache.getInstalled();
		if (httpCache != null) {
			// The old limit is read before delete, so the new cache keeps the same size.
			long maxSize = httpCache.maxSize();
			try {
				// delete uninstalls the cache and removes its stored contents.
				httpCache.delete();
				// Picasso installs its HTTP cache only once per process, so an empty one takes its
				// place.
				HttpResponseCache.install(new File(context.getCacheDir(), PICASSO_CACHE_DIR), maxSize);
			} catch (IOException e) {
				Log.w(TAG, "Can not clear the image disk cache", e);
			}
		}
	}

	/**
	 * 网络图片地址加上或去掉不缩放（原图）标记
	 * 
	 * @param noZoom true加上不缩放标记，false去掉
	 */
	public static String appendZoomTagToImageUrl(Context context, String url, boolean noZoom) {
		if (url == null) {
			return null;
		}
		// Checking the ending first makes both directions repeatable: tagging a tagged address, or
		// untagging a plain one, returns it unchanged.
		boolean tagged = url.endsWith(CommonConst.IMAGE_NO_ZOOM_TAG);
		if (noZoom && !tagged) {
			return url + CommonConst.IMAGE_NO_ZOOM_TAG;
		} else if (!noZoom && tagged) {
			return url.substring(0, url.length() - CommonConst.IMAGE_NO_ZOOM_TAG.length());
		}
		return url;
	}

	/**
	 * 文章（HTML）中的网络图片地址加上不缩放标记，以显示原图
	 */
	public static String appendZoomTagToArticle(Context context, String html) {
		if (html == null) {
			return null;
		}
		Matcher matcher = IMG_SRC_PATTERN.matcher(html);
		StringBuffer result = new StringBuffer(html.length());
		// appendReplacement copies the text before each match, and quoteReplacement keeps any $ or
		// \ in the rebuilt tag literal.
		while (matcher.find()) {
			String src = matcher.group(2);
			// Only addresses for which CommonUtil.checkURL returns non-null get the tag; the rest
			// are written back unchanged.
			if (CommonUtil.checkURL(src) != null) {
				src = appendZoomTagToImageUrl(context, src, true);
			}
			matcher.appendReplacement(result,
					Matcher.quoteReplacement(matcher.group(1) + src + matcher.group(3)));
		}
		// Copies the text after the last tag, or the whole input when nothing matched.
		matcher.appendTail(result);
		return result.toString();
	}

	// ---------------------------------------------------------------- screen capture

	/**
	 * 把控件当前显示的内容画到一张位图上
	 * 
	 * @return 位图，控件还没有大小时为null
	 */
	public static Bitmap createScreenCapture(View view) {
		return createScreenCapture(view, Color.TRANSPARENT, true);
	}

	/**
	 * 把控件当前显示的内容画到一张位图上
	 * 
	 * @param backgroundColor 先画的底色，0为不画
	 * @param hasAlpha 是否保留透明度（ARGB_8888），否则为RGB_565
	 * @return 位图，控件还没有大小时为null
	 */
	public static Bitmap createScreenCapture(View view, int backgroundColor, boolean hasAlpha) {
		int width = view.getWidth();
		int height = view.getHeight();
		// A view not yet laid out reports a width or height of 0, and createBitmap rejects such
		// sizes.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		if (backgroundColor != 0) {
			canvas.drawColor(backgroundColor);
		}
		// Moving the canvas by minus the scroll offset lines up the part currently scrolled into
		// view with the bitmap.
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}

	// ---------------------------------------------------------------- album and bitmaps

	/**
	 * 读取设备相册（媒体库）中的全部图片，最新的在前
	 */
	public static List<AlbumItem> getAlbumPictures(Context context) {
		List<AlbumItem> pictures = new ArrayList<AlbumItem>();
		// The column order sets the indexes read below: 0 is the file path and 1 the bucket name.
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Rows without a path are skipped, so a null cursor or no usable rows gives an
					// empty list.
					if (path != null) {
						AlbumItem item = new AlbumItem(path);
						item.setBucketDisplayName(cursor.getString(1));
						pictures.add(item);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return pictures;
	}

	/**
	 * 相机目录（DCIM）中最新一张图片的缩略图
	 * 
	 * @return 缩略图，没有图片或无法读取时为null
	 */
	public static Bitmap getDCIMLatestThumbnails(Context context) {
		Cursor cursor = null;
		try {
			// LIKE "%/DCIM/%" picks files whose path contains a DCIM directory; with the newest
			// first, moveToFirst lands on the latest one.
			cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA },
					MediaStore.Images.Media.DATA + " LIKE ?", new String[] { "%/DCIM/%" },
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				return decodeSampledBitmap(cursor.getString(0), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Can not read the latest DCIM picture", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 计算解码的采样率：不小于要求尺寸的最大2的幂
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		// Example: 4000x3000 asked for 200x200 gives halves of 2000x1500, which pass at 1, 2 and
		// 4; at 8 the height gives 187, below 200, so 8 is returned and the image decodes near
		// 500x375.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 读取本地图片，按1280x720（竖图720x1280）采样，与上传任务的裁剪区域坐标一致
	 * 
	 * @return 位图，无法解码时为null
	 */
	public static Bitmap getBitmapFromPath(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only decode fills outWidth and outHeight without allocating pixels, so the
		// orientation is known before sampling.
		BitmapFactory.decodeFile(path, options);
		// Only width less than height counts as portrait; a square picture uses the landscape
		// request.
		if (options.outWidth < options.outHeight) {
			return decodeSampledBitmap(path, CommonConst.MIN_IMAGE_SIDE, CommonConst.MAX_IMAGE_SIDE);
		}
		return decodeSampledBitmap(path, CommonConst.MAX_IMAGE_SIDE, CommonConst.MIN_IMAGE_SIDE);
	}

	/**
	 * 读取本地图片（同getBitmapFromPath的采样）并裁剪出指定区域
	 * 
	 * @param rect 采样后位图中的区域，为null时不裁剪
	 * @return 位图，无法解码时为null
	 */
	public static Bitmap getCroppedBitmap(String path, Rectangle rect) {
		Bitmap bitmap = getBitmapFromPath(path);
		if (bitmap == null || rect == null) {
			return bitmap;
		}
		Rect cropRect = rect.toRect();
		// intersect clips the area to the bitmap: 1200,600,1400,800 on a 1280x720 bitmap becomes
		// 1200,600,1280,720 (80x120). It returns false when there is no overlap, which leaves the
		// bitmap uncropped.
		if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return bitmap;
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(),
				cropRect.height());
		// createBitmap can return the source itself when the area covers all of it, so only a real
		// copy lets the source be recycled.
		if (cropped != bitmap) {
			bitmap.recycle();
		}
		return cropped;
	}

	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Dimensions not above 0 after the bounds pass mean the file could not be read as an
		// image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// The second decode, with the sample size set and bounds-only off, allocates the pixels.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
