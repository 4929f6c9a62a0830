/*
 * Tests ApiAction's login request against a small HTTP server on a free loopback port. The tests
 * check what reaches the server, which listener callback fires and which toast shows. The handler
 * records each request's method, path and body into volatile fields, then answers with whatever
 * reply the test last set, so every login must set reply first. setUp points CommonUtil's server
 * and API addresses at this server after clearing its two cached static fields by reflection.
 * tearDown puts the saved values back the same way.
 */
package me.tenyears.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Scanner;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.LoginAccount;

@RunWith(RobolectricTestRunner.class)
public class ApiActionTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String serverURL, apiDomain;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String reply, path, body;
	private String outcome;
	private LoginAccount account;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back from getAddress
		// when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				path = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
				// The \A delimiter makes next() return the whole request body as a single token.
				body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				byte[] bytes = reply.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				// For HttpServer, -1 means no body follows, which is how the empty reply is sent;
				// 0 would instead mean a chunked body.
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		// The domain is kept from the first call for the process: point it at this server, and back after.
		serverURL = CommonUtil.getServerURL();
		apiDomain = CommonUtil.getApiDomain();
		// Per the comment above, the addresses stick from the first call, so both fields are
		// cleared before initServerArgs points them at this server.
		clearServerArgs();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		CommonUtil.initServerArgs(url, url + "api/");
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		clearServerArgs();
		CommonUtil.initServerArgs(serverURL, apiDomain);
	}

	/**
	 * Nulls both private static fields of CommonUtil so the next initServerArgs call starts from
	 * unset values.
	 */
	private static void clearServerArgs() throws Exception {
		for (String name : new String[] { "serverURL", "apiDomain" }) {
			Field field = CommonUtil.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Logs in as LoginActivity does, with the server answering reply; returns how it ended. */
	private String login(String reply) throws InterruptedException {
		this.reply = reply;
		// Reset so that a result left by an earlier call cannot end the wait loop below.
		outcome = null;
		account = null;
		ActionProperty property = new ActionProperty(context, R.xml.action_login);
		property.fillArgumentValues("13800000000", "0123abcd");
		new ApiAction<LoginAccount>(context, property, new ApiAction.OnSuccessListener<LoginAccount>() {
			@Override
			public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
				account = response.getData();
				outcome = "success";
			}
		}, new ApiAction.OnFailListener<LoginAccount>() {
			@Override
			public void onFail(ApiAction<LoginAccount> action) {
				outcome = "fail";
			}

			@Override
			public void onEmpty(ApiAction<LoginAccount> action) {
				outcome = "empty";
			}
		}).execute(new TypeReference<ApiResponse<LoginAccount>>() {});
		// Volley delivers callbacks on the main looper, which Robolectric only runs when idled.
		// The loop alternates idling with short sleeps so the network thread can progress, and
		// returns null if no callback fires within 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (outcome == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return outcome;
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toast uses its own layout, with the message in R.id.textView.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void successPostsTheArgumentsAndParsesTheData() throws Exception {
		assertEquals("success", login("{\"code\":0,\"success\":true,\"data\":{\"uid\":5,\"token\":\"tk\"}}"));
		assertEquals("POST /api/account/login", path);
		// The body is form-encoded, so each argument appears as name=value; the body itself is the
		// failure message.
		assertTrue(body, body.contains("username=13800000000") && body.contains("password=0123abcd"));
		assertEquals(5, account.getUid());
		assertEquals("tk", account.getToken());
		assertNull(toastText());
	}

	@Test
	public void errorCodesShowTheirMessagesAndAnEmptyBodyIsOnlyEmpty() throws Exception {
		assertEquals("fail", login("{\"code\":2002,\"success\":false}"));
		assertEquals(context.getString(R.string.error_wrong_password), toastText()); // the action's own
		assertEquals("fail", login("{\"code\":1001,\"success\":false}"));
		assertEquals(context.getString(R.string.login_first), toastText()); // action_errors
		assertEquals("fail", login("{\"code\":777,\"success\":false}"));
		assertEquals(context.getString(R.string.operate_fail_unknown_error).replace("{0}", "777"), toastText());
		// A JSON null reaches onFail with the parse error message rather than onEmpty.
		assertEquals("fail", login("null")); // parses to no response at all
		assertEquals(context.getString(R.string.parse_data_error), toastText());

		// Clears the toasts shown so far, so the null check below can only see one produced by the
		// empty reply.
		ShadowToast.reset();
		// An empty body is reported through onEmpty and shows no toast at all.
		assertEquals("empty", login(""));
		assertNull(toastText());
	}
}
