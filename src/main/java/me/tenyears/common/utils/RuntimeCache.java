/*
 * Holds values in one static map shared across the process and locks the map on each call;
 * removeData hands a value over once, and adding under an existing key replaces the earlier value.
 */
package me.tenyears.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的临时数据缓存，用于在界面之间传递不便放入Intent的数据（如Bitmap）：
 * 一方以键存入，另一方以同一键取出并移除。
 */
public class RuntimeCache {

	private static final Map<String, Object> dataMap = new HashMap<String, Object>();

	public static void addData(String key, Object value) {
		synchronized (dataMap) {
			dataMap.put(key, value);
		}
	}

	/**
	 * 取出并移除键对应的数据
	 * 
	 * @param key
	 * @return 数据，没有时为null
	 */
	public static Object removeData(String key) {
		synchronized (dataMap) {
			return dataMap.remove(key);
		}
	}
}
