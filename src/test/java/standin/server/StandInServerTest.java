/*
 * Checks the account rules of the stand-in for the app's HTTP backend over HTTP: register with the
 * code the SMS step sent, sign in with the MD5 of the password, and the error codes of a wrong
 * code, a wrong password and an existing account.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class StandInServerTest {

	/**
	 * The fixed port that startServer binds and that every call addresses; the two must agree.
	 */
	private static final int PORT = 18097;

	@BeforeClass
	public static void startServer() {
		// The second start on the same port is part of the setup, so any exception from either
		// call fails every test in the class.
		StandInServer.start(PORT);
		StandInServer.start(PORT);
	}

	/**
	 * namesAndValues must alternate name and value, since an odd count throws when i + 1 runs past
	 * the end; only the values are URL-encoded, so the names must already be form-safe.
	 */
	private static JSONObject call(String action, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// The first pair gets no leading separator, so ("username", "13912340001") becomes
			// "username=13912340001".
			form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/" + action)
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// Every request, refused ones included, must answer 200 with JSON; success and the error
		// code are read from the body.
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/json; charset=UTF-8", connection.getContentType());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The loop ends when read returns -1 at the end of the body.
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8, the charset asserted above.
		return JSON.parseObject(new String(body.toByteArray(), "UTF-8"));
	}

	@Test
	public void registersWithTheCodeAndSignsInWithTheMd5OfThePassword() throws Exception {
		String mobile = "13912340001";
		assertEquals(0, call("code/registration", "username", mobile).getIntValue("code"));
		// The server's record of the code stands in for reading the SMS.
		String code = StandInServer.lastCode(mobile);
		assertNotNull(code);

		// The wrong code always differs from the real one: if the real code is "000000", then
		// "111111" is sent.
		String wrongCode = code.equals("000000") ? "111111" : "000000";
		JSONObject refused = call("account/register", "mobile", mobile, "password", "secret", "code", wrongCode);
		assertFalse(refused.getBooleanValue("success"));
		assertEquals(ApiError.BAD_CODE, refused.getIntValue("code"));

		JSONObject registered = call("account/register", "mobile", mobile, "password", "secret", "code", code);
		assertTrue(registered.getBooleanValue("success"));
		assertTrue(registered.getJSONObject("data").getIntValue("uid") > 0);
		assertNotNull(registered.getJSONObject("data").getString("token"));

		// Once the number is registered, asking for a registration code fails with USER_EXISTS.
		assertEquals(ApiError.USER_EXISTS, call("code/registration", "username", mobile).getIntValue("code"));

		// Sign-in sends the MD5 of the password, not the plain text used to register.
		JSONObject login = call("account/login", "username", mobile, "password", Store.md5("secret"));
		assertTrue(login.getBooleanValue("success"));
		assertEquals(registered.getJSONObject("data").getIntValue("uid"), login.getJSONObject("data").getIntValue("uid"));
		assertFalse(login.getJSONObject("data").getBooleanValue("first"));

		String token = login.getJSONObject("data").getString("token");
		JSONObject me = call("user/info", "token", token, "userId", "0");
		assertEquals(mobile, call("user/account", "token", token).getJSONObject("data").getString("mobile"));
		assertNotNull(me.getJSONObject("data").getString("hxId"));

		JSONObject wrong = call("account/login", "username", mobile, "password", Store.md5("other"));
		assertFalse(wrong.getBooleanValue("success"));
		assertEquals(ApiError.WRONG_PASSWORD, wrong.getIntValue("code"));
		// The plain password is not what the app sends to sign in.
		assertEquals(ApiError.WRONG_PASSWORD, call("account/login", "username", mobile, "password", "secret").getIntValue("code"));
		// A number that was never registered.
		assertEquals(ApiError.USER_NOT_EXISTS, call("account/login", "username", "13900000000", "password", Store.md5("secret")).getIntValue("code"));
		// An unknown token is answered with NOT_LOGGED_IN rather than an HTTP error.
		assertEquals(ApiError.NOT_LOGGED_IN, call("user/account", "token", "no-such-token").getIntValue("code"));
	}
}
