/*
 * Holds one decoded response: a numeric code, a success flag, a flag for more list items and a
 * typed data payload, all set and read through bean accessors.
 */
package me.tenyears.common.request;

import java.util.Collection;

/**
 * 接口返回的数据：{"code":0,"success":true,"hasMore":false,"data":...}，由fastjson解析。
 * 
 * @param <T> data的类型
 */
public class ApiResponse<T> {

	private int code;
	private boolean success;
	private boolean hasMore;
	private T data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 请求是否成功
	 */
	public boolean success() {
		return success;
	}

	/**
	 * Reads the same field as success().
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * 列表数据是否还有更多（可继续加载）
	 */
	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * 数据条数：列表数据为其元素个数，无数据为0，其他数据为1
	 */
	public int count() {
		if (data == null) {
			return 0;
		}
		if (data instanceof Collection) {
			return ((Collection<?>) data).size();
		}
		// A primitive array such as int[] is not an Object[], so it falls through and counts as 1;
		// a list of three items counts 3.
		if (data instanceof Object[]) {
			return ((Object[]) data).length;
		}
		return 1;
	}
}
