/*
 * Posts a title, text, link and picture to Sina Weibo through the Umeng social SDK. The
 * constructor registers a SinaSsoHandler, which takes only the activity, and turns off the SDK's
 * toasts. share always builds a SinaShareContent, fills it with the inherited fillContent and
 * sends it to SHARE_MEDIA.SINA, whatever toSpace holds.
 */
package me.tenyears.futureline.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.sso.SinaSsoHandler;

/**
 * Posts to Sina Weibo: the text, with a picture.
 */
public class SinaWeiboShare extends AbstractShare {

    public SinaWeiboShare(Activity activity, OnSharedListener onSharedListener) {
        super(activity, onSharedListener);
        new SinaSsoHandler(activity).addToSocialSDK();
        socialService.getConfig().closeToast();
    }

    /**
     * @param toSpace unused: Weibo has a single target
     */
    @Override
    public void share(String title, String content, String url, Bitmap bitmap,
                      boolean needRecycle, String imageUrl, boolean toSpace) {
        SinaShareContent shareContent = new SinaShareContent();
        fillContent(shareContent, title, content, url, bitmap, imageUrl);
        performShare(SHARE_MEDIA.SINA, shareContent, bitmap, needRecycle);
    }
}
