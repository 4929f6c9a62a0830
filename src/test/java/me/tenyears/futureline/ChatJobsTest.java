/*
 * Runs chat flows through the real screens with Robolectric and the EaseMob SDK classes. It covers
 * text, picture and video messages, opening a chat from a personal page, the following list or a
 * feed's menu, and the message menu and resending. It also covers group chat and the conversation
 * list. setUp resets the chat statics and creates Ann, Bob and then Me, the last becoming the
 * login. It then starts MainActivity and waits until Me is logged into chat. open and back move
 * between screens and drive both activities' lifecycles, receive injects incoming messages, and
 * tearDown resets the chat statics again.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.VideoView;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import me.tenyears.chat.ChatManager;
import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.applib.model.HXNotifier;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.dialogs.ChatAlertDialog;
import me.tenyears.futureline.dialogs.ChatContextMenu;
import me.tenyears.futureline.fragments.FeedFragment;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

/** The chat jobs through the screens, against the stand-in backend and chat SDK. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * The logged-in account; person("Me") runs last so that it becomes the app's login.
	 */
	private LoginAccount me;
	private LoginAccount annAccount;
	/**
	 * User records from user/info; hxId and hxPassword are the chat login of each user.
	 */
	private JSONObject meInfo;
	private JSONObject ann;
	private JSONObject bob;
	/**
	 * Kept as a controller so open and back can drive main's lifecycle.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// Must run before the users and main are created, so listeners left by an earlier test
		// cannot receive this test's events.
		resetChat();
		annAccount = person("Ann");
		ann = info(annAccount);
		bob = info(person("Bob"));
		// Made last on purpose, because the last new user is the app's login.
		me = person("Me");
		meInfo = info(me);
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat(); // as SplashActivity does
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// MainActivity logs into chat once the user is loaded
		TestSupport.idleUntil(() -> meInfo.getString("hxId").equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@After
	public void tearDown() throws Exception {
		resetChat();
	}

	/** The chat library's statics outlive a test: forget the helper and the listeners of earlier tests. */
	static void resetChat() throws Exception {
		// Lets pending chat work finish before its statics are cleared.
		TestSupport.idleChat();
		TestSupport.clearStatic(HXSDKHelper.class, "me");
		TestSupport.clearStatic(ChatManager.class, "instance");
		// Private listener lists of the SDK singleton; activities from earlier tests registered on
		// them, so they are emptied by reflection.
		for (String name : new String[] { "eventListeners", "connectionListeners" }) {
			Field field = EMChatManager.class.getDeclaredField(name);
			field.setAccessible(true);
			((List<?>) field.get(EMChatManager.getInstance())).clear();
		}
		// Logs out of chat so the next test's main logs in afresh.
		EMChatManager.getInstance().logout();
	}

	/** A new user with this name; the last one made is the app's login. */
	static LoginAccount person(String name) {
		LoginAccount account = TestSupport.newUser(name + "-secret");
		// Sets the profile name; rows and titles are later matched on "Ann", "Bob" and so on.
		TestSupport.call("user/settings", "token", account.getToken(), "username", name, "gender", "1", "age", "30",
				"city", "Here");
		return account;
	}

	/** Adds an item through the backend as the user; returns its id. */
	static int add(LoginAccount user, String url, String... args) {
		// Puts the token pair in front of the arguments, so ("title", "X") becomes ("token", t,
		// "title", "X").
		String[] all = new String[args.length + 2];
		all[0] = "token";
		all[1] = user.getToken();
		System.arraycopy(args, 0, all, 2, args.length);
		return TestSupport.call(url, all).getJSONObject("data").getIntValue("id");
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
		// receiveMessage must accept the message, and idleChat then lets the SDK's listeners run.
		assertTrue(EMChatManager.getInstance().receiveMessage(message));
		TestSupport.idleChat();
		return message;
	}

	private ListView conversationList() {
		main.findViewById(R.id.btnMessage).performClick();
		// Opens the Message tab and waits 400 ms for the switch before reading its list.
		TestSupport.settle(400);
		return (ListView) main.findViewById(R.id.listView);
	}

	/** The texts of a row after the list header. */
	private static String row(ListView list, int position) {
		return TestSupport.texts(rowView(list, position)).toString();
	}

	private static View rowView(ListView list, int position) {
		// Callers pass positions without headers, so the header count is added back.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String unread(ListView list, int position) {
		View label = rowView(list, position).findViewById(R.id.unread_msg_number);
		// A hidden unread label reads as an empty string, which the tests compare against.
		return label.getVisibility() == View.VISIBLE ? ((TextView) label).getText().toString() : "";
	}

	private static int rows(ListView list) {
		// Counts the wrapped adapter, so header and footer rows are left out.
		return CommonUtil.getListRealAdapter(list).getCount();
	}

	private android.app.Notification chatNotification() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Chat notifications use HXNotifier's fixed id, so one lookup finds the latest one.
		return shadowOf(nm).getNotification(HXNotifier.NOTIFY_ID);
	}

	/** The screen this one started, made and resumed as the host would, with this one paused and stopped. */
	static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> cls) {
		// The steps follow the system's order: pause the old screen, create and resume the new
		// one, then stop the old one.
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
		// The caller must already have finished the screen; close calls finish first and then
		// comes here.
		assertTrue(closed.get().isFinishing());
		closed.pause();
		// The screen below goes through restart, start and resume, as it does when it returns to
		// the front.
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
		// Ann's message makes one row with an unread count of 1.
		TestSupport.idleUntil(() -> rows(list) == 1 && "1".equals(unread(list, 0)));
		assertNotNull(chatNotification());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// open it from the list
		list.performItemClick(rowView(list, 0), list.getHeaderViewsCount(), 0);
		// The click position above includes the header count, as a real tap would.
		ActivityController<HXChatActivity> chatController = open(mainController, HXChatActivity.class);
		HXChatActivity chat = chatController.get();
		assertEquals(1, messages(chat).getAdapter().getCount());
		// Opening the chat marks its messages as read.
		assertEquals(0, EMChatManager.getInstance().getConversation(ann.getString("hxId")).getUnreadMsgCount());

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("yes, here");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals(2, messages(chat).getAdapter().getCount());
		EMMessage sent = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		assertEquals("yes, here", ((TextMessageBody) sent.getBody()).getMessage());
		assertEquals(meInfo.getString("hxId"), sent.getFrom());

		// while the chat is open, a message from ann shows there and is read; none is notified
		((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The earlier notification was cancelled just before, so the null check below only sees a
		// new one.
		receive(ann, "good", System.currentTimeMillis());
		assertEquals(3, messages(chat).getAdapter().getCount());
		assertTrue(TestSupport.texts(messages(chat)).contains("good"));
		// The open chat reads the message at once, so nothing is left unread in any conversation.
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		assertNull(chatNotification());

		chat.findViewById(R.id.btnBack).performClick();
		back(chatController, mainController);
		// After returning, the row shows no count, its last message is "good" and the badge is
		// hidden.
		assertEquals("", unread(list, 0));
		assertTrue(row(list, 0), row(list, 0).contains("good"));
		assertEquals(View.GONE, badge.getVisibility());
	}

	private static void assertChatWith(ActivityController<HXChatActivity> chat, String name) {
		assertEquals(name, ((TextView) chat.get().findViewById(R.id.title)).getText().toString());
	}

	private void close(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> below) {
		screen.get().finish();
		back(screen, below);
	}

	@Test
	public void opensChatFromPersonalPageFollowingListAndFeedMenu() throws Exception {
		// Ann gets a dream with a mood on it, and Me follows Ann, so she shows in the following
		// list and both items show in Me's feed.
		int dreamId = add(annAccount, "dream/add", "title", "Sail around", "deadline", "2000000000");
		add(annAccount, "mood/add", "dreamId", String.valueOf(dreamId), "text", "Bought a boat");
		TestSupport.call("user/follow", "token", me.getToken(), "id", ann.getString("id"));

		// another user's page: the chat button
		PersonalActivity.startActivity(main, ann.getIntValue("id"));
		final ActivityController<PersonalActivity> page = open(mainController, PersonalActivity.class);
		// Waits until the page has loaded Ann's profile before using its chat button.
		TestSupport.idleUntil(() -> TestSupport.texts(page.get().getWindow().getDecorView()).contains("Ann"));
		page.get().findViewById(R.id.btnChat).performClick();
		ActivityController<HXChatActivity> chat = open(page, HXChatActivity.class);
		assertChatWith(chat, "Ann");
		close(chat, page);
		close(page, mainController);

		// the following list, in chat mode, from the Message tab
		conversationList();
		// On the Message tab, btnNext opens the following list.
		main.findViewById(R.id.btnNext).performClick();
		ActivityController<FriendsActivity> friends = open(mainController, FriendsActivity.class);
		final ListView friendList = ((SwipeRefreshListView) friends.get().findViewById(R.id.refreshView)).getListView();
		// Ann is the only user Me follows, so one row is expected.
		TestSupport.idleUntil(() -> rows(friendList) == 1);
		friendList.performItemClick(rowView(friendList, 0), friendList.getHeaderViewsCount(), 0);
		chat = open(friends, HXChatActivity.class);
		assertChatWith(chat, "Ann");
		close(chat, friends);
		close(friends, mainController);

		// a feed's menu: share sheet, chat with the writer, who gets the feed's card with the first text
		main.findViewById(R.id.btnFeed).performClick();
		TestSupport.settle(400);
		View feedPage = null;
		// Takes the view of the FeedFragment held by the activity's fragment manager.
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof FeedFragment) {
				feedPage = fragment.getView();
			}
		}
		final ListView feeds = ((SwipeRefreshListView) feedPage.findViewById(R.id.feedView)).getListView();
		TestSupport.idleUntil(() -> rows(feeds) == 2); // the dream and the mood, newest first
		assertTrue(row(feeds, 0), row(feeds, 0).contains("Bought a boat"));
		rowView(feeds, 0).findViewById(R.id.btnMore).performClick();
		TestSupport.settle(100);
		// The menu opens as a dialog, and its chat-with button must be visible for Ann's feed.
		View chatWith = ShadowDialog.getLatestDialog().findViewById(R.id.btnChatWith);
		assertEquals(View.VISIBLE, chatWith.getVisibility());
		chatWith.performClick();
		chat = open(mainController, HXChatActivity.class);
		assertChatWith(chat, "Ann");
		((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("nice boat");
		chat.get().findViewById(R.id.btn_send).performClick();
		EMMessage sent = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		// The first message carries the feed as JSON in its extendedJson attribute, and row 0 is
		// drawn as a card with the mood text.
		assertTrue(sent.getStringAttribute("extendedJson").contains("Bought a boat"));
		assertTrue(TestSupport.texts(rowView(messages(chat.get()), 0)).contains("Bought a boat"));
	}

	/** A chat with ann, opened as ContactFragment opens one. */
	private ActivityController<HXChatActivity> chatWithAnn() {
		// Both sides are built with createChatUser: Me from RuntimeInfo's current user, and Ann
		// from her info JSON.
		ChatActivity.startActivity(main,
				TenYearsUtil.createChatUser(RuntimeInfo.getCurrentUser(main)), TenYearsUtil.createChatUser(
						ann.toJavaObject(User.class)));
		return open(mainController, HXChatActivity.class);
	}

	private static Intent nextForResult(Activity activity) {
		// Each call takes the next start-for-result request off the queue.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void sendsAPictureShowsItLargeAndSavesIt() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunset.png");
		// A 64 by 48 PNG in the cache folder serves as the picture the user picks.
		OutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ActivityController<HXChatActivity> chat = chatWithAnn();

		// the picture button asks for storage (granted), then lets the user pick a picture
		chat.get().findViewById(R.id.btn_picture).performClick();
		Intent pick = nextForResult(chat.get());
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returns the file's URI to the chat as if the picker had chosen it.
		shadowOf(chat.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		EMMessage sent = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		assertEquals(EMMessage.Type.IMAGE, sent.getType());
		String copy = ((ImageMessageBody) sent.getBody()).getLocalUrl();
		// The image body points at a local copy of the same length as the picture.
		assertEquals(picture.length(), new File(copy).length());

		// tap it: shown large; long press: save to the gallery folder
		ListView list = messages(chat.get());
		// The message list has no header, so position 0 is the picture.
		list.performItemClick(rowView(list, 0), 0, 0);
		ActivityController<HXShowBigImageActivity> big = open(chat, HXShowBigImageActivity.class);
		big.get().findViewById(R.id.image).performLongClick();
		TestSupport.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
		TestSupport.settle(100);
		// Saving writes exactly one non-empty JPEG into 10Years/Pictures on external storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "10Years/Pictures").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
		assertTrue(TestSupport.texts(ShadowToast.getLatestToast().getView()).contains(big.get().getString(R.string.save_success)));
	}

	@Test
	public void recordsAVideoSendsAndPlaysIt() throws Exception {
		// the device has a back camera that records low quality MPEG-4
		Camera.CameraInfo back = new Camera.CameraInfo();
		// Robolectric reports no cameras by default, so one back camera and a low-quality profile
		// are registered for the recorder to use.
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000,
				15, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
		ActivityController<HXChatActivity> chat = chatWithAnn();
		chat.get().findViewById(R.id.btn_video).performClick();
		ActivityController<HXImageGridActivity> grid = open(chat, HXImageGridActivity.class);
		GridView cells = (GridView) grid.get().findViewById(R.id.gridView);
		TestSupport.settle(100);

		// the record cell asks for the camera and the microphone; the user allows them
		cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
		// Tapping the first grid cell, which is the record cell, asks for permissions including
		// the camera.
		String[] asked = shadowOf(grid.get()).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// A fresh int array holds zeros, and 0 is PERMISSION_GRANTED, so every permission is
		// reported as granted.
		int[] granted = new int[asked.length];
		grid.get().onRequestPermissionsResult(shadowOf(grid.get()).getLastRequestedPermission().requestCode, asked, granted);
		Intent record = nextForResult(grid.get());
		ActivityController<HXRecorderVideoActivity> recorder = Robolectric.buildActivity(HXRecorderVideoActivity.class,
				record).setup();
		recorder.get().findViewById(R.id.recorder_start).performClick();
		assertEquals(View.VISIBLE, recorder.get().findViewById(R.id.recorder_stop).getVisibility());
		// Three seconds pass on the clock, so the recorder reports a duration of at least 3000 ms.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		recorder.get().findViewById(R.id.recorder_stop).performClick();
		assertTrue(recorder.get().isFinishing());
		Intent recorded = shadowOf(recorder.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder.get()).getResultCode());
		assertTrue(recorded.getIntExtra("dur", 0) >= 3000);

		// the grid hands the recording to the chat, which sends it
		shadowOf(grid.get()).receiveResult(record, Activity.RESULT_OK, recorded);
		// The recorder's result goes to the grid, which finishes, and the grid's result then goes
		// to the chat.
		assertTrue(grid.get().isFinishing());
		shadowOf(chat.get()).receiveResult(grid.get().getIntent(), Activity.RESULT_OK, shadowOf(grid.get()).getResultIntent());
		back(grid, chat);
		EMMessage sent = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		assertEquals(EMMessage.Type.VIDEO, sent.getType());
		VideoMessageBody body = (VideoMessageBody) sent.getBody();
		assertEquals(recorded.getStringExtra("path"), body.getLocalUrl());
		// The video body keeps the length in whole seconds, 3 for the 3000 ms recording.
		assertEquals(3, body.getLength());

		// tap it: it plays
		ListView list = messages(chat.get());
		list.performItemClick(rowView(list, 0), 0, 0);
		ActivityController<HXShowVideoActivity> player = open(chat, HXShowVideoActivity.class);
		VideoView videoView = (VideoView) player.get().findViewById(R.id.mVideoView);
		// The player is given the same local file the message points at.
		assertEquals(body.getLocalUrl(), shadowOf(videoView).getVideoPath());
		assertTrue(videoView.isPlaying());
	}

	/** Runs the screen that the chat started for a result, clicks a button there, and hands its result back. */
	private static void answer(ActivityController<HXChatActivity> chat, Class<? extends Activity> cls, int button) {
		Intent request = nextForResult(chat.get());
		assertEquals(cls.getName(), request.getComponent().getClassName());
		// The menu screen reads the request intent, so it is built from that intent.
		Activity screen = Robolectric.buildActivity(cls, request).setup().get();
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(chat.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void messageMenuCopiesAndDeletesAndAFailedMessageIsSentAgain() {
		receive(ann, "copy me", System.currentTimeMillis());
		ActivityController<HXChatActivity> chat = chatWithAnn();
		ListView list = messages(chat.get());

		// The listener is called directly, so the menu starts without simulating a long press.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, 0), 0, 0);
		answer(chat, ChatContextMenu.class, R.id.btnCopy);
		ClipboardManager clipboard = (ClipboardManager) chat.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, 0), 0, 0);
		answer(chat, ChatContextMenu.class, R.id.btnDelete);
		// Deleting removes the message from the list and from the SDK conversation.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation(ann.getString("hxId")).getMsgCount());

		// offline, a message fails; tapping it asks (ChatAlertDialog) and sends it again once back online
		EMChatManager.getInstance().disconnect(EMError.UNABLE_CONNECT_TO_SERVER);
		((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("lost");
		// The SDK was disconnected just above, so this send fails.
		chat.get().findViewById(R.id.btn_send).performClick();
		TestSupport.settle(50);
		EMMessage lost = EMChatManager.getInstance().getConversation(ann.getString("hxId")).getLastMessage();
		assertEquals(EMMessage.Status.FAIL, lost.status);
		assertEquals(View.VISIBLE, rowView(list, 0).findViewById(R.id.msg_status).getVisibility());
		// Logging back in through ChatManager restores the connection before the resend.
		ChatManager.getInstance().onLogin(meInfo.getString("hxId"), meInfo.getString("hxPassword"), null);
		list.performItemClick(rowView(list, 0), 0, 0);
		// Tapping the failed row asks first; OK sends it again, and the status icon then hides.
		answer(chat, ChatAlertDialog.class, R.id.btnOk);
		assertEquals(EMMessage.Status.SUCCESS, lost.status);
		assertEquals(View.GONE, rowView(list, 0).findViewById(R.id.msg_status).getVisibility());
	}

	@Test
	public void groupChatFromTheGroupHomeAndFromTheConversationList() {
		// Ann makes a group on her dream, Me joins it with a dream of Me's own, and the group
		// details supply its chat group id.
		int annDream = add(annAccount, "dream/add", "title", "Sail around", "deadline", "2000000000");
		int groupId = add(annAccount, "group/add", "title", "Sailors", "dreamId", String.valueOf(annDream));
		int myDream = add(me, "dream/add", "title", "Learn to sail", "deadline", "2000000000");
		TestSupport.call("group/join", "token", me.getToken(), "groupId", String.valueOf(groupId), "dreamId",
				String.valueOf(myDream));
		DreamGroup group = TestSupport.call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId))
				.getObject("data", DreamGroup.class);

		DreamGroupHomeActivity.startActivity(main, group);
		final ActivityController<DreamGroupHomeActivity> home = open(mainController, DreamGroupHomeActivity.class);
		// Waits until the home screen shows its chat bar.
		TestSupport.idleUntil(() -> home.get().findViewById(R.id.chatBar).getVisibility() == View.VISIBLE);
		home.get().findViewById(R.id.chatBar).performClick();
		ActivityController<HXChatActivity> chat = open(home, HXChatActivity.class);
		assertChatWith(chat, "Sailors");
		((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("hi all");
		chat.get().findViewById(R.id.btn_send).performClick();
		EMMessage sent = EMChatManager.getInstance().getConversation(group.getHxGroupId()).getLastMessage();
		assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());

		// ann answers in the group: shown with her name
		EMMessage answer = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		// Built here rather than through receive, because a group message needs its chat type and
		// group id set.
		answer.addBody(new TextMessageBody("welcome"));
		answer.setChatType(EMMessage.ChatType.GroupChat);
		answer.setFrom(ann.getString("hxId"));
		answer.setTo(group.getHxGroupId());
		EMChatManager.getInstance().receiveMessage(answer);
		TestSupport.idleChat();
		ListView list = messages(chat.get());
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 shows Ann's name beside her text, as group rows name their sender.
		assertTrue(TestSupport.texts(rowView(list, 1)).containsAll(Arrays.asList("Ann", "welcome")));
		close(chat, home);
		close(home, mainController);

		// the Message tab lists the group by its title; a tap loads its members and opens the group chat
		final ListView conversations = conversationList();
		// The conversation is listed under the group title, not a person.
		TestSupport.idleUntil(() -> rows(conversations) == 1 && row(conversations, 0).contains("Sailors"));
		conversations.performItemClick(rowView(conversations, 0), conversations.getHeaderViewsCount(), 0);
		// A tap loads the members before opening the chat, so the test waits until a chat screen
		// start is queued.
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity().getComponent().getClassName()
				.equals(HXChatActivity.class.getName()));
		chat = open(mainController, HXChatActivity.class);
		assertChatWith(chat, "Sailors");
		assertTrue(TestSupport.texts(rowView(messages(chat.get()), 1)).contains("Ann"));
	}

	@Test
	public void conversationListNewestFirstWithUnreadCountsAndDelete() {
		// Ann writes 120 s ago and Bob 90 and 60 s ago, so Bob's row comes first with 2 unread and
		// Ann's second with 1.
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
		// Once Ann's new message arrives, her row moves to the top.
		TestSupport.idleUntil(() -> row(list, 0).contains("ann again"));

		// long press bob's conversation, delete it
		int position = 1 + list.getHeaderViewsCount();
		// Bob is now row 1; adding the header count gives the list position the listener expects.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		TestSupport.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteConversation).performClick();
		TestSupport.settle(100);
		assertEquals(1, rows(list));
		// The conversation is also removed from the SDK.
		assertNull(EMChatManager.getInstance().getAllConversations().get(bob.getString("hxId")));
	}
}
