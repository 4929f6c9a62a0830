/*
 * Shares a title, text, link and picture to a QQ friend or to QZone through the Umeng social SDK.
 * The constructor registers a QQ handler and a QZone handler, both built from the same app id and
 * key, and turns off the SDK's toasts. share picks the content class and the SHARE_MEDIA target
 * from toQZone, fills the content with the inherited fillContent and hands it to performShare.
 */
package me.tenyears.futureline.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;

/**
 * Shares to a QQ friend or to QZone.
 */
public class QQShare extends AbstractShare {

    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String APP_KEY = "YOUR_QQ_APP_KEY";

    public QQShare(Activity activity, OnSharedListener onSharedListener) {
        super(activity, onSharedListener);
        new UMQQSsoHandler(activity, APP_ID, APP_KEY).addToSocialSDK();
        new QZoneSsoHandler(activity, APP_ID, APP_KEY).addToSocialSDK();
        socialService.getConfig().closeToast();
    }

    /**
     * @param toQZone true for QZone, false for a QQ friend
     */
    @Override
    public void share(String title, String content, String url, Bitmap bitmap,
                      boolean needRecycle, String imageUrl, boolean toQZone) {
        // One flag picks both the content class here and the platform passed to performShare
        // below, so a QZoneShareContent always goes to QZONE and a QQShareContent to QQ.
        BaseShareContent shareContent = toQZone ? new QZoneShareContent() : new QQShareContent();
        fillContent(shareContent, title, content, url, bitmap, imageUrl);
        performShare(toQZone ? SHARE_MEDIA.QZONE : SHARE_MEDIA.QQ, shareContent, bitmap, needRecycle);
    }
}
