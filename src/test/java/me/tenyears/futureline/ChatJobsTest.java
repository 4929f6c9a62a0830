package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import me.tenyears.chat.ChatManager;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.applib.model.HXNotifier;
import me.tenyears.futureline.beans.LoginAccount;

/** The chat jobs (issue 16) through the screens, against the stand-in backend and chat SDK. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private LoginAccount me;
	private JSONObject meInfo;
	private JSONObject ann;
	private JSONObject bob;
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		resetChat();
		ann = info(person("Ann"));
		bob = info(person("Bob"));
		me = person("Me");
		meInfo = info(me);
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat(); // as SplashActivity does
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// MainActivity logs into chat once the user is loaded
		TestSupport.idleUntil(() -> meInfo.getString("hxId").equals(EMChatManager.getInstance().getCurrentUser()));
	}

	/** The chat library's statics outlive a test: forget the helper and the listeners of earlier tests. */
	static void resetChat() throws Exception {
		TestSupport.clearStatic(HXSDKHelper.class, "me");
		TestSupport.clearStatic(ChatManager.class, "instance");
		for (String name : new String[] { "eventListeners", "connectionListeners" }) {
			Field field = EMChatManager.class.getDeclaredField(name);
			field.setAccessible(true);
			((List<?>) field.get(EMChatManager.getInstance())).clear();
		}
		EMChatManager.getInstance().logout();
	}

	/** A new user with this name; the last one made is the app's login. */
	static LoginAccount person(String name) {
		LoginAccount account = TestSupport.newUser(name + "-secret");
		TestSupport.call("user/settings", "token", account.getToken(), "username", name, "gender", "1", "age", "30",
				"city", "Here");
		return account;
	}

	static JSONObject info(LoginAccount account) {
		return TestSupport.call("user/info", "token", account.getToken(), "userId", "0").getJSONObject("data");
	}

	/** A text message from this user, delivered as the chat SDK delivers it. */
	static EMMessage receive(JSONObject from, String text, long time) {
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setFrom(from.getString("hxId"));
		message.setMsgTime(time);
		assertTrue(EMChatManager.getInstance().receiveMessage(message));
		TestSupport.settle(50);
		return message;
	}

	private ListView conversationList() {
		((RadioButton) main.findViewById(R.id.btnMessage)).performClick();
		TestSupport.settle(400);
		return (ListView) main.findViewById(R.id.listView);
	}

	/** The texts of a row after the list header. */
	private static String row(ListView list, int position) {
		return TestSupport.texts(rowView(list, position)).toString();
	}

	private static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String unread(ListView list, int position) {
		View label = rowView(list, position).findViewById(R.id.unread_msg_number);
		return label.getVisibility() == View.VISIBLE ? ((TextView) label).getText().toString() : "";
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private android.app.Notification chatNotification() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(HXNotifier.NOTIFY_ID);
	}

	/** The screen this one started, made and resumed as the host would, with this one paused and stopped. */
	static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> cls) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
		from.stop();
		TestSupport.settle(100);
		return next;
	}

	/** The screen was finished: the one below comes back. */
	static void back(ActivityController<? extends Activity> closed, ActivityController<? extends Activity> below) {
		assertTrue(closed.get().isFinishing());
		closed.pause();
		below.restart().start().resume();
		closed.stop().destroy();
		TestSupport.settle(100);
	}

	private static ListView messages(Activity chat) {
		return (ListView) chat.findViewById(R.id.list);
	}

	@Test
	public void sendAndReceiveTextWithNotificationAndBadge() {
		final ListView list = conversationList();
		View badge = main.findViewById(R.id.redMark);
		assertEquals(View.GONE, badge.getVisibility());

		// the chat is not open: the count rises, a notification is posted, the badge shows
		receive(ann, "are you there?", System.currentTimeMillis());
		TestSupport.idleUntil(() -> rows(list) == 1 && "1".equals(unread(list, 0)));
		assertNotNull(chatNotification());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// open it from the list
		list.performItemClick(rowView(list, 0), list.getHeaderViewsCount(), 0);
		ActivityController<HXChatActivity> chatController = open(mainController, HXChatActivity.class);
		HXChatActivity chat = chatController.get();
		assertEquals(1, messages(chat).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation(ann.getString("hxId")).getUnreadMsgCount());

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("yes, here");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(2, messages(chat).getAdapter().getCount());
		EMMessage sent = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		assertEquals("yes, here", ((TextMessageBody) sent.getBody()).getMessage());
		assertEquals(meInfo.getString("hxId"), sent.getFrom());

		// while the chat is open, a message from ann shows there and is read; none is notified
		((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		receive(ann, "good", System.currentTimeMillis());
		assertEquals(3, messages(chat).getAdapter().getCount());
		assertTrue(TestSupport.texts(messages(chat)).contains("good"));
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		assertNull(chatNotification());

		chat.findViewById(R.id.btnBack).performClick();
		back(chatController, mainController);
		assertEquals("", unread(list, 0));
		assertTrue(row(list, 0), row(list, 0).contains("good"));
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void conversationListNewestFirstWithUnreadCountsAndDelete() {
		long now = System.currentTimeMillis();
		receive(ann, "hello from ann", now - 120000);
		receive(bob, "bob one", now - 90000);
		receive(bob, "bob two", now - 60000);

		final ListView list = conversationList();
		TestSupport.idleUntil(() -> rows(list) == 2 && row(list, 0).contains("Bob"));
		assertTrue(row(list, 0), row(list, 0).contains("bob two"));
		assertEquals("2", unread(list, 0));
		assertTrue(row(list, 1), row(list, 1).contains("Ann"));
		assertEquals("1", unread(list, 1));

		// a new message moves ann's conversation to the top
		receive(ann, "ann again", now - 1000);
		TestSupport.idleUntil(() -> row(list, 0).contains("ann again"));

		// long press bob's conversation, delete it
		int position = 1 + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		TestSupport.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteConversation).performClick();
		TestSupport.settle(100);
		assertEquals(1, rows(list));
		assertNull(EMChatManager.getInstance().getAllConversations().get(bob.getString("hxId")));
	}
}
