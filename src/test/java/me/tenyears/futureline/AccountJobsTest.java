/*
 * Runs account flows through the real screens under Robolectric. It covers registering, logging in
 * by mobile or e-mail, WeChat login and automatic login at the next start, and browsing without a
 * login. It also covers retrieving and resetting a password, logging out, and a forced logout on a
 * chat conflict. Direct backend calls through TestSupport.call prepare accounts and check
 * outcomes, and StandInServer.lastCode gives the verification codes the backend sent. Each test
 * starts from TestSupport.setUp plus the chat init the splash performs. TestSupport.next follows
 * each screen from the one that started it, and idleUntil or looper idling waits out asynchronous
 * work.
 */
package me.tenyears.futureline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;

import com.easemob.EMError;
import com.easemob.chat.EMChatManager;

import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.dialogs.GlobalMessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.SettingItemLayout;
import standin.server.StandInServer;

/** Register, log in, WeChat, browse, passwords, log out, through the screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The Robolectric application, used for strings, RuntimeInfo preferences and the shared list
	 * of started screens.
	 */
	private Application app;

	@Before
	public void setUp() {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		((TenYearsApplication) app).initChat(); // as the splash does before any screen
	}

	/** Registers an account with the backend alone; gives its mobile number. */
	private static String register(String password) {
		String mobile = TestSupport.newMobile();
		TestSupport.call("code/registration", "username", mobile);
		// Registration needs the code the backend recorded for this number after
		// code/registration.
		TestSupport.call("account/register", "mobile", mobile, "password", password, "code", StandInServer.lastCode(mobile));
		return mobile;
	}

	/** The code of the backend's answer to a login with the password. */
	private static int loginCode(String username, String password) {
		// The password goes out as its MD5 hash; the tests expect 0 when it is accepted and 2002
		// for a wrong password.
		return TestSupport.call("account/login", "username", username, "password", TestSupport.md5(password)).getIntValue("code");
	}

	private static LoginActivity loginScreen() {
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toast has its own layout, with the message in R.id.textView.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
	}

	private String string(int id) {
		return app.getString(id);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Clicks the button that sends a code to the address, and gives the code the backend sent. */
	private static String sendCode(Activity activity, int button, final String address) {
		// The previous code is remembered so the wait ends only when a new one is recorded, not on
		// a code left over from registration.
		final String before = StandInServer.lastCode(address);
		click(activity, button);
		TestSupport.idleUntil(() -> StandInServer.lastCode(address) != null && !StandInServer.lastCode(address).equals(before));
		return StandInServer.lastCode(address);
	}

	/** Forgets the screens started so far (Robolectric keeps one list for the whole application). */
	private void drainStarted() {
		// The loop body is empty: each call removes one started intent until none remain.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void registerWithMobileCodeAndPasswordOpensMainThenTheProfile() {
		LoginActivity login = loginScreen();
		click(login, R.id.btnRegister);
		RegisterActivity register = TestSupport.next(login, RegisterActivity.class);
		String mobile = TestSupport.newMobile();
		type(register, R.id.txtMobileNum, mobile);
		type(register, R.id.txtAuthCode, sendCode(register, R.id.btnSendAuth, mobile));
		type(register, R.id.txtPassword, "secret1");
		ArrayList<View> buttons = new ArrayList<View>();
		// The register button is located by its label text.
		register.getWindow().getDecorView().findViewsWithText(buttons, string(R.string.btn_register), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();

		MainActivity main = TestSupport.next(register, MainActivity.class);
		// A successful registration stores a token and keeps the hashed password in the login
		// history.
		assertNotNull(RuntimeInfo.getToken(app));
		assertEquals(TestSupport.md5("secret1"), RuntimeInfo.getHistoryLoginAccount(app).getPassword());
		// Main then goes on to open the profile screen for the new user.
		TestSupport.next(main, PersonalInfoActivity.class);
		assertEquals(0, loginCode(mobile, "secret1"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenLogsInByMobileOrEmail() {
		String mobile = register("secret1");
		LoginActivity login = loginScreen();
		click(login, R.id.btnLogin);
		assertEquals(string(R.string.mobile_or_email_incorrect), toast());
		// This value is rejected with the same message as an empty username.
		type(login, R.id.txtUsername, "1|123456789");
		click(login, R.id.btnLogin);
		assertEquals(string(R.string.mobile_or_email_incorrect), toast());
		type(login, R.id.txtUsername, mobile);
		click(login, R.id.btnLogin);
		// With a valid username and no password, the 6 to 16 length rule is reported.
		assertEquals(MessageFormat.format(string(R.string.password_length_incorrect), 6, 16), toast());

		type(login, R.id.txtPassword, "secret2");
		click(login, R.id.btnLogin);
		TestSupport.idleUntil(() -> string(R.string.error_wrong_password).equals(toast()));
		// After the refusal, no screen starts and no login is stored.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(RuntimeInfo.getLoginAccount(app));

		// The same account by its e-mail, bound through the backend.
		String token = TestSupport.call("account/login", "username", mobile, "password", TestSupport.md5("secret1"))
				.getJSONObject("data").getString("token");
		// The e-mail address is derived from the mobile number, so it stays unique per account.
		String email = mobile + "@mail.example";
		// code/bind and then account/bind with the mailed code attach this e-mail to the same
		// account.
		TestSupport.call("code/bind", "username", email, "token", token);
		TestSupport.call("account/bind", "token", token, "code", StandInServer.lastCode(email));
		type(login, R.id.txtUsername, email);
		type(login, R.id.txtPassword, "secret1");
		click(login, R.id.btnLogin);
		TestSupport.next(login, MainActivity.class);
		LoginAccount account = RuntimeInfo.getLoginAccount(app);
		assertEquals(email, account.getUsername());
		assertNotNull(account.getToken());
		// The history now remembers the e-mail as the username.
		assertEquals(email, RuntimeInfo.getHistoryLoginAccount(app).getUsername());
	}

	@Test
	public void weChatLoginOpensMainAndLogsInAgainAtTheNextStart() {
		LoginActivity login = loginScreen();
		click(login, R.id.btnWechat);
		// No fields are filled in; the WeChat button alone leads to the main screen.
		TestSupport.next(login, MainActivity.class);
		LoginAccount history = RuntimeInfo.getHistoryLoginAccount(app);
		assertEquals("wechat", history.getLoginType());
		assertNotNull(history.getOpenId());
		int uid = RuntimeInfo.getLoginAccount(app).getUid();
		TestSupport.idleUntil(() -> RuntimeInfo.getCurrentUser(app) != null);
		// Discards the screens main opened, so the check after the splash sees only what the
		// splash starts.
		drainStarted();

		// Turns off the welcome screen so the splash goes straight on to logging in.
		RuntimeInfo.updatePreferenceValue(app, "pref_welcome_show", "welcome_show_tag", "false", false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the clock by 1.1 seconds so the splash's delayed work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		TestSupport.next(splash, MainActivity.class);
		assertEquals(uid, RuntimeInfo.getLoginAccount(app).getUid());
	}

	@Test
	public void dragDownOnLoginBrowsesWithoutLoginUntilATabNeedsIt() {
		LoginActivity login = loginScreen();
		View onTouchView = login.findViewById(R.id.onTouchView);
		long now = SystemClock.uptimeMillis();
		// A 200 pixel downward drag, from y 50 to 250, on the touch layer; 300 ms of idling
		// follows before the screen change is checked.
		onTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		onTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		onTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 250, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		MainActivity main = TestSupport.next(login, MainActivity.class);
		// Main opens without any stored login.
		assertNull(RuntimeInfo.getLoginAccount(app));

		click(main, R.id.btnFeed);
		// The feed tab needs a login, so it shows a toast and opens the login screen.
		assertEquals(string(R.string.login_first), toast());
		TestSupport.next(main, LoginActivity.class);
	}

	@Test
	public void retrieveForgottenPasswordWithCode() {
		String mobile = register("secret1");
		LoginActivity login = loginScreen();
		click(login, R.id.btnRetrievePassword);
		final RetrievePasswordActivity retrieve = TestSupport.next(login, RetrievePasswordActivity.class);
		final ViewFlipper flipper = (ViewFlipper) retrieve.findViewById(R.id.viewFlipper);
		click(retrieve, R.id.btnByMobile);
		type(retrieve, R.id.txtMobileOrEmail, mobile);
		String code = sendCode(retrieve, R.id.btnSendAuth, mobile);
		// A wrong code is refused with the action's message, and the page stays.
		type(retrieve, R.id.txtAuth, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		// The code typed above differs from the real one only in its first digit: a leading '1'
		// becomes '2', and anything else becomes '1'.
		click(retrieve, R.id.btnNext);
		TestSupport.idleUntil(() -> string(R.string.error_verification_code).equals(toast()));
		// Child 1 is the code page, and it must still be showing.
		assertEquals(1, flipper.getDisplayedChild());
		type(retrieve, R.id.txtAuth, code);
		click(retrieve, R.id.btnNext);
		// Child 2 is the new-password page.
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 2);
		((SettingItemLayout) retrieve.findViewById(R.id.itemPassword)).getEditor().setText("secret9");
		((SettingItemLayout) retrieve.findViewById(R.id.itemPasswordConfirm)).getEditor().setText("secret9");
		click(retrieve, R.id.btnNext);
		TestSupport.idleUntil(() -> retrieve.isFinishing());
		assertEquals(string(R.string.reset_password_success), toast());
		assertEquals(0, loginCode(mobile, "secret9"));
		// The old password is now refused with 2002.
		assertEquals(2002, loginCode(mobile, "secret1"));
	}

	@Test
	public void resetPasswordFromSettingsLogsOut() {
		// The new user also becomes the app's login, which the settings screens need.
		String mobile = TestSupport.newUser("secret1").getUsername();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.btnAccount);
		AccountPasswordActivity account = TestSupport.next(setting, AccountPasswordActivity.class);
		click(account, R.id.btnResetPassword);
		ResetPasswordActivity reset = TestSupport.next(account, ResetPasswordActivity.class);
		((SettingItemLayout) reset.findViewById(R.id.itemOldPassword)).getEditor().setText("secret1");
		((SettingItemLayout) reset.findViewById(R.id.itemNewPassword)).getEditor().setText("secret8");
		((SettingItemLayout) reset.findViewById(R.id.itemPasswordConfirm)).getEditor().setText("secret8");
		click(reset, R.id.btnNext);
		// Changing the password sends the user to the login screen with a toast and clears the
		// stored login.
		TestSupport.next(reset, LoginActivity.class);
		assertEquals(string(R.string.login_after_reset_password), toast());
		assertNull(RuntimeInfo.getLoginAccount(app));
		assertEquals(0, loginCode(mobile, "secret8"));
		assertEquals(2002, loginCode(mobile, "secret1"));
	}

	@Test
	public void logoutFromSettingsKeepsOnlyTheUsername() {
		String mobile = TestSupport.newUser("secret1").getUsername();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.btnLogout);
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the logout dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		TestSupport.next(setting, LoginActivity.class);
		assertNull(RuntimeInfo.getLoginAccount(app));
		assertEquals(mobile, RuntimeInfo.getHistoryLoginAccount(app).getUsername());
		// The history keeps the username but drops the password.
		assertNull(RuntimeInfo.getHistoryLoginAccount(app).getPassword());
	}

	@Test
	public void signedInElsewhereForcesLogoutToLogin() {
		TestSupport.newUser("secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil(() -> RuntimeInfo.getCurrentUser(app) != null);
		drainStarted(); // the profile to fill, opened once the user loaded
		// Waits for the key first, so the asserts below can see the logout clear it.
		TestSupport.idleUntil(() -> RuntimeInfo.getAccountKey(app) != null); // the bound accounts main asked for
		// A disconnect with CONNECTION_CONFLICT means the account signed in on another device.
		EMChatManager.getInstance().disconnect(EMError.CONNECTION_CONFLICT);
		TestSupport.idleChat();
		assertNull(RuntimeInfo.getLoginAccount(app));
		assertNull(RuntimeInfo.getCurrentUser(app));
		assertNull(RuntimeInfo.getAccountKey(app));
		// The conflict opens GlobalMessageDialog as a screen; its OK button leads to login and
		// finishes main.
		GlobalMessageDialog dialog = TestSupport.next(main, GlobalMessageDialog.class);
		assertEquals(string(R.string.force_logout_for_conflict), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
		click(dialog, R.id.btnOk);
		TestSupport.next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
	}
}
