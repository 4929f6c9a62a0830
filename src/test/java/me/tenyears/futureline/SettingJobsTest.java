/*
 * Drives the settings, account binding, notification, about, feedback and text-input screens under
 * Robolectric. It checks server state through call and the static hooks of the chat, share and
 * StandInServer classes. setUp points upyun.dir at a temporary folder, registers a user and waits
 * until RuntimeInfo has cached it, so every test starts logged in. until wraps idleUntil with a 20
 * ms looper step so posted work advances between checks. Child screens come from TestSupport.next
 * or the started-intent queue, and back gives a finished child's result to its parent.
 */
package me.tenyears.futureline;

import static me.tenyears.futureline.TestSupport.call;
import static me.tenyears.futureline.TestSupport.idleUntil;
import static me.tenyears.futureline.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.chat.applib.model.HXSDKModel;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.utils.RuntimeInfo;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LoginAccount me;

	@Before
	public void setUp() {
		TestSupport.setUp();
		System.setProperty("upyun.dir", folder.getRoot().getPath());
		me = TestSupport.newUser("secret");
		// Screens here read the cached current user, so setUp waits until RuntimeInfo returns it.
		RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication(), null, true); // as the app does once logged in
		until(new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeInfo.getCurrentUser(RuntimeEnvironment.getApplication()) != null;
			}
		});
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Each poll first advances the main looper 20 ms, so async callbacks posted to it get to run.
	 */
	private static void until(final Callable<Boolean> condition) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				idle(20);
				return condition.call();
			}
		});
	}

	private static <T extends Activity> T open(Class<T> cls) {
		T activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
		// The 100 ms idle lets work the screen posts while starting run before assertions.
		idle(100);
		return activity;
	}

	private static boolean shows(Activity screen, String text) {
		// Collects every text under the window's decor view and needs an exact match with one of
		// them.
		return texts(screen.getWindow().getDecorView()).contains(text);
	}

	/** The text of the latest toast (the app's toasts show their text in a view of their own). */
	private static String toast() {
		List<String> texts = texts(ShadowToast.getLatestToast().getView());
		return texts.get(texts.size() - 1);
	}

	private static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String started(Activity from) {
		// Pops the next started intent, so each call uses one start and calls must follow the
		// order of clicks.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private JSONObject account() {
		// The token comes from RuntimeInfo rather than me, so this follows whichever account is
		// logged in, such as the wechat-only one.
		return call("user/account", "token", RuntimeInfo.getToken(RuntimeEnvironment.getApplication())).getJSONObject("data");
	}

	/** Binds a mobile or mail on the bind screen, with a code the server sent it. */
	private static void bind(BindAccountActivity screen, final String address, String password) {
		((EditText) screen.findViewById(R.id.txtMobileOrEmail)).setText(address);
		// bind runs twice for one mobile in the wechat-only test, so the second run must not pick
		// up the first run's code.
		System.clearProperty(StandInServer.CODE_PROPERTY_PREFIX + address); // wait for this send's code
		screen.findViewById(R.id.btnSendAuth).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.lastCode(address) != null;
			}
		});
		((EditText) screen.findViewById(R.id.txtAuth)).setText(StandInServer.lastCode(address));
		// A null password leaves the field alone; the mail binding hides that field.
		if (password != null) {
			((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
		}
		screen.findViewById(R.id.btnNext).performClick();
	}

	@Test
	public void settingRowsOpenTheirScreensAndShareTheApp() {
		SettingActivity settings = open(SettingActivity.class);
		// rows[i] must start screens[i]; started() pops the intents in click order.
		int[] rows = { R.id.btnAccount, R.id.btnNotification, R.id.btnFeedback, R.id.btnDreamManual, R.id.btnAboutUs };
		Class<?>[] screens = { AccountPasswordActivity.class, NotificationSettingActivity.class, FeedbackActivity.class,
				DreamerManualActivity.class, AboutUsActivity.class };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), started(settings));
		}
		// Rating the app opens a market details address for the app's package.
		settings.findViewById(R.id.btnEvaluate).performClick();
		assertEquals("market://details?id=me.tenyears.futureline",
				shadowOf(settings).getNextStartedActivity().getData().toString());

		settings.findViewById(R.id.btnShare).performClick();
		idle(100);
		// The share dialog's targets are found by tag; the one tagged wechat_circle is tapped.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("wechat_circle").performClick();
		// The share is posted asynchronously, so the test waits until the last posted share is for
		// the circle platform.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return UMSocialService.getLastPostedShare() != null
						&& UMSocialService.getLastPostedShare().platform == SHARE_MEDIA.WEIXIN_CIRCLE;
			}
		});
		assertEquals(settings.getString(R.string.tenyears_website), UMSocialService.getLastPostedShare().targetUrl);

		settings.findViewById(R.id.btnLogout).performClick();
		idle(100);
		// Confirming logout must start the login screen and clear the stored token.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertEquals(LoginActivity.class.getName(), started(settings));
		assertNull(RuntimeInfo.getToken(settings));
	}

	@Test
	public void accountShowsBindingsAndBindsMailAndWechat() {
		AccountPasswordActivity screen = open(AccountPasswordActivity.class);
		// The account screen fills in after a load, so it waits for the username.
		until(() -> shows(screen, me.getUsername()));
		assertTrue(shows(screen, screen.getString(R.string.bind_mail)));

		screen.findViewById(R.id.btnMail).performClick();
		BindAccountActivity bind = TestSupport.next(screen, BindAccountActivity.class);
		assertEquals(View.GONE, bind.findViewById(R.id.txtPassword).getVisibility());
		// The address is built from the uid so each registered user gets its own mail.
		String mail = "m" + me.getUid() + "@example.com";
		bind(bind, mail, null);
		// The bind screen finishes only after the server accepts the code; its result then makes
		// the account screen show the mail.
		until(bind::isFinishing);
		back(bind, screen);
		until(() -> shows(screen, mail));
		assertEquals(mail, account().getString("email"));

		SwitchButton wechat = (SwitchButton) screen.findViewById(R.id.wechatSwitch);
		// Turning the switch on starts binding. The test waits until the switch is disabled, then
		// expects it still on and the server's wechat openid set.
		wechat.setChecked(true);
		until(() -> !wechat.isEnabled());
		assertTrue(wechat.isChecked());
		assertFalse(account().getJSONObject("openid").getString("wechat").isEmpty());
	}

	@Test
	public void wechatOnlyAccountSetsPasswordWhenBindingMobile() {
		// nanoTime makes the openId new each run, so the login creates a fresh account without a
		// password.
		LoginAccount wechat = call("account/openid/login", "openId", "wx" + System.nanoTime(), "type", "wechat")
				.getObject("data", LoginAccount.class);
		// Makes this new account the logged-in one.
		TestSupport.loggedIn(null, wechat, null);
		AccountPasswordActivity screen = open(AccountPasswordActivity.class);
		until(() -> shows(screen, screen.getString(R.string.bind_mobile)));
		screen.findViewById(R.id.btnPhoneNumber).performClick();
		BindAccountActivity bind = TestSupport.next(screen, BindAccountActivity.class);
		String mobile = TestSupport.newMobile();
		bind(bind, mobile, "123"); // too short: nothing is sent
		// The short password must be refused, so after idling the bind screen is still open.
		idle(300);
		assertFalse(bind.isFinishing());
		bind(bind, mobile, "longenough");
		until(bind::isFinishing);
		assertEquals(mobile, account().getString("mobile"));
		// Logging in with the mobile and the MD5 of the new password must return code 0.
		assertEquals(0, call("account/login", "username", mobile, "password", TestSupport.md5("longenough"))
				.getIntValue("code"));
	}

	@Test
	public void notificationSwitchesGoToChatOptionsAndModel() {
		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat();
		// The chat is initialised above so the switches have chat options and a model to write to.
		NotificationSettingActivity screen = open(NotificationSettingActivity.class);
		HXSDKModel model = HXSDKHelper.getInstance().getModel();
		// Sound is turned off and handset on. Each assertion below joins the chat options and the
		// model with || or &&, so both sides must agree.
		switchOf(screen, R.id.itemSound).setChecked(false);
		switchOf(screen, R.id.itemHandset).setChecked(true);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		assertFalse(options.getNoticedBySound() || model.getSettingMsgSound());
		assertFalse(options.getUseSpeaker() || model.getSettingMsgSpeaker());
		assertTrue(options.getNoticedByVibrate() && model.getSettingMsgVibrate());

		// Turning notifications off must disable them in both places and hide the sound and
		// vibration rows.
		switchOf(screen, R.id.itemNotification).setChecked(false);
		assertFalse(options.getNotificationEnable() || model.getSettingMsgNotification());
		assertEquals(View.GONE, screen.findViewById(R.id.itemSound).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.itemVibration).getVisibility());

		// A fresh screen must read back the saved choices.
		NotificationSettingActivity again = open(NotificationSettingActivity.class);
		assertFalse(switchOf(again, R.id.itemNotification).isChecked());
		assertTrue(switchOf(again, R.id.itemHandset).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.itemSound).getVisibility());
	}

	private static SwitchButton switchOf(Activity screen, int itemId) {
		return (SwitchButton) screen.findViewById(itemId).findViewById(R.id.switchButton);
	}

	@Test
	public void aboutShowsVersionChecksUpdateAndOpensPages() {
		AboutUsActivity about = open(AboutUsActivity.class);
		// The version row shows "V " followed by the app version.
		assertEquals("V " + CommonUtil.getAppVersion(about), ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		about.findViewById(R.id.itemCheckUpdate).performClick();
		// The update check answers asynchronously with a toast.
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(about.getString(R.string.current_is_latest_version), toast());

		about.findViewById(R.id.btnWelcome).performClick();
		Intent welcome = shadowOf(about).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		about.findViewById(R.id.btnProtocol).performClick();
		ProtocolActivity protocol = TestSupport.next(about, ProtocolActivity.class);
		idle(100);
		assertTrue(((TextView) protocol.findViewById(R.id.txtPreface)).getText().length() > 0);
		assertTrue(((TextView) protocol.findViewById(R.id.txtPrivacy)).getText().length() > 0);

		about.findViewById(R.id.btnIntroduction).performClick();
		IntroductionActivity intro = TestSupport.next(about, IntroductionActivity.class);
		assertEquals(intro.getString(R.string.introduction_content),
				((TextView) intro.findViewById(R.id.txtContent)).getText().toString());
	}

	@Test
	public void feedbackWithPhotosIsStoredAndPmChatOpens() throws Exception {
		FeedbackActivity screen = open(FeedbackActivity.class);
		screen.findViewById(R.id.btnNext).performClick(); // no text: refused
		assertEquals(screen.getString(R.string.feedback_must_has_desc), toast());
		assertFalse(screen.isFinishing());

		TestSupport.click(screen, R.string.picture);
		// The album is not run; the test checks the request allows 9 pictures and injects a result
		// with two files.
		Intent album = shadowOf(screen).getNextStartedActivity();
		assertEquals(TenYearsAlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(9, album.getIntExtra("max_picture_count", -1));
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK,
				new Intent().putExtra("picture_path", new String[] { picture(), picture() }));
		((EditText) screen.findViewById(R.id.txtContent)).setText("Please add dark mode");
		((EditText) screen.findViewById(R.id.txtContact)).setText("me@example.com");
		screen.findViewById(R.id.btnNext).performClick();
		// The feedback is sent asynchronously, so the test polls the server's store for its
		// content.
		until(() -> feedback("Please add dark mode") != null);
		Object stored = feedback("Please add dark mode");
		assertEquals("me@example.com", field(stored, "contact"));
		assertEquals(2, field(stored, "images").split(",").length);
		assertTrue(screen.isFinishing());

		((TenYearsApplication) RuntimeEnvironment.getApplication()).initChat(); // as the app starts
		FeedbackActivity again = open(FeedbackActivity.class);
		again.findViewById(R.id.btnMolestPM).performClick();
		// The PM button starts the chat only after async work, so the test waits for a started
		// intent.
		until(() -> shadowOf(again).peekNextStartedActivity() != null);
		Intent chat = shadowOf(again).getNextStartedActivity();
		assertEquals(HXChatActivity.class.getName(), chat.getComponent().getClassName());
		// with the product manager (the online config's pm_id), whose greeting opens the chat
		ChatUser pm = (ChatUser) chat.getSerializableExtra("friend");
		assertEquals("Product manager", pm.getNickname());
		// The first message of the conversation with the PM must be the greeting.
		EMMessage first = EMChatManager.getInstance().getConversation(pm.getHxUsername()).getAllMessages().get(0);
		assertTrue(((TextMessageBody) first.getBody()).getMessage().startsWith("Hi, I'm the product manager."));
	}

	private String picture() throws Exception {
		// Writes a 40×30 PNG into the temporary folder and returns its path for the injected album
		// result.
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/** The feedback the stand-in backend stored with this content, or null. */
	private static Object feedback(String content) throws Exception {
		// Reads StandInServer's private static STORE and then its feedbacks list through
		// reflection.
		Field storeField = StandInServer.class.getDeclaredField("STORE");
		storeField.setAccessible(true);
		Object store = storeField.get(null);
		Field feedbacks = store.getClass().getDeclaredField("feedbacks");
		feedbacks.setAccessible(true);
		// Iterates a copy of the list, so entries added meanwhile do not disturb the loop.
		for (Object feedback : new java.util.ArrayList<Object>((List<?>) feedbacks.get(store))) {
			if (content.equals(field(feedback, "content"))) {
				return feedback;
			}
		}
		return null;
	}

	private static String field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The field is cast to String, so only String fields can be read this way.
		return (String) field.get(object);
	}

	@Test
	public void manualShowsAndInputScreenKeepsItsRules() {
		SettingActivity settings = open(SettingActivity.class);
		settings.findViewById(R.id.btnDreamManual).performClick();
		DreamerManualActivity manual = TestSupport.next(settings, DreamerManualActivity.class);
		assertEquals(manual.getString(R.string.dreamer_manual_content),
				((TextView) manual.findViewById(R.id.txtContent)).getText().toString());

		// The input screen is set up with a title, an OK label, a 24-byte limit and a single line.
		SettingInputActivity.InputParams params = new SettingInputActivity.InputParams();
		params.setTitleId(R.string.name);
		params.setOkButtonTextId(R.string.ok);
		params.setMaxInputBytes(24);
		params.setSingleLine(true);
		SettingInputActivity.startActivity(manual, params);
		SettingInputActivity input = TestSupport.next(manual, SettingInputActivity.class);
		EditText text = (EditText) input.findViewById(R.id.txtInput);
		// An empty input is refused with a toast, and the screen stays open.
		input.findViewById(R.id.btnNext).performClick();
		assertEquals(input.getString(R.string.empty_input_unallowed), toast());
		assertFalse(input.isFinishing());
		// The 26 letters with spaces exceed 24 bytes, so the field must have cut the input to at
		// most 24 characters after trimming.
		text.setText("  abcdefghijklmnopqrstuvwxyz  ");
		assertTrue(text.getText().toString().trim().length() <= 24);
		input.findViewById(R.id.btnNext).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		// The returned input extra is the trimmed text.
		assertEquals(text.getText().toString().trim(), shadowOf(input).getResultIntent().getStringExtra("input"));

		SettingInputActivity.startActivity(manual, params);
		SettingInputActivity cancelled = TestSupport.next(manual, SettingInputActivity.class);
		((EditText) cancelled.findViewById(R.id.txtInput)).setText("kept?");
		// Back returns RESULT_CANCELED even after text was typed.
		cancelled.findViewById(R.id.btnBack).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
