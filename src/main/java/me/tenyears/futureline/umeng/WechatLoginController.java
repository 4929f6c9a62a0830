/*
 * Signs in with WeChat through LoginController, supplying a WeChat handler, the SHARE_MEDIA.WEIXIN
 * platform and "wechat" as the login type.
 */
package me.tenyears.futureline.umeng;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * Signs in with WeChat.
 */
public class WechatLoginController extends LoginController {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    public WechatLoginController(Activity activity, ThirdLoginListener listener) {
        super(activity, listener);
    }

    @Override
    protected UMSsoHandler createSsoHandler() {
        // This handler also answers LoginController.isClientInstalled, so that method reports
        // whether the WeChat client is on the device.
        return new UMWXHandler(activity, APP_ID, APP_SECRET);
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.WEIXIN;
    }

    @Override
    protected String getLoginType() {
        return "wechat";
    }
}
