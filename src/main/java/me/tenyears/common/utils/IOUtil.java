/*
 * Reads a whole asset into memory and decodes it as UTF-8 text, logging and returning null when
 * reading fails.
 */
package me.tenyears.common.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入输出工具
 */
public class IOUtil {

	private static final String TAG = IOUtil.class.getSimpleName();

	/**
	 * 读取assets中的文本文件（UTF-8）
	 * 
	 * @param context
	 * @param assetName
	 * @return 文件内容，读取失败时为null
	 */
	public static String getAssetsContent(Context context, String assetName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoding only after the whole read keeps multi-byte characters intact when they
			// straddle two 4096-byte reads.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "Can not read asset " + assetName, e);
			return null;
		} finally {
			// A failure while closing is ignored, so it never replaces the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
