package me.tenyears.futureline.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.LoginActivity;
import me.tenyears.futureline.MainActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.WelcomeActivity;
import me.tenyears.futureline.beans.LoginAccount;

/**
 * Where the app goes after the splash (and after the welcome pages): the welcome pages on first
 * run; otherwise the saved account logs in again (the splash clears the stored token) and
 * MainActivity opens; with no saved account, or when that login fails, LoginActivity opens.
 * A "notification_type" extra on the current screen's intent is passed on.
 */
public class AutoLogin {

	/**
	 * @param needTopbottomFade passed to MainActivity.startActivity for its transition.
	 */
	public static void login(final Activity currentActivity, final boolean needTopbottomFade) {
		final String notificationType = currentActivity.getIntent().getStringExtra("notification_type");

		// WelcomeActivity stores "false" here when it is first shown.
		String welcomeShow = RuntimeInfo.getPreferenceValue(currentActivity, "pref_welcome_show", "welcome_show_tag");
		if (!String.valueOf(false).equals(welcomeShow)) {
			WelcomeActivity.startActivity(currentActivity, false, notificationType);
			return;
		}

		final LoginAccount history = RuntimeInfo.getHistoryLoginAccount(currentActivity);
		final String loginType = history.getLoginType();
		ActionProperty property;
		if (!TextUtils.isEmpty(loginType)) {
			// A third-party login keeps its token in the password slot (see LoginActivity).
			if (TextUtils.isEmpty(history.getOpenId()) || TextUtils.isEmpty(history.getPassword())) {
				LoginActivity.startActivity(currentActivity);
				return;
			}
			property = new ActionProperty(currentActivity, R.xml.action_openid_login);
			property.fillArgumentValues(history.getOpenId(), history.getPassword(), null, loginType,
					CommonUtil.getAppVersion(currentActivity), CommonUtil.getSystemVersion(), CommonUtil.getDeviceInfo());
		} else {
			// The saved password is already the MD5 digest that action_login takes.
			if (TextUtils.isEmpty(history.getUsername()) || TextUtils.isEmpty(history.getPassword())) {
				LoginActivity.startActivity(currentActivity);
				return;
			}
			property = new ActionProperty(currentActivity, R.xml.action_login);
			property.fillArgumentValues(history.getUsername(), history.getPassword(),
					CommonUtil.getAppVersion(currentActivity), CommonUtil.getSystemVersion(), CommonUtil.getDeviceInfo());
		}

		ApiAction<LoginAccount> action = new ApiAction<LoginAccount>(currentActivity, property,
			new ApiAction.OnSuccessListener<LoginAccount>() {
				@Override
				public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
					LoginAccount loginAccount = response.getData();
					if (TextUtils.isEmpty(loginType)) {
						loginAccount.setUsername(history.getUsername());
						loginAccount.setPassword(history.getPassword());
						RuntimeInfo.setLoginAccount(currentActivity, loginAccount);
						RuntimeInfo.saveLoginInfo(currentActivity, history.getUsername(), history.getPassword(), null, null);
					} else {
						RuntimeInfo.setLoginAccount(currentActivity, loginAccount);
						RuntimeInfo.saveLoginInfo(currentActivity, null, loginAccount.getToken(), history.getOpenId(), loginType);
					}
					MainActivity.startActivity(currentActivity, needTopbottomFade, notificationType);
				}
			},
			new ApiAction.OnFailListener<LoginAccount>() {
				@Override
				public void onFail(ApiAction<LoginAccount> action) {
					LoginActivity.startActivity(currentActivity);
				}

				@Override
				public void onEmpty(ApiAction<LoginAccount> action) {
					onFail(action);
				}
			});
		action.execute(new TypeReference<ApiResponse<LoginAccount>>() {});
	}
}
