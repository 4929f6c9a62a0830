/*
 * Loads a request description from an XML resource: an endpoint path or lookup entries, the HTTP
 * method, timeout and retry count, ordered named arguments, and error codes mapped to string
 * resource names. Parsing happens once in the constructor. Callers then fill argument values by
 * position, turn them into a name-to-value map for the request, and look up error descriptions by
 * code. A non-null endpoint is returned with the shared API domain prepended.
 */
package me.tenyears.common.request;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.SparseArray;

import com.android.volley.Request;

import org.xmlpull.v1.XmlPullParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tenyears.common.utils.CommonUtil;

public class ActionProperty implements Serializable {

	private static final long serialVersionUID = -3898643438353308847L;
	
	private static final String TAG = ActionProperty.class.getSimpleName();

	private String apiURL;
	private int requestMethod;
	private int timeout;
	private int retryTimes;
	
	/**
	 * These collections stay null until the first matching element is parsed, so each reader
	 * checks for null.
	 */
	private List<Argument> argumentList;
	private SparseArray<Error> errorSparseArray;
	private Map<String, ApiEntry> entryMap;
	
	private String apiKey;
	
	private Context context;
	
	public ActionProperty(Context context, int actionResId) {
		this(context, actionResId, null);
	}
	
	public ActionProperty(Context context, int actionResId, String apiKey) {
		this.context = context;
		this.apiKey = apiKey;
		parseXml(actionResId);
	}
	
	/**
	 * Any exception stops parsing and is logged and swallowed, so the object keeps whatever was
	 * read before the failure. The parser is closed either way.
	 */
	private void parseXml(int xmlResId) {
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			do {
				int eventType = parser.getEventType();
				if (eventType == XmlResourceParser.END_DOCUMENT) {
					break;
				}
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					switch (tagName) {
					case "Argument":
						Argument argument = new Argument();
						argument.name = parser.getAttributeValue(null, "name");
						addArgument(argument);
						break;
					case "ApiEntry":
						ApiEntry apiEntry = new ApiEntry();
						apiEntry.key = parser.getAttributeValue(null, "key");
						apiEntry.url = parser.getAttributeValue(null, "url");
						addApiEntry(apiEntry);
						break;
					case "Error":
						Error error = new Error();
						// A missing code attribute is stored as -1, and a later Error with the
						// same code replaces the earlier one.
						error.code = parser.getAttributeIntValue(null, "code", -1);
						error.infoResName = parser.getAttributeValue(null, "infoResName");
						addError(error);
						break;
					case "ApiAction":
						apiURL = parser.getAttributeValue(null, "apiURL");
						// When attributes are absent, the defaults are Volley POST, a 20000 ms
						// timeout and 3 retries. If there is no ApiAction element, these fields
						// stay 0 and apiURL stays null.
						requestMethod = parser.getAttributeIntValue(null, "requestMethod", Request.Method.POST);
						timeout = parser.getAttributeIntValue(null, "timeout", 20000);
						retryTimes = parser.getAttributeIntValue(null, "retryTimes", 3);
						break;
					default:
						break;
					}
					break;
				}
				// The parser advances only after the current event is handled, so the event it
				// starts on is also examined.
				parser.next();
			} while (true);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		} finally {
			parser.close();
		}
	}
	
	public String getApiURL() {
		// Resolves lazily: the first call with no direct apiURL looks up the key and caches the
		// entry's path in apiURL, so later calls skip the lookup.
		if (apiURL == null && apiKey != null && entryMap != null) {
			ApiEntry entry = entryMap.get(apiKey);
			if (entry != null) {
				apiURL = entry.getUrl();
			}
		}
		return apiURL == null ? null : CommonUtil.getApiDomain() + apiURL;
	}
	
	public int getRequestMethod() {
		return this.requestMethod;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public int getRetryTimes() {
		return retryTimes;
	}
	
	private void addApiEntry(ApiEntry apiEntry) {
		if (entryMap == null) {
			entryMap = new HashMap<String, ApiEntry>();
		}
		entryMap.put(apiEntry.getKey(), apiEntry);
	}
	
	public List<Argument> getArguments() {
		return argumentList;
	}
	
	private void addArgument(Argument argument) {
		if (argumentList == null) {
			argumentList = new ArrayList<Argument>();
		}
		argumentList.add(argument);
	}
	
	public void fillArgumentValues(final String... values) {
		if (values == null || values.length <= 0 || argumentList == null) {
			return;
		}
		// Values map to arguments in declaration order, and extras on either side are ignored. For
		// example, three values for two arguments set only the first two.
		final int argumentsCount = Math.min(values.length, argumentList.size());
		for (int i = 0; i < argumentsCount; ++i) {
			argumentList.get(i).value = values[i];
		}
	}
	
	public Map<String, String> createArgumentsMap() {
		Map<String, String> params = new HashMap<String, String>();
		if (argumentList == null || argumentList.isEmpty()) {
			return params;
		}
		for (Argument argument : argumentList) {
			if (argument == null) {
				continue;
			}
			final String value = argument.getValue();
			// Arguments without a value are left out of the map rather than sent as empty. If two
			// arguments share a name, the later value is kept.
			if (value == null) {
				continue;
			}
			params.put(argument.getName(), value);
		}
		return params;
	}
	
	public Error getError(int code) {
		return errorSparseArray == null ? null : errorSparseArray.get(code);
	}
	
	private void addError(Error error) {
		if (errorSparseArray == null) {
			errorSparseArray = new SparseArray<Error>();
		}
		errorSparseArray.put(error.getCode(), error);
	}
	
	public class Error implements Serializable {
		private static final long serialVersionUID = 8077633110053970639L;
		
		private int code;
		private String infoResName;
		
		public int getCode() {
			return code;
		}
		
		public String getInfoResName() {
			return infoResName;
		}
		
		public String getErrorInfo() {
			// Looks the name up as a string resource in the app's own package, using the outer
			// instance's context.
			Resources res = context.getResources();
			int resId = res.getIdentifier(infoResName, "string", context.getPackageName());
			return res.getString(resId);
		}
		
	}

	public class Argument implements Serializable {

		private static final long serialVersionUID = -6152683215705652292L;
		
		private String name;
		private String value;
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
		
	}
	
	public class ApiEntry implements Serializable {

		private static final long serialVersionUID = 2628534063719788672L;
		
		private String key;
		private String url;
		
		private String getKey() {
			return key;
		}
		
		private String getUrl() {
			return url;
		}
		
	}
	
}
