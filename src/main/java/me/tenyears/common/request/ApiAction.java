/*
 * Runs one API call and turns its string reply into success or failure callbacks. execute records
 * the type used to parse the JSON, builds an ApiRequest from the ActionProperty with this object
 * as both listeners, and hands it to the shared queue. A reply is parsed with fastjson. An empty
 * body goes to onEmpty, and a successful response goes to onSuccess. A parse failure or
 * unsuccessful response shows a warning toast when showErrorInfo is on, then goes to onFail.
 * Transport errors also go to onFail, after a generic toast.
 */
package me.tenyears.common.request;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;

public class ApiAction<T> implements Response.Listener<String>, Response.ErrorListener {
	
	/**
	 * Shared by all instances: the resource id of an XML file whose Error elements act as fallback
	 * messages for every action.
	 */
	private static int commonErrorsResId;
	private static ActionProperty commonErrorsProperty;
	
	private Context context;

	private boolean showErrorInfo;
	
	private ActionProperty actionProperty;
	private TypeReference<?> typeReference;
	
	private OnSuccessListener<T> onSuccessListener;
	private OnFailListener<T> onFailListener;
	
	private Object extendedData;
	private Map<String, Object> extendedDataMap;
	
	private String initialResponse;
	
	public ApiAction(Context context, ActionProperty actionProperty, OnSuccessListener<T> onSuccessListener, OnFailListener<T> onFailListener) {
		this.context = context;
		this.actionProperty = actionProperty;
		this.onSuccessListener = onSuccessListener;
		this.onFailListener = onFailListener;
		this.showErrorInfo = true;
	}
	
	public StringRequest execute(TypeReference<?> typeReference) {
		this.typeReference = typeReference;
		StringRequest request = new ApiRequest(actionProperty, this, this);
		CommonUtil.addRequest(context, request);
		return request;
	}
	
	/**
	 * Finds the message in three steps: first the action's own errors, then the shared common
	 * errors, then a generic text with the code filled in.
	 */
	private String getErrorMessage(ApiResponse<T> response) {
		final int errorCode = response.getCode();
		ActionProperty.Error error = actionProperty.getError(errorCode);
		if (error == null) {
			error = getCommonError(errorCode);
		}
		String message;
		if (error != null) {
			message = error.getErrorInfo();
		} else {
			message = ResourceUtil.getString(context, R.string.operate_fail_unknown_error);
			// String.valueOf keeps MessageFormat from applying locale number grouping, so code
			// 1000 appears as 1000 rather than 1,000.
			message = MessageFormat.format(message, String.valueOf(errorCode));
		}
		return message;
	}
	
	private ActionProperty.Error getCommonError(int errorCode) {
		// The common errors property is built once, on the first lookup after an id is set.
		// Changing the id later does not rebuild the cached property.
		if (commonErrorsResId != 0 && commonErrorsProperty == null) {
			commonErrorsProperty = new ActionProperty(context, commonErrorsResId);
		}
		return commonErrorsProperty == null ? null : commonErrorsProperty.getError(errorCode);
	}
	
	@SuppressWarnings("unchecked")
	private ApiResponse<T> parseResponse(String response) {
		// The TypeReference passed to execute decides the parsed type, and the cast assumes it
		// describes an ApiResponse of T.
		return (ApiResponse<T>)(JSON.parseObject(response, typeReference));
	}
	
	private void success(ApiResponse<T> apiResponse) {
		if (onSuccessListener == null) {
			return;
		}
		onSuccessListener.onSuccess(this, apiResponse);
	}
	
	@Override
	public void onResponse(String response) {
		// The raw body is saved before any checks, so listeners can read it even on empty or
		// failed replies.
		initialResponse = response;
		if (response == null || response.isEmpty()) {
			if (onFailListener != null) {
				onFailListener.onEmpty(this);
			}
			return;
		}
		ApiResponse<T> apiResponse = null;
		String errorMessage = null;
		try {
			apiResponse = parseResponse(response);
		} catch (Throwable t) {
			Log.e("ApiAction.onResponse", "Parse json error.", t);
			errorMessage = ResourceUtil.getString(context, R.string.parse_data_error);
		}
		if (apiResponse == null || !apiResponse.success()) {
			if (showErrorInfo) {
				// A parse exception has already set the message. Otherwise, a null result and a
				// failed response each get their own message.
				if (errorMessage == null) {
					errorMessage = apiResponse == null
							? ResourceUtil.getString(context, R.string.parse_data_error)
							: getErrorMessage(apiResponse);
				}
				if (errorMessage != null && !errorMessage.isEmpty()) {
					ToastUtil.showWarningToast(context, errorMessage);
				}
			}
			if (onFailListener != null) {
				onFailListener.onFail(this);
			}
		} else {
			success(apiResponse);
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		if (showErrorInfo) {
			ToastUtil.showRequestErrorInfo(context);
		}
		if (onFailListener != null) {
			onFailListener.onFail(this);
		}
	}
	
	public boolean isShowErrorInfo() {
		return showErrorInfo;
	}

	public void setShowErrorInfo(boolean showErrorInfo) {
		this.showErrorInfo = showErrorInfo;
	}
	
	public Object getExtendedData() {
		return extendedData;
	}
	
	public void setExtendedData(Object extendedData) {
		this.extendedData = extendedData;
	}
	
	public void addExtendedData(String name, Object value) {
		if (extendedDataMap == null) {
			extendedDataMap = new HashMap<String, Object>();
		}
		extendedDataMap.put(name, value);
	}
	
	public Object getExtendedData(String name) {
		return extendedDataMap == null ? null : extendedDataMap.get(name);
	}
	
	public String getInitialResponse() {
		return initialResponse;
	}

	public static int getCommonErrorsResId() {
		return commonErrorsResId;
	}

	public static void setCommonErrorsResId(int commonErrorsResId) {
		ApiAction.commonErrorsResId = commonErrorsResId;
	}

	public interface OnSuccessListener<T> {
		void onSuccess(ApiAction<T> action, ApiResponse<T> apiResponse);
	}
	
	public interface OnFailListener<T> {
		void onFail(ApiAction<T> action);
		void onEmpty(ApiAction<T> action);
	}
	
}
