/*
 * Runs the entry screen. It offers account login, registration, WeChat login and a pull-down
 * gesture that opens MainActivity. The screen-opening paths for login, registration and the
 * gesture go through startActivity, whose useless flag lets only one screen open until onResume
 * clears it. Third-party login starts a controller that calls back into the OAuth and user-info
 * methods here. Those methods drive the glassView overlay and, once a matching account is found,
 * send an openid login request. onLoginSuccess stores the account and opens MainActivity.
 * onActivityResult hands SSO results back to the Umeng handler so the controllers' callbacks can
 * fire.
 */
package me.tenyears.futureline;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.umeng.LoginController;
import me.tenyears.futureline.umeng.QQLoginController;
import me.tenyears.futureline.umeng.SinaLoginController;
import me.tenyears.futureline.umeng.WechatLoginController;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

public class FirstActivity extends TenYearsActivity implements View.OnTouchListener, LoginController.ThirdLoginListener {

	private GlassView glassView;
	/**
	 * Finger positions and the arrow's drag limit used by onTouch; maxTranslationY stays 0 until
	 * the arrow has a measured height.
	 */
	private float touchDownY, lastTouchY, maxTranslationY;
	private View downArrow;
	/**
	 * Guards startActivity so that only one screen opens per visit; onResume clears it again.
	 */
	private boolean useless;
	/**
	 * True from OAuth start until the next OAuth callback; the 60-second check in onDoOauthStart
	 * acts only while it is still true.
	 */
	private boolean thirdLoginTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(FirstActivity.this);

		setContentView(R.layout.activity_first);

		glassView = (GlassView) findViewById(R.id.glassView);
		TextView btnWechat = (TextView) findViewById(R.id.btnWechat);
		downArrow = findViewById(R.id.downArrow);
		final View logo = findViewById(R.id.logo);

		Drawable drawable = ResourceUtil.getDrawable(this, R.drawable.login_wx);
		int width = (int) TenYearsUtil.dp2px(this, 22);
		int height = (int) TenYearsUtil.dp2px(this, 18);
		drawable.setBounds(0, 0, width, height);
		btnWechat.setCompoundDrawables(drawable, null, null, null);

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
		layoutParams.topMargin += CommonUtil.getStatusBarHeightKitkatOrHigh(this);

		// Touches anywhere in the content view drive the pull-down arrow in onTouch.
		CommonUtil.getContentView(this).setOnTouchListener(this);

		logo.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(FirstActivity.this, R.anim.logo_jump);
				logo.startAnimation(animation);
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();

		useless = false;
	}

	public void onWechatParentClick(final View view) {
		((ViewGroup) view).getChildAt(0).performClick();
	}

	public void login(final View view) {
		startActivity(LoginActivity.class, false);
	}

	public void wechatLogin(final View view) {
		WechatLoginController loginController = new WechatLoginController(this, this);
		// Without the client app installed, only a warning is shown and no overlay or login
		// starts.
		if (loginController.isClientInstalled()) {
			glassView.start(ResourceUtil.getString(this, R.string.connecting_wechat));
			loginController.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_wechat_first);
		}
	}

	private void QQLogin() {
		QQLoginController loginController = new QQLoginController(this, this);
		if (loginController.isClientInstalled()) {
			glassView.start(ResourceUtil.getString(this, R.string.connecting_qq));
			loginController.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_qq_first);
		}
	}

	private void sinaLogin() {
		SinaLoginController loginController = new SinaLoginController(this, this);
		if (loginController.isClientInstalled()) {
			glassView.start(ResourceUtil.getString(this, R.string.connecting_sina));
			loginController.login();
		} else {
			ToastUtil.showWarningToast(this, R.string.please_install_webo_first);
		}
	}

	public void register(final View view) {
		startActivity(RegisterActivity.class, false);
	}

	private void startActivity(final Class<?> clazz, final boolean finish) {
		// Ignores calls while useless is set, so a double tap or a repeated gesture can't stack
		// the same screen twice.
		if (!useless) {

			Intent intent = new Intent(this, clazz);
			startActivity(intent);
			if (finish) {
				finish();
			}
			overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);

			useless = true;
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The drag restarts from this point, so each move is measured against the previous
			// event rather than the first touch.
			touchDownY = event.getY();
			lastTouchY = touchDownY;
			break;
		case MotionEvent.ACTION_MOVE:
			// Worked out on the first move rather than in onCreate, because the arrow's height is
			// 0 until it has been laid out.
			if (maxTranslationY <= 0) {
				maxTranslationY = downArrow.getHeight() * 10;
			}
			final float eventY = event.getY();
			float offset = eventY - lastTouchY;
			float translationY = downArrow.getTranslationY();
			// Damps the drag more as the arrow nears its limit. For example, with an arrow 20px
			// tall the limit is 200; at translation 100, a 40px finger move adds 40 × 0.5 / 4 =
			// 5px.
			offset *= (1 - translationY / maxTranslationY) / 4;
			translationY += offset;

			// Dragging upward can't push the arrow above its resting position.
			downArrow.setTranslationY(Math.max(0, translationY));
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			translationY = downArrow.getTranslationY();
			downArrow.setTranslationY(0);

			// Snaps the arrow back and animates from the released offset, taking longer the
			// farther it was pulled: at 100 of 200 the animation lasts 250 ms.
			TranslateAnimation animation = new TranslateAnimation(0, 0, translationY, 0);
			animation.setDuration((long) (500 * translationY / maxTranslationY));
			downArrow.startAnimation(animation);

			touchDownY = 0;
			lastTouchY = 0;

			// Any downward pull at all, even a small one, opens MainActivity 300 ms later and
			// closes this screen.
			if (translationY > 0) {
				CommonUtil.postDelayedInHandler(new Runnable() {
					@Override
					public void run() {
						startActivity(MainActivity.class, true);
					}
				}, 300);
			}
			break;
		}

		// Consuming every event keeps the move and up events coming to this listener.
		return true;
	}

	@Override
	public void onDoOauthStart(final SHARE_MEDIA platform) {
		thirdLoginTimeout = true;
		glassView.setInfo(ResourceUtil.getString(FirstActivity.this, R.string.getting_oauth));
		glassView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fires only if no later OAuth callback has cleared the flag and the overlay is
				// still showing.
				if (thirdLoginTimeout && glassView.isBusying()) {
					glassView.stop();
					ToastUtil.showWarningToast(FirstActivity.this, R.string.get_oauth_fail);
				}
			}
		}, 60000);
	}

	@Override
	public void onDoOauthError(final SocializeException e, final SHARE_MEDIA platform) {
		thirdLoginTimeout = false;
		glassView.stop();
		ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
	}

	@Override
	public void onDoOauthCancel(final SHARE_MEDIA platform) {
		thirdLoginTimeout = false;
		glassView.stop();
		ToastUtil.showWarningToast(this, R.string.oauth_cancel);
	}

	@Override
	public void onGetUserInfoStart() {
		thirdLoginTimeout = false;
		glassView.setInfo(ResourceUtil.getString(this, R.string.getting_user_info));
	}

	@Override
	public void onGetUserInfoComplete(final int status, final SocializeUser socializeUser,
			final String oAuthToken, final String oAuthId, final String loginType) {

		// A missing user or an empty account list is treated as an OAuth failure.
		if (socializeUser == null || socializeUser.mAccounts.size() <= 0) {
			glassView.stop();
			ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
		} else {
			SnsAccount account = null;
			for (SnsAccount item : socializeUser.mAccounts) {
				String platform = item.getPlatform();
				// Picks the first account whose platform matches the login type; WeChat logins
				// match the "wxsession" platform.
				if ("wechat".equalsIgnoreCase(loginType) && "wxsession".equalsIgnoreCase(platform)) {
					account = item;
					break;
				} else if ("sina".equalsIgnoreCase(loginType) && "sina".equalsIgnoreCase(platform)) {
					account = item;
					break;
				} else if ("qq".equalsIgnoreCase(loginType) && "qq".equalsIgnoreCase(platform)) {
					account = item;
					break;
				}
			}

			// With no matching account, the overlay stops and an OAuth failure is reported.
			if (account != null) {
				final String nickname = account.getUserName();
				thirdLogin(nickname, oAuthToken, oAuthId, loginType);
			} else {
				glassView.stop();
				ToastUtil.showWarningToast(this, R.string.get_oauth_fail);
			}
		}
	}

	private void thirdLogin(final String nickname, final String oAuthToken, final String oAuthId,
			final String loginType) {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_openid_login);
		actionProperty.fillArgumentValues(oAuthId, oAuthToken, nickname, loginType);

		ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(this, actionProperty,
				new ApiAction.OnSuccessListener<LoginAccount>() {
					@Override
					public void onSuccess(final ApiAction<LoginAccount> action, final ApiResponse<LoginAccount> response) {
						FirstActivity.this.onLoginSuccess(action, response);
					}
				}, new ApiAction.OnFailListener<LoginAccount>() {
					@Override
					public void onFail(final ApiAction<LoginAccount> action) {
						// Failure only hides the overlay; no message is shown here.
						glassView.stop();
					}

					@Override
					public void onEmpty(final ApiAction<LoginAccount> action) {
						// An empty response is handled the same way as a failure.
						onFail(action);
					}
				});
		// The nickname is stored too, but only openid and type are read back in onLoginSuccess.
		action.addExtendedData("nickname", nickname);
		action.addExtendedData("type", loginType);
		action.addExtendedData("openid", oAuthId);
		action.execute(new TypeReference<ApiResponse<LoginAccount>>() {
		});
	}

	private void onLoginSuccess(final ApiAction<LoginAccount> action, final ApiResponse<LoginAccount> response) {
		LoginAccount loginAccount = response.getData();
		RuntimeInfo.setLoginAccount(FirstActivity.this, loginAccount);
		// The open id and login type come from the extended data set in thirdLogin.
		RuntimeInfo.saveLoginInfo(this, null, loginAccount.getToken(),
				(String) action.getExtendedData("openid"), (String) action.getExtendedData("type"));

		// Both branches open MainActivity; either way, this screen then finishes with a fade.
		if (loginAccount.isFirst()) {
			Intent perfectIntent = new Intent(FirstActivity.this, MainActivity.class);
			startActivity(perfectIntent);
		} else {
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
		// The handler is looked up by request code; results with no matching handler are ignored.
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
