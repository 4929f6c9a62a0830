package me.tenyears.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;

@RunWith(RobolectricTestRunner.class)
public class ActionPropertyTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readsTheActionFile() {
		// an action with several entries: the key picks the URL, under the domain the app set up
		ActionProperty feeds = new ActionProperty(context, R.xml.action_feeds, "feedsFriends");
		assertEquals(CommonUtil.getApiDomain() + "feeds/friends", feeds.getApiURL());
		assertEquals(Request.Method.POST, feeds.getRequestMethod());
		assertEquals(20000, feeds.getTimeout());
		assertEquals(3, feeds.getRetryTimes());

		// values bind by position; null ones are not sent
		ActionProperty login = new ActionProperty(context, R.xml.action_login);
		login.fillArgumentValues("13800000000", "0123abcd", null);
		Map<String, String> args = login.createArgumentsMap();
		assertEquals("13800000000", args.get("username"));
		assertEquals("0123abcd", args.get("password"));
		assertFalse(args.containsKey("appVersion"));

		// an error code names a string resource of the app
		assertEquals(context.getString(R.string.error_wrong_password), login.getError(2002).getErrorInfo());
		assertNull(login.getError(1001));
		assertEquals(context.getString(R.string.login_first),
				new ActionProperty(context, R.xml.action_errors).getError(1001).getErrorInfo());
	}
}
