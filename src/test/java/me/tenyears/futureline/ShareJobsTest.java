/*
 * Drives the app's screens in a simulated Android runtime to check what each share path posts and
 * how the chat-related services and the conflict dialog behave. Before every test, setUp prepares
 * the backend and the leftover statics through TestSupport, resets chat through ChatJobsTest and
 * initialises chat on the application, and tearDown resets chat again. The sharing test creates
 * content as another account and then opens each screen from a plain host activity. On each screen
 * it clicks the share control, picks a target by tag in the latest dialog and compares the last
 * recorded post. The other tests read the manifest, the services MainActivity starts and the
 * intents it fires.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.GlobalMessageDialog;
import me.tenyears.futureline.services.MessageService1;
import me.tenyears.futureline.services.MessageService2;
import me.tenyears.futureline.services.StrongService;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.DreamHomeFeedView;
import me.tenyears.futureline.wxapi.WXEntryActivity;

/** Sharing, the WeChat entry, the keep-alive message services and the global message dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * Set anew by setUp before each test; the hxId in meInfo is the chat user that main() and the
	 * service test expect to be logged in.
	 */
	private Application app;
	private LoginAccount me;
	private JSONObject meInfo;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// Chat is reset before initChat so that each test starts with chat logged out.
		ChatJobsTest.resetChat();
		app = RuntimeEnvironment.getApplication();
		me = ChatJobsTest.person("Me");
		meInfo = ChatJobsTest.info(me);
		((TenYearsApplication) app).initChat(); // as SplashActivity does
	}

	@After
	public void tearDown() throws Exception {
		ChatJobsTest.resetChat();
	}

	/** MainActivity, once the user is loaded and chat logged in. */
	private ActivityController<MainActivity> main() {
		// setup() runs the activity through create, start and resume; the wait then ends only when
		// chat's current user is this account's hxId, and it fails after 30 s.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idleUntil(() -> meInfo.getString("hxId").equals(EMChatManager.getInstance().getCurrentUser()));
		return main;
	}

	/** Clicks the share sheet's button for this target (its tag). */
	private static void shareTo(String target) {
		// The settle first lets the sheet opened by the caller's click be shown, because
		// getLatestDialog returns the most recently shown dialog. If no view carries the tag,
		// findViewWithTag returns null and the click throws.
		TestSupport.settle(100);
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.getWindow().getDecorView().findViewWithTag(target).performClick();
		TestSupport.settle(100);
	}

	private static void assertShared(SHARE_MEDIA platform, String title, String text, String url) {
		// Only the most recent post is compared, so each share has to be checked before the next
		// one is made.
		UMSocialService.PostedShare shared = UMSocialService.getLastPostedShare();
		assertEquals(platform, shared.platform);
		assertEquals(title, shared.title);
		assertEquals(text, shared.text);
		assertEquals(url, shared.targetUrl);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The 300 ms settle after building gives the new screen time to send its first requests
		// and have their answers delivered.
		T next = TestSupport.next(from, cls);
		TestSupport.settle(300);
		return next;
	}

	@Test
	public void sharesADreamAFeedAPlanPictureAGroupAPersonalPageAndTheApp() throws Exception {
		// Ann owns all the shared content. The plan's deadline (1900000000) falls before the
		// dream's (2000000000), so the plan fits inside the dream.
		LoginAccount ann = ChatJobsTest.person("Ann");
		int dreamId = ChatJobsTest.add(ann, "dream/add", "title", "Sail around", "text", "Around the world",
				"deadline", "2000000000");
		int moodId = ChatJobsTest.add(ann, "mood/add", "dreamId", String.valueOf(dreamId), "text", "Bought a boat");
		ChatJobsTest.add(ann, "plan/add", "dreamId", String.valueOf(dreamId), "title", "Cross the bay", "deadline",
				"1900000000");
		int groupId = ChatJobsTest.add(ann, "group/add", "title", "Sailors", "text", "We sail", "image",
				"http://static.example/sailors.png", "dreamId",
				String.valueOf(dreamId));
		// The avatar is given a text and colours so the personal page has an image to load and
		// share.
		TestSupport.call("user/avatar/set", "token", ann.getToken(), "text", "A", "color", "FFFFFF", "bgColor", "3366CC");
		// From here on the app runs as Me and views Ann's content.
		TestSupport.loggedIn(me.getUsername(), me, "Me-secret");
		// A bare activity that is used only to start the screens under test.
		Activity host = Robolectric.setupActivity(Activity.class);

		// a dream, to a WeChat friend
		DreamHomeActivity.startActivity(host, TestSupport.call("dream/detail", "token", me.getToken(), "id",
				String.valueOf(dreamId)).getObject("data", Dream.class), true);
		DreamHomeActivity home = next(host, DreamHomeActivity.class);
		home.findViewById(R.id.btnReward).performClick();
		shareTo("wechat_friend");
		// The dream's title and text become the share's title and text, and the link ends in the
		// dream id.
		assertShared(SHARE_MEDIA.WEIXIN, "Sail around", "Around the world", "http://www.example/share/dream/" + dreamId);

		// a feed of it, from its menu, to QQ
		final ListView feeds = ((DreamHomeFeedView) home.findViewById(R.id.viewFeed)).getListViewAt(0);
		// Waits until the feed has at least one row, so the loop below sees the answered list.
		TestSupport.idleUntil(() -> CommonUtil.getListRealAdapter(feeds).getCount() >= 1);
		View moodRow = null, planRow = null;
		// Each row is built fresh with getView and no recycled view; the last matching row wins.
		// The plan is matched within the joined texts, not by an exact entry, and if either row is
		// missing, the click below throws.
		for (int i = 0; i < CommonUtil.getListRealAdapter(feeds).getCount(); i++) {
			View row = CommonUtil.getListRealAdapter(feeds).getView(i, null, feeds);
			List<String> texts = TestSupport.texts(row);
			moodRow = texts.contains("Bought a boat") ? row : moodRow;
			planRow = texts.toString().contains("Cross the bay") ? row : planRow;
		}
		moodRow.findViewById(R.id.btnMore).performClick();
		shareTo("qq_friend");
		// A feed share has no title, and its link carries the feed id with type=1 for a mood.
		assertShared(SHARE_MEDIA.QQ, null, "Bought a boat", "http://www.example/share/feed/" + moodId + "?type=1");

		// a plan, made a picture, to WeChat Moments
		planRow.findViewById(R.id.btnMore).performClick();
		// This target opens a picture screen rather than posting; the post comes from that
		// screen's own button and carries a bitmap instead of a link.
		shareTo("make_picture");
		PlanSharePicActivity picture = next(home, PlanSharePicActivity.class);
		picture.findViewById(R.id.pyqIv).performClick();
		TestSupport.settle(100);
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, UMSocialService.getLastPostedShare().platform);
		assertNotNull(UMSocialService.getLastPostedShare().imageBitmap);

		// a group, to QZone
		DreamGroup group = TestSupport.call("group/detail", "token", me.getToken(), "groupId", String.valueOf(groupId))
				.getObject("data", DreamGroup.class);
		DreamGroupHomeActivity.startActivity(host, group);
		DreamGroupHomeActivity groupHome = next(host, DreamGroupHomeActivity.class);
		// The handler is called directly with a null view.
		groupHome.onShareClick(null);
		TestSupport.settle(100);
		shareTo("qzone");
		// The group id is passed as a string: MessageFormat would print an Integer 12345 as
		// "12,345" and the link would not match.
		assertShared(SHARE_MEDIA.QZONE, "Sailors", "We sail", MessageFormat.format(TenYearsConst.SHARE_DREAM_GROUP_URL,
				String.valueOf(groupId)));
		// The group's own image address is shared as the image.
		assertEquals("http://static.example/sailors.png", UMSocialService.getLastPostedShare().imageUrl);

		// a personal page, as a copied link
		PersonalActivity.startActivity(host, ann.getUid());
		final PersonalActivity page = next(host, PersonalActivity.class);
		// the page shares the avatar it shows: wait for it (Picasso completes on the looper's clock)
		TestSupport.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ((ImageView) page.findViewById(R.id.imgUserHeader)).getDrawable() instanceof BitmapDrawable;
		});
		page.findViewById(R.id.btnReward).performClick();
		shareTo("copy_url");
		// The copy_url target posts nothing; the link is read from the first item of the
		// clipboard's primary clip.
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://www.example/share/dreamer/" + ann.getUid(),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// the app, to Weibo: the text is edited first
		SettingActivity.startActivity(host);
		SettingActivity settings = next(host, SettingActivity.class);
		settings.findViewById(R.id.btnShare).performClick();
		// The settle lets the sheet from the button appear before shareTo picks the weibo target.
		TestSupport.settle(100);
		shareTo("weibo");
		SinaWeiboEditActivity weibo = next(settings, SinaWeiboEditActivity.class);
		EditText text = (EditText) weibo.findViewById(R.id.shareContentEt);
		// The edit screen opens filled with the app-sharing string; the test replaces it so the
		// post shows the edited text.
		assertEquals(app.getString(R.string.sina_share_type_about), text.getText().toString());
		text.setText("Try this app");
		weibo.findViewById(R.id.sendTv).performClick();
		TestSupport.settle(100);
		assertEquals(SHARE_MEDIA.SINA, UMSocialService.getLastPostedShare().platform);
		assertEquals("Try this app", UMSocialService.getLastPostedShare().text);
		// Sending also closes the edit screen.
		assertTrue(weibo.isFinishing());
	}

	@Test
	public void weChatEntryIsDeclaredExportedAndCloses() throws Exception {
		// The class name is built from the package name, so the check covers the exact name the
		// entry is declared under. getActivityInfo throws if it is not declared, and the test then
		// fails.
		ComponentName entry = new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
		ActivityInfo info = app.getPackageManager().getActivityInfo(entry, PackageManager.GET_META_DATA);
		assertTrue(info.exported);
		// WeChat comes back to it by name
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry))
				.setup().get();
		// The activity finishes right after setup with a bare intent.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageServicesStartAfterLoginAndLogChatInWhenThePeerIsMissing() throws Exception {
		// MainActivity starts the services only after chat is logged in, so main() must return
		// first.
		main();
		// MainActivity starts the pair once chat is logged in
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals(MessageService2.class.getName(), first.getComponent().getClassName());
		assertEquals(MessageService1.class.getName(), second.getComponent().getClassName());
		// each runs in the process that its peer names
		PackageManager pm = app.getPackageManager();
		// Each constant names the other service's process: MessageService1 runs in
		// MessageService2.ANOTHER_PROCESS_NAME, and the reverse.
		assertEquals(MessageService2.ANOTHER_PROCESS_NAME,
				pm.getServiceInfo(new ComponentName(app, MessageService1.class), 0).processName);
		assertEquals(MessageService1.ANOTHER_PROCESS_NAME,
				pm.getServiceInfo(new ComponentName(app, MessageService2.class), 0).processName);

		// the app's process died: chat is logged out; a service coming up with its peer running does nothing
		EMChatManager.getInstance().logout();
		// Only the process field is set; per the assertion above,
		// MessageService1.ANOTHER_PROCESS_NAME is MessageService2's process, so the peer appears
		// to be running.
		ActivityManager.RunningServiceInfo peer = new ActivityManager.RunningServiceInfo();
		peer.process = MessageService1.ANOTHER_PROCESS_NAME;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(peer));
		Robolectric.buildService(MessageService1.class).create();
		// With the peer seen as running, creating the service leaves chat logged out.
		assertNull(EMChatManager.getInstance().getCurrentUser());

		// with its peer missing, it logs chat in with the kept account, and its binder starts the peer
		shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		MessageService1 service = Robolectric.buildService(MessageService1.class).create().get();
		// Creating the service logs chat in with the kept account's chat id.
		assertEquals(meInfo.getString("hxId"), EMChatManager.getInstance().getCurrentUser());
		IBinder binder = service.onBind(new Intent(app, MessageService1.class));
		// The binder is used through the StrongService interface; startService starts
		// MessageService2 and stopService stops it.
		StrongService.Stub.asInterface(binder).startService();
		assertEquals(MessageService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		StrongService.Stub.asInterface(binder).stopService();
		assertEquals(MessageService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void signedInElsewhereShowsTheGlobalMessageAndGoesToLogin() {
		ActivityController<MainActivity> main = main();
		// A connection conflict is what chat reports when the account signs in on another device.
		EMChatManager.getInstance().disconnect(EMError.CONNECTION_CONFLICT);
		// Waits until the chat listener thread has handed out the conflict, then runs what its
		// listeners posted to the main looper.
		TestSupport.idleChat();
		Intent shown = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(GlobalMessageDialog.class.getName(), shown.getComponent().getClassName());
		// The dialog is built from the intent MainActivity started, so its header and text come
		// from that intent.
		GlobalMessageDialog dialog = Robolectric.buildActivity(GlobalMessageDialog.class, shown).setup().get();
		assertEquals(app.getString(R.string.logout), ((TextView) dialog.findViewById(R.id.header)).getText().toString());
		assertEquals(app.getString(R.string.force_logout_for_conflict),
				((TextView) dialog.findViewById(R.id.content)).getText().toString());
		// By the time the dialog shows, the kept token is cleared.
		assertNull(RuntimeInfo.getToken(app));

		// not cancelable: back does nothing; OK goes to login
		dialog.onBackPressed();
		// Back leaves the dialog open.
		assertFalse(dialog.isFinishing());
		dialog.findViewById(R.id.btnOk).performClick();
		assertTrue(dialog.isFinishing());
		// The 200 ms settle lets the OK click start the login screen before the next started
		// intent is read.
		TestSupport.settle(200);
		Intent login = shadowOf(main.get()).getNextStartedActivity();
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
