/*
 * Provides the login screen, which supports account login with a mobile number or email, a
 * third-party WeChat login through the Umeng controllers, and a pull-down gesture that opens
 * MainActivity without logging in. Account login checks the input, replaces the password with its
 * MD5 digest, and sends an ApiAction; a success stores the returned account through RuntimeInfo
 * and opens MainActivity. Third-party login moves through the ThirdLoginListener callbacks (OAuth
 * start, user-info start, user-info complete) and then calls the openid login API. The GlassView
 * overlay stays busy while a request is running, and every failure path stops it. A layout
 * listener measures the soft keyboard and shifts the content so the register button stays visible.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.Digest;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.BlurImageView;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.umeng.LoginController;
import me.tenyears.futureline.umeng.QQLoginController;
import me.tenyears.futureline.umeng.SinaLoginController;
import me.tenyears.futureline.umeng.WechatLoginController;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;

public class LoginActivity extends TenYearsActivity implements View.OnTouchListener, LoginController.ThirdLoginListener, View.OnKeyListener, View.OnClickListener {
	/** 软键盘高度（单位：像素值），窗口初始可见高度 - 弹出软键盘后的可见高度 */
	private int softInputHeight;
	/** 软键盘高度是否初始化完成 */
	private boolean softInputHeightInited;

	private ImageView imgBg;
	/** 内容界面view */
	private View contentView;
	/** 向下的箭头 */
	private View downArrow;
	/** 顶部view */
	private View topView;
	/** 注册按钮的父view */
	private View registerButtonParent;
	/** 毛玻璃view */
	private GlassView glassView;
	private InputMethodManager imManager;
	/**
	 * Y of the last ACTION_DOWN on the pull area. It is cleared to 0 on release.
	 */
	private float touchDownY;
	/**
	 * Y of the previous touch event, so that each ACTION_MOVE applies only the change since the
	 * last event.
	 */
	private float lastTouchY;
	/** 箭头拉升的最大值（超过此值是无效的） */
	private float maxTranslationY;
	/**
	 * Bound once in initInputView; validateInput reads the fields from these views.
	 */
	private TextView txtUsername;
	private TextView txtPassword;
	/**
	 * Filled by validateInput from the text views. doLogin later overwrites password with its MD5
	 * digest.
	 */
	private String username;
	private String password;
	/** 等待第三方登录返回的回应（因为超时等原因真正取消第三方登录方式） */
	private boolean thirdLoginTimeout;
	/** 没有用了 */
	private boolean useless;
	/**
	 * Opens the login screen and finishes the caller. The transition depends on the caller: a
	 * fade-in for SplashActivity, a right-to-left slide for WelcomeActivity, and a cross-fade for
	 * any other activity.
	 */
	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, LoginActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.finish();
		if (currentActivity instanceof SplashActivity) {
			currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
		} else if (currentActivity instanceof WelcomeActivity) {
            currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		} else {
			currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
		}
	}

	/**
	 * Same as the one-argument version, except that the caller chooses the transition animations.
	 */
	public static void startActivity(Activity currentActivity, int enterAnim, int exitAnim) {
		Intent intent = new Intent(currentActivity, LoginActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.finish();
		currentActivity.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_login);
		((BlurImageView) findViewById(R.id.blurBg)).setImageDrawable(ResourceUtil.getDrawable(this, R.drawable.first_bg));
		glassView = (GlassView)findViewById(R.id.glassView);
		imgBg = (ImageView)findViewById(R.id.imgBg);
		registerButtonParent = findViewById(R.id.registerButtonParent);
		final TextView btnWechat = (TextView)findViewById(R.id.btnWechat);
		topView = findViewById(R.id.topView);
		downArrow = findViewById(R.id.downArrow);
		final View logo = findViewById(R.id.logo);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is given an
        // explicit size of 15×12 dp.
        Drawable wechatDrawable = ResourceUtil.getDrawable(this, R.drawable.login_wx);
        wechatDrawable.setBounds(0, 0, CommonUtil.dp2pxInt(this, 15), CommonUtil.dp2pxInt(this, 12));
		btnWechat.setCompoundDrawables(wechatDrawable, null, null, null);
		btnWechat.setOnClickListener(this);
		CommonUtil.resetTopViewHeight(this, topView);
		initInputView();
		// The logo animation is delayed by 500 ms so that it plays after the screen has appeared.
		logo.postDelayed(new Runnable() {
			@Override
			public void run() {
				logo.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.logo_jump));
			}
		}, 500);
	}

	/**
	 * Wires the input area. Layout changes drive the keyboard measurement, and touches on the
	 * content hide the keyboard. Enter on the password field and the three buttons feed into the
	 * click and key handlers.
	 */
	private void initInputView() {
		imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		contentView = CommonUtil.getContentView(this);
		final View onTouchView = findViewById(R.id.onTouchView);
		onTouchView.setOnTouchListener(this);
		// A layout change fires whenever the keyboard opens or closes, so this listener is how
		// resetInputY learns the keyboard height.
		contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				resetInputY();
			}
		});
		// 触碰屏幕时隐藏软件盘
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideOrShowSoftInput(null);
				// Returns false so that the touch still reaches child views after the keyboard is
				// hidden.
				return false;
			}
		});
		txtUsername = (TextView)findViewById(R.id.txtUsername);
		txtPassword = (TextView)findViewById(R.id.txtPassword);
		resetValuesAndFocus();
		txtPassword.setOnKeyListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnRetrievePassword).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
	}

	/**
	 * Pre-fills the username saved by RuntimeInfo. A non-blank saved name is trimmed and entered,
	 * and focus moves to the password field. A null or blank name leaves the field empty and
	 * focuses it.
	 */
	private void resetValuesAndFocus() {
		LoginAccount loginAccount = RuntimeInfo.getHistoryLoginAccount(this);
		String username = loginAccount.getUsername();
		if (username != null) {
			username = username.trim();
			if (!username.isEmpty()) {
				txtUsername.setText(username);
				txtPassword.requestFocus();
			} else {
				txtUsername.requestFocus();
			}
		} else {
			txtUsername.requestFocus();
		}
	}

	/**
	 * The first call records the visible bottom. The first later call with a smaller bottom turns
	 * that value into the keyboard height. Once measured, the content is moved up so that the
	 * register button's bottom meets the visible bottom.
	 */
	private void resetInputY() {
		Rect rect = new Rect();
		contentView.getWindowVisibleDisplayFrame(rect);
		if (softInputHeight == 0) {
			softInputHeight = rect.bottom;
		} else if (!softInputHeightInited && softInputHeight > rect.bottom) {
			softInputHeight -= rect.bottom;
			softInputHeightInited = true;
		}
		// 软键盘高度确定后，上移内容使注册按钮保持可见
		if (softInputHeightInited) {
			int top = 0;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Before KitKat the visible frame is offset by rect.top, so that offset is added
				// to the button's bottom.
				top = rect.top;
			}
			// Example: a visible bottom of 1100 and a button bottom of 1300 give -200, which moves
			// the content up by 200 px. A positive result is clamped to 0, so the content never
			// moves down.
			int targetTranslationY = rect.bottom - (registerButtonParent.getBottom() + top);
			targetTranslationY = Math.min(0, targetTranslationY);
			contentView.offsetTopAndBottom(targetTranslationY);
			// The content counts as small when it is taller than the visible frame. imgBg and
			// topView are then faded with !small, and they fade back when the keyboard closes.
			boolean small = contentView.getHeight() > rect.bottom;
			AnimatorUtil.fade(imgBg, !small, 500);
			AnimatorUtil.fade(topView, !small, 500);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.useless = false;
	}

	/**
	 * Shows the connecting overlay only if the WeChat client is installed; otherwise it warns with
	 * a toast. The result arrives through the ThirdLoginListener callbacks below.
	 */
	private void wechatLogin() {
		WechatLoginController controller = new WechatLoginController(this, this);
		if (controller.isClientInstalled()) {
	        glassView.start(ResourceUtil.getString(this, R.string.connecting_wechat));
			controller.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_wechat_first);
		}
	}

	private void qqLogin() {
		QQLoginController controller = new QQLoginController(this, this);
		if (controller.isClientInstalled()) {
	        glassView.start(ResourceUtil.getString(this, R.string.connecting_qq));
			controller.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_qq_first);
		}
	}

	private void sinaLogin() {
		SinaLoginController controller = new SinaLoginController(this, this);
		if (controller.isClientInstalled()) {
	        glassView.start(ResourceUtil.getString(this, R.string.connecting_sina));
			controller.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_webo_first);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownY = event.getY();
				lastTouchY = touchDownY;
				break;
			case MotionEvent.ACTION_MOVE:
				if (maxTranslationY <= 0) {
					// The drag limit is 10 arrow heights, computed lazily because the height is 0
					// before layout. For example, a 40 px arrow gives a limit of 400.
					maxTranslationY = downArrow.getHeight() * 10;
				}
				float offset = event.getY() - lastTouchY;
				float translationY = downArrow.getTranslationY();
				// 越滑说明越远，摩擦力越大
				offset = offset * (1 - translationY / maxTranslationY) / 4;
				downArrow.setTranslationY(Math.max(0f, translationY + offset));
				lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				translationY = downArrow.getTranslationY();
				downArrow.setTranslationY(0f);
				TranslateAnimation animation = new TranslateAnimation(0, 0, translationY, 0);
				// The spring-back takes longer the further the arrow was pulled. For example, 100
				// of 400 gives 125 ms.
				animation.setDuration((long) (500 * translationY / maxTranslationY));
				downArrow.startAnimation(animation);
				touchDownY = 0;
				lastTouchY = 0;
				if (translationY > 0 && !useless) {
					CommonUtil.postDelayedInHandler(new Runnable() {
						@Override
						public void run() {
							MainActivity.startActivity(LoginActivity.this, true, null);
						}
					}, 300);
					useless = true;
				}
				break;
		}
		return true;
	}

	@Override
	public void onDoOauthStart(SHARE_MEDIA platform) {
		// Starts a 60-second window. If no callback clears the flag and the overlay is still busy
		// when it ends, the overlay is stopped and a failure toast is shown.
		thirdLoginTimeout = true;
        glassView.setInfo(ResourceUtil.getString(this, R.string.getting_oauth));
		glassView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (thirdLoginTimeout && glassView.isBusying()) {
					glassView.stop();
	        		ToastUtil.showWarningToast(LoginActivity.this, R.string.get_oauth_fail);
				}
			}
		}, 60 * 1000);
	}

	@Override
	public void onDoOauthError(SocializeException e, SHARE_MEDIA platform) {
		thirdLoginTimeout = false;
		glassView.stop();
		ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
	}

	@Override
	public void onDoOauthCancel(SHARE_MEDIA platform) {
		thirdLoginTimeout = false;
		glassView.stop();
        ToastUtil.showWarningToast(this, R.string.oauth_cancel);
	}

	@Override
	public void onGetUserInfoStart() {
		// Reaching the user-info step means OAuth succeeded, so the pending 60-second check must
		// not cancel.
		thirdLoginTimeout = false;
		glassView.setInfo(ResourceUtil.getString(this, R.string.getting_user_info));
	}

	@Override
	public void onGetUserInfoComplete(int status, SocializeUser socializeUser, String token, String openId, String type) {
		// Picks the first linked account whose platform matches the login type: wechat to
		// wxsession, sina to sina, qq to qq. If no account matches, or the user has none, the
		// overlay stops and a failure toast is shown.
		if (socializeUser != null && socializeUser.mAccounts.size() > 0) {
			SnsAccount selectedAccount = null;
			for (SnsAccount account : socializeUser.mAccounts) {
                String platform = account.getPlatform();
				if ("wechat".equalsIgnoreCase(type) && "wxsession".equalsIgnoreCase(platform)) {
					selectedAccount = account;
                    break;
				}
                if ("sina".equalsIgnoreCase(type) && "sina".equalsIgnoreCase(platform)) {
                    selectedAccount = account;
                    break;
                }
				if ("qq".equalsIgnoreCase(type) && "qq".equalsIgnoreCase(platform)) {
					selectedAccount = account;
					break;
				}
			}
			if (selectedAccount != null) {
				String nickname = selectedAccount.getUserName();
				thirdLogin(nickname, token, openId, type);
			} else {
				glassView.stop();
				ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
			}
		} else {
			glassView.stop();
        	ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
		}
	}

	/**
	 * Sends the openid, token, nickname and type, plus app, system and device info, to the openid
	 * login API. Success goes to onThirdLoginSuccess. An empty response is treated as a failure,
	 * and both only stop the overlay.
	 */
	private void thirdLogin(String nickname, String token, final String openId, String type) {
		ActionProperty property = new ActionProperty(this, R.xml.action_openid_login);
		property.fillArgumentValues(openId, token, nickname, type, CommonUtil.getAppVersion(this), CommonUtil.getSystemVersion(), CommonUtil.getDeviceInfo());
		ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(this, property,
			new ApiAction.OnSuccessListener<LoginAccount>() {
				@Override
				public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
					onThirdLoginSuccess(action, response, openId);
				}
			},
			new ApiAction.OnFailListener<LoginAccount>() {
				@Override
				public void onFail(ApiAction<LoginAccount> action) {
					glassView.stop();
				}
				@Override
				public void onEmpty(ApiAction<LoginAccount> action) {
					onFail(action);
				}
			}
		);
		action.addExtendedData("nickname", nickname);
		// The type is kept on the action so that onThirdLoginSuccess can read it back when saving
		// login info.
		action.addExtendedData("type", type);
		action.execute(new TypeReference<ApiResponse<LoginAccount>>() {});
	}

	private void onThirdLoginSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response, String openId) {
		LoginAccount loginAccount = response.getData();
		RuntimeInfo.setLoginAccount(this, loginAccount);
		// Stores the server token in the slot that the account login fills with the password
		// digest, along with openId and type. The username is left null.
		RuntimeInfo.saveLoginInfo(this, null, loginAccount.getToken(), openId, (String)action.getExtendedData("type"));
		MainActivity.startActivity(this, false, null);
	}

	private void onLoginSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
		LoginAccount loginAccount = response.getData();
		// The username and the MD5 digest were attached to the action in doLogin, so the saved
		// account holds the digest, not the plain password.
		String username = (String)action.getExtendedData("username");
		String password = (String)action.getExtendedData("password");
		loginAccount.setUsername(username);
		loginAccount.setPassword(password);
		RuntimeInfo.setLoginAccount(this, loginAccount);
		RuntimeInfo.saveLoginInfo(this, username, loginAccount.getPassword(), null, null);
		MainActivity.startActivity(this, false, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		// Forwards the result of the third-party SSO activity to the Umeng handler registered for
		// this request code; without it, the OAuth callbacks never arrive.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
		   ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns whether the input passed validation. When it passes, the keyboard is hidden, the
	 * overlay starts and the login request is sent asynchronously. The return value therefore does
	 * not mean the login succeeded.
	 */
	private boolean doLogin() {
		boolean valid = validateInput();
		if (valid) {
			hideOrShowSoftInput(null);
			contentView.requestFocus();
	        glassView.start(ResourceUtil.getString(this, R.string.logining));
			// 计算MD5摘要后再提交
			password = Digest.computeMD5(password);
			ActionProperty property = new ActionProperty(this, R.xml.action_login);
			property.fillArgumentValues(username, password, CommonUtil.getAppVersion(this), CommonUtil.getSystemVersion(), CommonUtil.getDeviceInfo());
			ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(
				this,
				property,
				new ApiAction.OnSuccessListener<LoginAccount>() {
					@Override
					public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
						onLoginSuccess(action, response);
					}
				},
				new ApiAction.OnFailListener<LoginAccount>() {
					@Override
					public void onFail(ApiAction<LoginAccount> action) {
						glassView.stop();
					}
					@Override
					public void onEmpty(ApiAction<LoginAccount> action) {
						// An empty response is handled the same way as a failure: the overlay is
						// stopped.
						onFail(action);
					}
				}
			);
			action.addExtendedData("username", username);
			action.addExtendedData("password", password);
			action.execute(new TypeReference<ApiResponse<LoginAccount>>() {});

		}
		return valid;
	}

	/**
	 * 验证登录输入项
	 * @return 输入项是否都合法
	 */
	private boolean validateInput() {
		// Checks the username first and the password length only if the username passes, so each
		// call reports at most one error. On an error it shows a toast, focuses the failing field
		// and forces the keyboard up.
		boolean valid = true;
		String error = null;
		// 要求焦点的view
		TextView focusedView = null;
		username = txtUsername.getText().toString();
		password = txtPassword.getText().toString();
		if (!CommonUtil.validateMobileNum(username) && !CommonUtil.validateEmail(username)) {
			error = ResourceUtil.getString(this, R.string.mobile_or_email_incorrect);
			focusedView = txtUsername;
		} else {
			// The allowed length is 6 to 16 characters inclusive. The two bounds are also placed
			// into the error message through MessageFormat.
			int passwordLen = password.length();
			int minPasswordLen = 6;
			int maxPasswordLen = 16;
			if (passwordLen < minPasswordLen || passwordLen > maxPasswordLen) {
				error = ResourceUtil.getString(this, R.string.password_length_incorrect);
				error = MessageFormat.format(error, minPasswordLen, maxPasswordLen);
				focusedView = txtPassword;
			}
		}
		if (error != null) {
			ToastUtil.showWarningToast(this, error);
			if (focusedView != null) {
				focusedView.requestFocus();
				hideOrShowSoftInput(focusedView);
			}
		}
		return error == null && valid;
	}

	/**
	 * 隐藏或显示软件盘
	 * @param receiveInput 接收输入的view
	 */
	private void hideOrShowSoftInput(View receiveInput) {
		// A null view hides the keyboard for the whole window; a non-null view forces the keyboard
		// up for that view.
		if (receiveInput == null) {
			imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		} else {
			imManager.showSoftInput(receiveInput, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter on key-up triggers login. The key is consumed when validation fails and
		// passed on when login starts; all other keys are passed on.
		return keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP ? !doLogin() : false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btnLogin:
                doLogin();
                break;
            case R.id.btnRetrievePassword:
                RetrievePasswordActivity.startActivity(this);
                break;
            case R.id.btnRegister:
                RegisterActivity.startActivity(this);
                break;
            case R.id.btnWechat:
                wechatLogin();
                break;
		}
	}
}
