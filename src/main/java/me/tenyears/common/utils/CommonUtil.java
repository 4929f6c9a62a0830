/*
 * Static helpers for an Android app covering unit conversion, device and network queries, string
 * conversion and validation, status-bar layout, camera size choice and reflection-based property
 * copying. Several static fields act as lazy caches: a null or 0 value means "not yet computed",
 * so the inputs of the first call that fills a cache decide the result for every later call. The
 * server URL and API domain keep their first non-null values. The upYun fields are overwritten on
 * every call to `initUpYunParams`. The status-bar methods build on each other: the Context
 * overloads turn a dp default into px, and `resetTopViewHeight` applies the result to a view.
 */
package me.tenyears.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.tenyears.common.R;

public class CommonUtil {
	private static final String TAG = CommonUtil.class.getSimpleName();
	/**
	 * Fallback status bar height in dp. It is converted to px with the current density before use.
	 */
	private static final int DEFAULT_STATUS_BAR_HEIGHT_DP = 25;
	/**
	 * Set by the first `initServerArgs` call with a non-null value and never overwritten after
	 * that.
	 */
	private static String serverURL;
	private static String apiDomain;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class.
	 * Posted runnables run on that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Created lazily from the Context given to the first `addRequest` call and then reused for all
	 * requests.
	 */
	private static RequestQueue requestQueue;
	/**
	 * Boxed so that null can mean "not yet queried".
	 */
	private static Boolean supportsOpenGLES2;
	private static int cpuCoreNum;
	/**
	 * `matches` needs the whole string to match: 11 digits, a leading 1, then one of 3, 4, 5, 7 or
	 * 8.
	 */
	private static final String MOBILE_NUM_REGEX = "1[34578]\\d{9}";
	private static final String EMAIL_REGEX = "\\S+@\\S+[.]\\S+";
	/**
	 * 0 means not measured yet.
	 */
	private static int screenWidth;
	private static int statusBarHeight;
	public static String upYunBucket;
	public static String upYunSecretKey;

	/**
	 * 初始化服务器配置信息
	 * 
	 * @param serverURL
	 * @param apiDomain
	 */
	public static void initServerArgs(String serverURL, String apiDomain) {
		// Each argument is checked on its own, so a null in one call can be filled in by a later
		// call.
		if (CommonUtil.serverURL == null) {
			CommonUtil.serverURL = serverURL;
		}
		if (CommonUtil.apiDomain == null) {
			CommonUtil.apiDomain = apiDomain;
		}
	}

	/**
	 * 获取服务器地址
	 * 
	 * @return
	 */
	public static String getServerURL() {
		return serverURL;
	}

	/**
	 * 获取接口域名
	 * 
	 * @return
	 */
	public static String getApiDomain() {
		return apiDomain;
	}

	/**
	 * Volley添加request
	 * 
	 * @param context
	 * @param request
	 */
	public static void addRequest(Context context, Request<?> request) {
		// The first caller's Context backs the queue for the life of the process.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		requestQueue.add(request);
	}

	/**
	 * dp转换为px
	 * 
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dp2pxInt(Context context, float dpValue) {
		// Rounds up, not to nearest. At density 1.5, 25 dp gives 37.5, which returns 38. At
		// density 2.0, 25 dp gives exactly 50, which returns 50.
		float scale = context.getResources().getDisplayMetrics().density;
		float px = (dpValue * scale);
		int pxInt = (int) px;
		if (px != pxInt) {
			pxInt++;
		}
		return pxInt;
	}

	/**
	 * px转换为dp
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dpInt(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Same ceiling rule as `dp2pxInt`. At density 1.5, 40 px gives 26.67, which returns 27.
		float dp = (pxValue / scale);
		int dpInt = (int) dp;
		if (dp != dpInt) {
			dpInt++;
		}
		return dpInt;
	}

	/**
	 * 获取cpu核心数
	 * 
	 * @return
	 */
	public static int getCpuCoreNum() {
		if (cpuCoreNum == 0) {
			cpuCoreNum = Runtime.getRuntime().availableProcessors();
		}
		return cpuCoreNum;
	}

	/**
	 * 是否支持OpenGL ES 2.0
	 * 
	 * @param context
	 * @return
	 */
	public static boolean supportsOpenGLES2(Context context) {
		if (supportsOpenGLES2 == null) {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// `reqGlEsVersion` keeps the major version in the upper 16 bits, so 0x20000 is version
			// 2.0.
			supportsOpenGLES2 = configurationInfo.reqGlEsVersion >= 0x20000;
		}
		return supportsOpenGLES2;
	}

	/**
	 * 判断是否有网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Both available and connected must hold. An active network that is still connecting
			// counts as no network.
			if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 创建upYun上传地址
	 * 
	 * @return
	 */
	public static String createUpYunFilePath() {
		Random rand = new Random();
		StringBuilder sbFilePath = new StringBuilder();
		// Builds "/YYYY/MM/DD/" followed by YYYYMMDDHHmmss, then the milliseconds and a random
		// number from 0 to 99999. Milliseconds are padded to only two digits (5 becomes "05", 123
		// stays "123") and the random part is not padded, so the length of the name varies.
		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = fillDateTimeNum(now.get(Calendar.MONTH) + 1);
		String day = fillDateTimeNum(now.get(Calendar.DATE));
		String hour = fillDateTimeNum(now.get(Calendar.HOUR_OF_DAY));
		String min = fillDateTimeNum(now.get(Calendar.MINUTE));
		String sec = fillDateTimeNum(now.get(Calendar.SECOND));
		String millisecond = fillDateTimeNum(now.get(Calendar.MILLISECOND));
		return sbFilePath.append("/").append(year).append("/").append(month).append("/")
				.append(day).append("/").append(year).append(month).append(day).append(hour)
				.append(min).append(sec).append(millisecond).append(rand.nextInt(100000))
				.toString();
	}

	/**
	 * 填充日期产生的数值，若小于10，则补0
	 * 
	 * @param num
	 * @return
	 */
	public static String fillDateTimeNum(int num) {
		// Pads only to two digits: 7 becomes "07", 12 stays "12".
		return num < 10 ? "0" + num : String.valueOf(num);
	}

	/**
	 * 检查url
	 * 
	 * @param url
	 * @return
	 */
	public static String checkURL(String url) {
		if (url != null) {
			String validURL = url.trim();
			if (validURL.isEmpty() || !validURL.toLowerCase().startsWith("http")) {
				return null;
			}
			return validURL;
		}
		return null;
	}

	/**
	 * 半角转换为全角
	 * 
	 * @param input
	 * @return
	 */
	public static String toSBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Space (32) maps to the ideographic space 12288. Other printable characters (33 to
			// 126) are shifted by 65248. Example: 'A' (65) becomes 65313.
			if (c[i] == 32) {
				c[i] = (char) 12288;
			} else if (c[i] > 32 && c[i] < 127)
				c[i] = (char) (c[i] + 65248);
		}
		return new String(c);
	}

	/**
	 * 全角转换为半角
	 * 
	 * @param input
	 * @return
	 */
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Reverses `toSBC`: the ideographic space 12288 becomes a space, and characters 65281
			// to 65374 move down by 65248 to the range 33 to 126. Other characters stay as they
			// are.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 设置Picasso下载图片的最大大小
	 * 
	 * @param pixel
	 */
	public static void setPicassoImageMaxSize(int pixel) {
		// Sets a process-wide JVM system property. The pixel count is stored as its decimal
		// string.
		System.setProperty("max_image_size", String.valueOf(pixel));
	}

	/**
	 * 在Handler中执行
	 * 
	 * @param run
	 */
	public static void postInHandler(Runnable run) {
		handler.post(run);
	}

	/**
	 * 延时在Handler中执行
	 * 
	 * @param run
	 */
	public static void postDelayedInHandler(Runnable run, long delayMillis) {
		handler.postDelayed(run, delayMillis);
	}

	/**
	 * 获取ListView或GridView的实际适配器
	 * 
	 * @param list
	 * @return
	 */
	public static ListAdapter getListRealAdapter(AbsListView list) {
		ListAdapter currentAdapter = list.getAdapter();
		// A list with header or footer views returns a HeaderViewListAdapter wrapper. This unwraps
		// it so callers get the adapter they set.
		if (currentAdapter != null && currentAdapter instanceof HeaderViewListAdapter) {
			currentAdapter = ((HeaderViewListAdapter) currentAdapter).getWrappedAdapter();
		}
		return currentAdapter;
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @param activity
	 * @return
	 */
	public static int getScreenWidth(Activity activity) {
		// Later calls return the cached width without measuring the display again.
		if (screenWidth == 0) {
			WindowManager wm = activity.getWindowManager();
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenWidth = point.x;
		}
		return screenWidth;
	}

	/**
	 * 获取View的最大size
	 * 
	 * @param view
	 * @return
	 */
	public static Point getMaxSize(View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		boolean wrapWidth = false;
		boolean wrapHeight = false;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			// A dimension declared WRAP_CONTENT reports 0 as "no limit". Other dimensions report
			// the current laid-out size, which is also 0 before the first layout pass.
			wrapWidth = lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
			wrapHeight = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;
		return new Point(maxWidth, maxHeight);
	}

	/**
	 * 字符串按32位MD5算法计算后转换为字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String translate2MD5(String str) {
		return Digest.computeMD5(str);
	}

	/**
	 * 获取内容视图
	 * 
	 * @param activity
	 * @return
	 */
	public static View getContentView(Activity activity) {
		// The first child of android.R.id.content is the root view passed to `setContentView`.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * 截取屏幕图片
	 * 
	 * @param view
	 * @return
	 */
	public static Bitmap screenshot(View view) {
		return screenshot(view, null, null, null);
	}

	/**
	 * 截取屏幕图片并加上覆盖图片
	 * 
	 * @param view
	 * @param coverageBitmaps
	 * @param coveragesX
	 * @param coveragesY
	 * @return
	 */
	public static Bitmap screenshot(View view, Bitmap[] coverageBitmaps, int[] coveragesX, int[] coveragesY) {
		Bitmap bm = null;
		try {
			bm = ResourceUtil.createScreenCapture(view);
			// `coveragesX` and `coveragesY` are read at the same index as each bitmap, so they
			// need at least as many entries as `coverageBitmaps`. Null entries are skipped but
			// still use up an index.
			if (coverageBitmaps != null && coverageBitmaps.length > 0) {
				Canvas canvas = bm == null ? null : new Canvas(bm);
				Paint paint = bm == null ? null : new Paint();
				int index = 0;
				for (Bitmap coverageBm : coverageBitmaps) {
					if (coverageBm != null) {
						if (bm != null) {
							canvas.drawBitmap(coverageBm, coveragesX[index], coveragesY[index], paint);
						}
						// Every non-null overlay is recycled, even when the capture is null and
						// nothing is drawn, so callers must not reuse these bitmaps afterwards.
						coverageBm.recycle();
					}
					index++;
				}
			}
		} catch (Throwable e) {
		}
		return bm;
	}

	/**
	 * 去除字符串双边空格
	 * 
	 * @param input
	 * @return
	 */
	public static String trimBoth(String input) {
		StringBuilder str = new StringBuilder(input);
		String str2 = str.reverse().toString().trim();
		return new StringBuilder(str2).reverse().toString().trim();
	}

	/**
	 * 是否是空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmptyCharSequence(CharSequence str) {
		// Null, empty and whitespace-only sequences all count as empty.
		return str == null || str.toString().trim().isEmpty();
	}

	/**
	 * 日期是否是今天
	 * 
	 * @param calendar
	 * @return
	 */
	public static boolean isToday(Calendar calendar) {
		Calendar today = Calendar.getInstance();
		// Compares calendar dates in the default time zone, ignoring the time of day.
		return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 日期是否是昨天
	 * 
	 * @param calendar
	 * @return
	 */
	public static boolean isYesterday(Calendar calendar) {
		Calendar yesterday = Calendar.getInstance();
		// `add` rolls the year over, so on January 1 this gives December 31 of the previous year.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 手机号码是否合法
	 * 
	 * @param num
	 * @return
	 */
	public static boolean validateMobileNum(String num) {
		return num != null && num.matches(MOBILE_NUM_REGEX);
	}

	/**
	 * 邮箱是否合法
	 * 
	 * @param email
	 * @return
	 */
	public static boolean validateEmail(String email) {
		return email != null && email.matches(EMAIL_REGEX);
	}

	/**
	 * 最小化到桌面
	 * 
	 * @param activity
	 */
	public static void toDesktop(Activity activity) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(home);
	}

	/**
	 * RadioGroup选中的项索引
	 * 
	 * @param radioGroup
	 * @return
	 */
	public static int getRadioGroupCheckedIndex(RadioGroup radioGroup) {
		// The index counts all children of the RadioGroup, not just Checkable ones. It stays -1
		// when nothing is checked.
		int index = -1;
		int itemCount = radioGroup.getChildCount();
		for (int i = 0; i < itemCount; i++) {
			View child = radioGroup.getChildAt(i);
			if (child instanceof Checkable) {
				if (((Checkable) child).isChecked()) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * 获取应用版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersion(Context context) {
		String versionName = null;
		try {
			PackageInfo pi = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Returns null if the package lookup throws. The error is logged.
			versionName = pi.versionName;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return versionName;
	}

	/**
	 * 获取系统版本号
	 * 
	 * @return
	 */
	public static String getSystemVersion() {
		// Format: RELEASE-SDK_INT(INCREMENTAL).
		return new StringBuilder().append(Build.VERSION.RELEASE).append("-").append(Build.VERSION.SDK_INT).append("(")
				.append(Build.VERSION.INCREMENTAL).append(")").toString();
	}

	/**
	 * 获取设备信息
	 * 
	 * @return
	 */
	public static String getDeviceInfo() {
		return new StringBuilder().append(Build.BRAND).append("(").append(Build.MODEL).append(")").toString();
	}

	/**
	 * 通过getter/setter复制对象属性
	 * 
	 * @param from
	 *            源
	 * @param to
	 *            目标
	 * @param excludedFields
	 *            排除字段
	 */
	public static void copyProperties(Object from, Object to, Class<?> clazz, String... excludedFields) {
		if (from != null && to != null) {
			Set<String> excluded = new HashSet<String>();
			if (excludedFields != null && excludedFields.length > 0) {
				for (String excludedField : excludedFields) {
					excluded.add(excludedField);
				}
			}
			try {
				// Only fields declared directly on `clazz` are copied; inherited fields are not.
				// `from` and `to` must both be instances that have the accessors.
				Field[] fields = clazz.getDeclaredFields();
				String fieldName;
				int modifiers;
				Class<?> fieldClass;
				String methodGetName;
				String methodSetName;
				String firstLetter;
				for (Field field : fields) {
					fieldName = field.getName();
					modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || excluded.contains(fieldName)) {
						continue;
					}
					fieldClass = field.getType();
					// The first letter is upper-cased to form the accessor suffix. For a String
					// field "name", this gives getName() and setName(String).
					firstLetter = String.valueOf(Character.toUpperCase(fieldName.charAt(0)));
					firstLetter += fieldName.substring(1);
					// `equalsIgnoreCase` matches both primitive boolean and Boolean. A field
					// "isOpen" uses getter isOpen() and setter setIsOpen. A field "open" uses
					// isOpen() and setOpen.
					if (fieldClass.getSimpleName().equalsIgnoreCase("boolean")) {
						if (fieldName.startsWith("is")) {
							methodGetName = fieldName;
						} else {
							methodGetName = "is" + firstLetter;
						}
					} else {
						methodGetName = "get" + firstLetter;
					}
					methodSetName = "set" + firstLetter;
					// `getDeclaredMethod` finds only methods declared on `clazz`, and the setter
					// parameter must be exactly the field type.
					Method methodGet = clazz.getDeclaredMethod(methodGetName);
					Method methodSet = clazz.getDeclaredMethod(methodSetName, fieldClass);
					Object fieldValue = methodGet.invoke(from);
					methodSet.invoke(to, fieldValue);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * 应用是否在前台
	 * 
	 * @param appContext
	 * @return
	 */
	public static boolean isAppRunningForeground(Context appContext) {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top task. The app counts as foreground when that task's base activity
		// belongs to this package, compared without case.
		List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
		boolean result = false;
		if (taskInfos != null && !taskInfos.isEmpty()) {
			String packageName = appContext.getPackageName();
			result = packageName.equalsIgnoreCase(taskInfos.get(0).baseActivity.getPackageName());
		}
		return result;
	}
	
	/**
	 * 应用是否在运行（在前台）
	 * @param context
	 * @return
	 */
	public static boolean isAppRunning(Context context) {
		return isAppRunningForeground(context);
	}

	/**
	 * 进程是否运行（有服务在该进程中运行）
	 * @param context
	 * @param processName
	 * @return
	 */
	public static boolean isProcessRunning(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. Only processes that host at least one
		// service can be found.
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
		boolean result = false;
		if (runningServices != null && !runningServices.isEmpty()) {
			for (ActivityManager.RunningServiceInfo runningService : runningServices) {
				// Requires an exact process name match, e.g. "me.tenyears.futureline:MessageService1".
				if (processName.equals(runningService.process)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取当前进程名
	 * 
	 * @param context
	 * @return
	 */
	public static String getProcessName(Context context) {
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if (processInfos != null && !processInfos.isEmpty()) {
			// Matches this process's pid. Returns null if the list is null or has no entry for the
			// pid.
			int currentPID = android.os.Process.myPid();
			for (ActivityManager.RunningAppProcessInfo process : processInfos) {
				if (process.pid == currentPID) {
					processName = process.processName;
					break;
				}
			}
		}
		return processName;
	}
	
	/**
	 * 计算相机最佳分辨率
	 * @param sizes
	 * @param optimalWidth
	 * @param optimalHeight
	 * @param big 大：true; 小：false;
	 * @param iscloseToOptimal 是否选取宽度最接近optimalWidth的项
	 * @return
	 */
	public static Camera.Size calculateCaremaOptimalSize(List<Camera.Size> sizes, int optimalWidth, int optimalHeight, boolean big, boolean iscloseToOptimal) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		// Groups sizes by exact float aspect ratio. Only sizes whose ratios compare equal as
		// floats share a bucket.
		Map<Float, List<Camera.Size>> sizeNodeMap = new HashMap<Float, List<Camera.Size>>();
		float optimalRate;
		float rate = 0f;
		List<Camera.Size> optimalRateSizes;
		Camera.Size result;
		int firstWidth;
		int size4OptimalRateCount;
		optimalRate = (float)optimalWidth / (float)optimalHeight;
		for (Camera.Size size : sizes) {
			float newRate = (float)size.width / (float)size.height;
			optimalRateSizes = sizeNodeMap.get(newRate);
			if (optimalRateSizes == null) {
				optimalRateSizes = new ArrayList<Camera.Size>();
				sizeNodeMap.put(newRate, optimalRateSizes);
			}
			optimalRateSizes.add(size);
			// The first size sets `rate`. After that, a ratio replaces it only when strictly
			// closer to the target, so ties keep the earlier ratio.
			if (rate == 0 || (rate != 0 && (Math.abs(optimalRate - rate) > Math.abs(optimalRate - newRate)))) {
				rate = newRate;
			}
		}
		optimalRateSizes = sizeNodeMap.get(rate);
		// Sorts the chosen bucket by width ascending. Index 0 is the narrowest and the last index
		// is the widest.
		Collections.sort(optimalRateSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return lhs.width - rhs.width;
			}
		});
		size4OptimalRateCount = optimalRateSizes.size();
		result = big ? optimalRateSizes.get(size4OptimalRateCount - 1) : optimalRateSizes.get(0);
		if (iscloseToOptimal) {
			if (big) {
				size4OptimalRateCount--;
				// Walks down from the second-widest and stops at the first width below
				// `optimalWidth`. The result is the narrowest width that is still at least the
				// target, or the widest if none qualify. Example: widths 640, 1280 and 1920 with a
				// target of 1000 give 1280.
				for (int i = size4OptimalRateCount; i >= 0; i--) {
					if (i != size4OptimalRateCount) {
						Camera.Size thisSize = optimalRateSizes.get(i);
						if (thisSize.width < optimalWidth) {
							break;
						}
						result = thisSize;
					}
				}
			} else {
				// Walks up from the second-narrowest and stops at the first width above
				// `optimalWidth`. The result is the widest width not above the target, or the
				// narrowest if none qualify. Example: widths 640, 1280 and 1920 with a target of
				// 1000 give 640.
				for (int i = 0; i < size4OptimalRateCount; i++) {
					if (i != 0) {
						Camera.Size thisSize = optimalRateSizes.get(i);
						if (thisSize.width > optimalWidth) {
							break;
						}
						result = thisSize;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 如果系统支持则隐藏状态栏
	 * @param activity
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void hideStatusBarIfSupported(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// FLAG_TRANSLUCENT_STATUS lets the window draw behind the status bar.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	
	/**
	 * 如果系统支持则设置状态栏颜色
	 * @param activity
	 * @param color
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setStatusBarColorIfSupported(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Order matters here. The translucent flag lets content extend under the bar, and
			// `fitsSystemWindows` on the content root pads it back below. The tint manager then
			// fills the area behind the bar with `color`.
			hideStatusBarIfSupported(activity);
			View decorView = getContentView(activity);
			decorView.setFitsSystemWindows(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
		}
	}
	
	/**
	 * 获取状态栏高度
	 * @param defaultStatusBarHeight
	 * @return
	 */
	public static int getStatusBarHeight(int defaultStatusBarHeight) {
		// Only the first call looks up the value. After that, a different `defaultStatusBarHeight`
		// has no effect, because the cached px value is returned.
		if (statusBarHeight == 0) {
			int resourceId;
			Resources res = Resources.getSystem();  
	        resourceId = res.getIdentifier("status_bar_height", "dimen", "android");  
			// Reads the platform dimension "status_bar_height". It falls back to the default when
			// the dimension is missing or resolves to 0.
			statusBarHeight = resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
			if (statusBarHeight == 0) {
				statusBarHeight = defaultStatusBarHeight;
			}
		}
		return statusBarHeight;
	}
	
	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeight(Context context) {
		return getStatusBarHeight(dp2pxInt(context, DEFAULT_STATUS_BAR_HEIGHT_DP));
	}
	
	/**
	 * 获取状态栏高度
	 * @param defaultStatusBarHeight
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int getStatusBarHeightKitkatOrHigh(int defaultStatusBarHeight) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return getStatusBarHeight(defaultStatusBarHeight);
		}
		// Below KitKat the bar is not made translucent, so no space is reserved.
		return 0;
	}
	
	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeightKitkatOrHigh(Context context) {
		return getStatusBarHeightKitkatOrHigh(dp2pxInt(context, DEFAULT_STATUS_BAR_HEIGHT_DP));
	}
	
	/**
	 * 适应状态栏高度
	 * @param context
	 * @param topView
	 */
	public static void resetTopViewHeight(Context context, View topView) {
		int statusBarHeight = getStatusBarHeightKitkatOrHigh(context);
		// Adds to the existing top padding, so calling this twice on one view adds the height
		// twice. Below KitKat the height is 0 and nothing changes.
		topView.setPadding(topView.getPaddingLeft(), topView.getPaddingTop() + statusBarHeight, topView.getPaddingRight(), topView.getPaddingBottom());
		ViewGroup.LayoutParams lp = topView.getLayoutParams();
		// Only a fixed positive height grows. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative
		// and are left alone.
		if (lp != null && lp.height > 0) {
			lp.height += statusBarHeight;
		}
	}
	
	/** 
	 * 计算日期描述
	 * @param context
	 * @param seconds
	 * @return
	 */
	public static String getTimeDesc(Context context, long seconds) {
		// `seconds` is a Unix time in seconds. A time in the future gives a negative delta, which
		// falls into "just now".
		long delta = System.currentTimeMillis() / 1000 - seconds;
		String text;
		if (delta < 60) {
			text = ResourceUtil.getString(context, R.string.just_now);
		} else if (delta < 3600) {
			// Whole units, truncated: a delta of 7199 seconds (1 h 59 min) reports 119 minutes
			// under the minutes branch only if below 3600; here 3599 gives 59 minutes.
			text = MessageFormat.format(ResourceUtil.getString(context, R.string.before_minutes), delta / 60);
		} else if (delta < 24 * 3600) {
			// Example: a delta of 7200 seconds gives 2 hours.
			text = MessageFormat.format(ResourceUtil.getString(context, R.string.before_hours), delta / 3600);
		} else if (delta < 31 * 24 * 3600) {
			// Covers 1 to 30 whole days. From 31 days on, the absolute date is shown in the
			// resource's date pattern.
			text = MessageFormat.format(ResourceUtil.getString(context, R.string.before_days), delta / (24 * 3600));
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(seconds * 1000);
			DateFormat format = new SimpleDateFormat(ResourceUtil.getString(context, R.string.date_format));
			text = format.format(calendar.getTime());
		}
		return text;
	}

	/** 
	 * 初始化upYun参数
	 * @param bucketName
	 * @param secretKey
	 */
	public static void initUpYunParams(String bucketName, String secretKey) {
		upYunBucket = bucketName;
		upYunSecretKey = secretKey;
	}
	
	/** 
	 * 写入文本到剪贴板
	 * @param context
	 * @param text
	 */
	public static void writeTextToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is null. Only the plain text is stored.
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}
	
	/**
	 * 计算TextView显示文本所需的行数
	 * @param textView
	 * @param measureWidth
	 * @return
	 */
	public static int calculateTextViewNeededLines(TextView textView, int measureWidth) {
		int result = 0;
		String str = textView.getText().toString();
		int wordCharCount = str.length();
		// An empty text needs 0 lines. Any other text needs at least 1.
		if (wordCharCount > 0) {
			result = 1;
			float[] widths = new float[wordCharCount];
			int width = textView.getWidth();
			// Uses the laid-out width if there is one, otherwise `measureWidth`. Horizontal
			// padding is subtracted in both cases.
			width = width > 0 ? width : measureWidth;
			width -= textView.getPaddingLeft();
			width -= textView.getPaddingRight();
			textView.getPaint().getTextWidths(str, widths);
			char ch;
			int currentLineWidth = 0;
			for (int i = 0; i < wordCharCount; i++) {
				ch = str.charAt(i);
				if (ch == '\n') {
					currentLineWidth = 0;
					++result;
					continue;
				}
				// The int compound assignment truncates the sum after each character, so the
				// running width can fall slightly below the true width.
				currentLineWidth += widths[i];
				// When a character overflows the line, `i--` retries it on a new line. The second
				// condition stops a single character wider than the line from looping forever.
				// Example: width 100 with 30-px characters puts characters 0 to 2 on line one and
				// starts line two at character 3.
				if (currentLineWidth > width && currentLineWidth > (int) widths[i]) {
					i--;
					currentLineWidth = 0;
					++result;
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取本地图片旋转角度
	 * @param imagePath
	 * @return
	 */
	public static int getLocalImageRotate(String imagePath) {
		int rotate = 0;
		int orientation;
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				// Flipped or transposed orientations, an undefined tag, or any read error (caught
				// below) all give 0.
				default:
					rotate = 0;
					break;
			}
		} catch (Throwable e) {
		}
		return rotate;
	}
	
	
	/**
	 * 启动网络浏览器
	 * @param activity
	 * @param url
	 */
	public static void startWebBrowser(Activity activity, String url) {
		// Null or blank URLs are ignored. Any other string is handed to `Uri.parse` and opened
		// with ACTION_VIEW.
		if (url != null && !url.trim().isEmpty()) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}
}
