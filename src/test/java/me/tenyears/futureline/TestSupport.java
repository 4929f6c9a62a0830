package me.tenyears.futureline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;

import me.tenyears.common.request.ApiAction;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.Digest;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import standin.server.StandInServer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** What the Robolectric tests share: the stand-in backend, the main looper, screens and accounts. */
public final class TestSupport {

	public static final int PORT = StandInServer.DEFAULT_PORT;
	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	private TestSupport() {
	}

	/** Starts the stand-in backend (once a process) and clears the statics that outlive a test. */
	public static void setUp() {
		ownBackend();
		clearStatic(RuntimeInfo.class, "loginAccount", "currentUser", "account", "channelMap");
		clearStatic(ActivityMap.class, "instance");
		clearStatic(ApiAction.class, "commonErrorsProperty");
		stopRequestQueue();
		MediaProvider.pictures.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Waits (10 min at most) until this process serves the backend port: test processes started
	 * at once on this machine take it in turn (a verification code is only readable where it was sent).
	 */
	private static void ownBackend() {
		long deadline = System.currentTimeMillis() + 600000;
		while (true) {
			StandInServer.start(PORT);
			String probe = newMobile();
			try {
				call("code/registration", "username", probe);
				if (StandInServer.lastCode(probe) != null) {
					return;
				}
			} catch (IllegalStateException e) {
				// the other process let the port go meanwhile: try again
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("port " + PORT + " stays served by another process");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A new Volley queue for each test: a reply a finished test left undelivered on the main looper
	 * would keep its address busy in the old queue, holding back later requests to that address.
	 */
	private static void stopRequestQueue() {
		com.android.volley.RequestQueue queue = (com.android.volley.RequestQueue) read(
				me.tenyears.common.utils.CommonUtil.class, null, "requestQueue");
		if (queue != null) {
			queue.stop();
		}
		clearStatic(me.tenyears.common.utils.CommonUtil.class, "requestQueue");
	}

	/** Whether every request the app sent has been answered and its answer handed to the app. */
	public static boolean requestsDone() {
		Object queue = read(me.tenyears.common.utils.CommonUtil.class, null, "requestQueue");
		if (queue == null) {
			return true;
		}
		java.util.Set<?> requests = (java.util.Set<?>) read(com.android.volley.RequestQueue.class, queue, "mCurrentRequests");
		synchronized (requests) {
			return requests.isEmpty();
		}
	}

	/** The value of a private field of the class, of the owner (null for a static one). */
	private static Object read(Class<?> cls, Object owner, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void clearStatic(Class<?> cls, String... names) {
		for (String name : names) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper (Volley delivers there) until the condition holds, for 30 s at most. */
	public static void idleUntil(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("condition not met in 30 s");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper until the chat stand-in's thread has told its listeners all it had to
	 * (a listener may wait for a reply delivered on the main looper), then runs what they posted.
	 */
	public static void idleChat() {
		ExecutorService listenerThread = (ExecutorService) read(EMChatManager.class, EMChatManager.getInstance(), "listenerThread");
		final Future<?> done = listenerThread.submit(new Runnable() {
			@Override
			public void run() {
			}
		});
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.isDone();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets requests in flight answer and the main looper run for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next screen the activity started (waiting for it to be started), built as the host would. */
	public static <T extends Activity> T next(final Activity from, Class<T> expected) {
		final Intent[] intent = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				intent[0] = shadowOf(from).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		if (!intent[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + intent[0].getComponent().getClassName() + ", not " + expected.getName());
		}
		return Robolectric.buildActivity(expected, intent[0]).setup().get();
	}

	/** All texts that are shown in the view tree. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The clickable view whose text is the string. */
	private static View withText(View view, String text) {
		if (view instanceof TextView && view.hasOnClickListeners() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view that shows the string and handles clicks (as a layout's onClick does). */
	public static void click(Activity activity, int stringId) {
		withText(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
	}

	/** A new mobile number, for a new account. */
	public static String newMobile() {
		return "139" + String.format("%08d", SEQ.incrementAndGet());
	}

	/** Calls an action of the stand-in backend over HTTP, as the app's API layer does. */
	public static JSONObject call(String url, String... nameValues) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/" + url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				if (nameValues[i + 1] == null) {
					continue;
				}
				body.append(body.length() > 0 ? "&" : "").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			in.close();
			return JSON.parseObject(text);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(String text) {
		return Digest.computeMD5(text);
	}

	/** Registers a new account with the backend (code, then register) and keeps it as the app's login. */
	public static LoginAccount newUser(String password) {
		String mobile = newMobile();
		call("code/registration", "username", mobile);
		JSONObject reply = call("account/register", "mobile", mobile, "password", password,
				"code", StandInServer.lastCode(mobile));
		return loggedIn(mobile, reply.getObject("data", LoginAccount.class), password);
	}

	/** Registers another account, named so, over HTTP; the app's login stays as it is. */
	public static LoginAccount otherUser(String name) {
		String mobile = newMobile();
		call("code/registration", "username", mobile);
		LoginAccount user = call("account/register", "mobile", mobile, "password", "other1",
				"code", StandInServer.lastCode(mobile)).getObject("data", LoginAccount.class);
		call("user/settings", "token", user.getToken(), "username", name);
		return user;
	}

	/** The login account that the app keeps, as RuntimeInfo keeps it after a login. */
	public static LoginAccount loggedIn(String mobile, LoginAccount account, String password) {
		account.setUsername(mobile);
		account.setPassword(password);
		RuntimeInfo.setLoginAccount(RuntimeEnvironment.getApplication(), account);
		RuntimeInfo.saveLoginInfo(RuntimeEnvironment.getApplication(), mobile, password, null, null);
		return account;
	}

	/**
	 * A real JPEG (width x height) in a folder of the external storage, listed in the device's
	 * pictures the way the album queries MediaStore (path and folder name, newest first).
	 */
	public static File picture(String folder, String name, int width, int height) {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		try {
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		if (MediaProvider.pictures.isEmpty()) {
			Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		}
		MediaProvider.pictures.add(0, new String[] { file.getPath(), folder });
		return file;
	}

	/** The device's media store as the album reads it. */
	public static class MediaProvider extends ContentProvider {
		static final List<String[]> pictures = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String[]> rows = pictures;
			if (uri.getLastPathSegment().matches("\\d+")) { // one picture's content address
				int index = pictures.size() - (int) ContentUris.parseId(uri);
				rows = pictures.subList(index, index + 1);
			}
			for (String[] picture : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? picture[0]
							: MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(projection[i]) ? picture[1] : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/** Scanning a file (as the platform does for a camera's file:// output) lists it under a content address. */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			Uri file = extras == null ? null : (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			File path = new File(file != null ? file.getPath() : arg);
			pictures.add(0, new String[] { path.getPath(), path.getParentFile().getName() });
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size()));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
