/*
 * Signs in with Sina Weibo through LoginController, supplying a SinaSsoHandler (which takes only
 * the activity), the SHARE_MEDIA.SINA platform and "sina" as the login type passed on to
 * onGetUserInfoComplete.
 */
package me.tenyears.futureline.umeng;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Signs in with Sina Weibo.
 */
public class SinaLoginController extends LoginController {

    public SinaLoginController(Activity activity, ThirdLoginListener listener) {
        super(activity, listener);
    }

    @Override
    protected UMSsoHandler createSsoHandler() {
        return new SinaSsoHandler(activity);
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.SINA;
    }

    @Override
    protected String getLoginType() {
        return "sina";
    }
}
