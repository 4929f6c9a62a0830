/*
 * Works with files on external storage and in the app's cache directory: creating a picture
 * directory, asking the media scanner to index a file, saving a bitmap, and measuring or emptying
 * caches. clearInnerCaches first lets ResourceUtil empty and reinstall the HTTP cache, then
 * deletes the rest of the cache directory; delete and size walk directory trees recursively.
 */
package me.tenyears.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 存储工具：外部存储（SD卡）上的图片目录与缓存，应用内部缓存。
 */
public class StorageUtil {

	private static final String TAG = StorageUtil.class.getSimpleName();

	/**
	 * 外部存储上的缓存目录（相对路径）
	 */
	private static final String SDCARD_CACHE_DIR = "10Years/Cache";

	/**
	 * 外部存储上的图片目录，不存在时创建
	 * 
	 * @param relativeDir 相对外部存储根目录的路径，如"10Years/Pictures"
	 * @return 目录的file Uri
	 */
	public static Uri getPictureRootPath(String relativeDir) {
		File dir = new File(Environment.getExternalStorageDirectory(), relativeDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return Uri.fromFile(dir);
	}

	/**
	 * 通知媒体库扫描图片，使其出现在相册中
	 */
	public static void scanPicture(Context context, String path) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path },
				null, null);
	}

	/**
	 * 把位图写入文件（JPEG质量90）
	 * 
	 * @return 是否写入成功
	 */
	public static boolean writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		File dir = file.getParentFile();
		// Missing parent directories are created first so the stream can open.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 matters only to lossy formats; PNG ignores it.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			Log.w(TAG, "Can not write bitmap to " + path, e);
			return false;
		} finally {
			if (out != null) {
				// A failure while closing is ignored and does not change the returned result.
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 清空应用内部缓存（含图片缓存）
	 */
	public static void clearInnerCaches(Context context) {
		ResourceUtil.clearInnerPicassoCache(context);
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				// The installed HTTP cache was emptied and installed again by clearInnerPicassoCache.
				if (!(file.getName().equals(ResourceUtil.PICASSO_CACHE_DIR) && HttpResponseCache.getInstalled() != null)) {
					delete(file);
				}
			}
		}
	}

	/**
	 * 应用内部缓存大小（字节）
	 */
	public static long getInnerCacheSize(Context context) {
		return size(context.getCacheDir());
	}

	/**
	 * 清空外部存储上的缓存目录
	 */
	public static void clearSDCardCaches() {
		delete(new File(Environment.getExternalStorageDirectory(), SDCARD_CACHE_DIR));
	}

	private static void delete(File file) {
		// Children go first because File.delete cannot remove a non-empty directory; listFiles
		// returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// A path that is neither a listable directory nor a file, such as a missing one,
			// counts as 0.
			return file.isFile() ? file.length() : 0;
		}
		long total = 0;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}
}
