/*
 * Signs in with QQ through LoginController, supplying the QQ SSO handler, the SHARE_MEDIA.QQ
 * platform and "qq" as the login type.
 */
package me.tenyears.futureline.umeng;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Signs in with QQ.
 */
public class QQLoginController extends LoginController {

    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String APP_KEY = "YOUR_QQ_APP_KEY";

    public QQLoginController(Activity activity, ThirdLoginListener listener) {
        super(activity, listener);
    }

    @Override
    protected UMSsoHandler createSsoHandler() {
        // The LoginController constructor calls this, after activity is set; APP_ID and APP_KEY
        // are static, so they are ready by then.
        return new UMQQSsoHandler(activity, APP_ID, APP_KEY);
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.QQ;
    }

    @Override
    protected String getLoginType() {
        return "qq";
    }
}
