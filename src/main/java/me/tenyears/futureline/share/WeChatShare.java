/*
 * Shares a title, text, link and picture to a WeChat chat or to Moments through the Umeng social
 * SDK. The constructor checks once whether the WeChat client is installed. Only if it is does it
 * register a chat handler and a Moments handler and limit the service's platforms to those two;
 * the answer is kept in clientInstalled. share reads that flag: with the client it builds the
 * content class that matches toCircle and sends it to the matching platform, and without it it
 * only shows a toast and shares nothing.
 */
package me.tenyears.futureline.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;

/**
 * Shares to a WeChat chat or to WeChat Moments.
 */
public class WeChatShare extends AbstractShare {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * Set once, by addWXPlatform during construction, so this instance does not notice WeChat
     * being installed afterwards; share checks it before every send.
     */
    private boolean clientInstalled;

    public WeChatShare(Activity activity, OnSharedListener onSharedListener) {
        super(activity, onSharedListener);
        addWXPlatform();
    }

    private void addWXPlatform() {
        UMWXHandler wxHandler = new UMWXHandler(activity, APP_ID, APP_SECRET);
        clientInstalled = wxHandler.isClientInstalled();
        if (clientInstalled) {
            wxHandler.showCompressToast(false);
            wxHandler.addToSocialSDK();
            // Moments needs its own handler marked with setToCircle.
            UMWXHandler wxCircleHandler = new UMWXHandler(activity, APP_ID, APP_SECRET);
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.showCompressToast(false);
            wxCircleHandler.addToSocialSDK();
            socialService.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
            socialService.getConfig().closeToast();
        }
    }

    /**
     * @param toCircle true for Moments, false for a chat
     */
    @Override
    public void share(String title, String content, String url, Bitmap bitmap,
                      boolean needRecycle, String imageUrl, boolean toCircle) {
        if (clientInstalled) {
            BaseShareContent shareContent = toCircle ? new CircleShareContent() : new WeiXinShareContent();
            fillContent(shareContent, title, content, url, bitmap, imageUrl);
            performShare(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN, shareContent,
                    bitmap, needRecycle);
        } else {
            ToastUtil.showTopToast(activity, R.string.no_wechat_no_share);
        }
    }
}
