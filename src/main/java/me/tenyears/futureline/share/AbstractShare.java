package me.tenyears.futureline.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

/**
 * Shares through the Umeng share service to one platform. A share is a title, a text, a link and
 * a picture, given either as a bitmap or as an image URL; any of them may be null. The result
 * reaches the caller only through OnSharedListener, which may be null.
 */
public abstract class AbstractShare {

    public interface OnSharedListener {
        void onShareStarted();

        void onShareFinished(boolean finished);
    }

    protected final Activity activity;
    protected final UMSocialService socialService;
    private final OnSharedListener onSharedListener;

    protected AbstractShare(Activity activity, OnSharedListener onSharedListener) {
        this.activity = activity;
        this.onSharedListener = onSharedListener;
        this.socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
    }

    /**
     * @param needRecycle whether the bitmap is recycled once the share completes
     * @param toSpace the platform's second target: WeChat Moments, QZone
     */
    public abstract void share(String title, String content, String url, Bitmap bitmap,
                               boolean needRecycle, String imageUrl, boolean toSpace);

    /**
     * Fills the content with exactly what was given; a bitmap is preferred to an image URL.
     */
    protected void fillContent(BaseShareContent shareContent, String title, String content,
                               String url, Bitmap bitmap, String imageUrl) {
        shareContent.setTitle(title);
        shareContent.setShareContent(content);
        shareContent.setTargetUrl(url);
        if (bitmap != null) {
            shareContent.setShareImage(new UMImage(activity, bitmap));
        } else if (imageUrl != null) {
            shareContent.setShareImage(new UMImage(activity, imageUrl));
        }
    }

    protected void performShare(SHARE_MEDIA platform, BaseShareContent shareContent,
                                final Bitmap bitmap, final boolean needRecycle) {
        // The content must be set before postShare posts it.
        socialService.setShareMedia(shareContent);
        socialService.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
                if (onSharedListener != null) {
                    onSharedListener.onShareStarted();
                }
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                // The bitmap is recycled whether the share succeeded or not.
                if (needRecycle && bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (onSharedListener != null) {
                    // Only code 200 counts as success.
                    onSharedListener.onShareFinished(eCode == 200);
                }
            }
        });
    }
}
