package me.tenyears.futureline.umeng;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Signs in with a third-party account through the Umeng login service: first the platform
 * authorizes (giving the account's open id and an access token), then the user info is fetched.
 * Every step is reported to the ThirdLoginListener, which then signs in to the app's server
 * with the open id, the token, the nickname and the login type.
 */
public abstract class LoginController {

    public interface ThirdLoginListener {
        void onDoOauthStart(SHARE_MEDIA platform);

        void onDoOauthError(SocializeException e, SHARE_MEDIA platform);

        void onDoOauthCancel(SHARE_MEDIA platform);

        void onGetUserInfoStart();

        /**
         * @param type the login type: "wechat", "qq" or "sina"
         */
        void onGetUserInfoComplete(int status, SocializeUser socializeUser, String token, String openId, String type);
    }

    protected final Activity activity;
    protected final UMSocialService socialService;
    private final ThirdLoginListener listener;
    private final UMSsoHandler ssoHandler;

    protected LoginController(Activity activity, ThirdLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
        this.ssoHandler = createSsoHandler();
        // The handler must be known to the service so that onActivityResult can hand the
        // authorization result back to it.
        this.ssoHandler.addToSocialSDK();
    }

    protected abstract UMSsoHandler createSsoHandler();

    protected abstract SHARE_MEDIA getPlatform();

    /**
     * The login type the server knows the platform by.
     */
    protected abstract String getLoginType();

    public boolean isClientInstalled() {
        return ssoHandler.isClientInstalled();
    }

    public void login() {
        socialService.doOauthVerify(activity, getPlatform(), new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                listener.onDoOauthStart(platform);
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                String openId = value == null ? null : value.getString("uid");
                String token = value == null ? null : value.getString("access_token");
                if (TextUtils.isEmpty(openId)) {
                    listener.onDoOauthError(new SocializeException("no uid from " + platform), platform);
                } else {
                    getUserInfo(token, openId);
                }
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                listener.onDoOauthError(e, platform);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                listener.onDoOauthCancel(platform);
            }
        });
    }

    private void getUserInfo(final String token, final String openId) {
        listener.onGetUserInfoStart();
        socialService.getUserInfo(activity, new SocializeListeners.FetchUserListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, SocializeUser user) {
                listener.onGetUserInfoComplete(status, user, token, openId, getLoginType());
            }
        });
    }
}
