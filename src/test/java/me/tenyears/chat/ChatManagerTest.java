/*
 * Robolectric test of ChatManager over the Easemob chat SDK. After a login, a sent text lands in
 * the receiver's conversation without counting as unread. An incoming text, with no chat screen
 * open, raises the HXNotifier notification and stays unread until it is marked read. Logout clears
 * the saved password. setUp clears the HXSDKHelper singleton by reflection and calls
 * ChatManager.onCreate, so the test starts from a fresh helper.
 */
package me.tenyears.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.applib.model.HXNotifier;
import me.tenyears.futureline.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
	private Application app;
	private EMChatManager chat;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The helper is a static that outlives a test: forget the one another test made.
		Field me = HXSDKHelper.class.getDeclaredField("me");
		me.setAccessible(true);
		me.set(null, null);
		ChatManager.getInstance().onCreate(app);
		chat = EMChatManager.getInstance();
	}

	@Test
	public void loginSendReceiveAndMarkRead() {
		ChatManager.getInstance().onLogin("hx_ann", "secret", "Ann");
		assertEquals("hx_ann", chat.getCurrentUser());
		// kept for the next start (TenYearsApplication.initChat logs in with them)
		assertEquals("hx_ann", HXSDKHelper.getInstance().getHXId());
		assertEquals("secret", HXSDKHelper.getInstance().getPassword());

		// sent as ChatActivity.sendText sends it
		EMMessage text = EMMessage.createSendMessage(EMMessage.Type.TXT);
		text.addBody(new TextMessageBody("hello bob"));
		text.setReceipt("hx_bob");
		chat.sendMessage(text, null);
		EMConversation withBob = chat.getConversation("hx_bob");
		assertSame(text, withBob.getLastMessage());
		// sendMessage gets no callback, so the test expects the send to have finished by the time
		// it returns.
		assertEquals(EMMessage.Status.SUCCESS, text.status);
		// A message this user sent adds nothing to the unread count.
		assertEquals(0, withBob.getUnreadMsgCount());

		// an incoming message, with no chat screen open, reaches the helper's listener: notified
		EMMessage incoming = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		incoming.addBody(new TextMessageBody("hi ann"));
		incoming.setFrom("hx_cid");
		chat.receiveMessage(incoming);
		TestSupport.idleChat(); // the listeners are told on the chat thread
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(HXNotifier.NOTIFY_ID));
		EMConversation withCid = chat.getConversation("hx_cid");
		assertEquals(1, withCid.getUnreadMsgCount());
		// Across all conversations the total is 1: only hx_cid's message is unread, and the sent
		// one to hx_bob adds nothing.
		assertEquals(1, chat.getUnreadMsgsCount());

		withCid.markAllMessagesAsRead();
		assertEquals(0, chat.getUnreadMsgsCount());

		ChatManager.getInstance().onLogout(false);
		assertEquals(null, HXSDKHelper.getInstance().getPassword());
	}
}
