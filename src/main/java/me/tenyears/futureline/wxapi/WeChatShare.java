/*
 * Shares a bitmap to the WeChat Moments feed through the social SDK and reports progress to a
 * caller-supplied listener. The constructor registers the WeChat handlers, but only when the
 * WeChat client is installed; otherwise socialService stays null and shareToCircle shows a toast
 * instead. shareToCircle loads the image into the shared service, then performShare posts it,
 * forwards the start and finish callbacks, and recycles the bitmap on completion.
 */
package me.tenyears.futureline.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;

public class WeChatShare {
    private Context context;
    private UMSocialService socialService;
    /**
     * Set once in addWXPlatform and checked before any use of socialService, which is only
     * assigned when this is true.
     */
    private boolean clientInstalled;
    private WeChatShare.OnSharedListener onSharedListener;

    public WeChatShare(Context context, OnSharedListener onSharedListener) {
        this.context = context;
        this.onSharedListener = onSharedListener;
        addWXPlatform();
    }

    private void addWXPlatform() {
        String appId = "YOUR_WECHAT_APP_ID";
        String appSecret = "YOUR_WECHAT_APP_SECRET";

        UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);

        clientInstalled = wxHandler.isClientInstalled();
        if (clientInstalled) {
            socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
            wxHandler.showCompressToast(false);
            wxHandler.addToSocialSDK();
            // A second handler with setToCircle(true) registers the Moments target next to the
            // ordinary chat target.
            UMWXHandler wxCircleHandler = new UMWXHandler(context, appId, appSecret);
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.showCompressToast(false);
            wxCircleHandler.addToSocialSDK();

            SocializeConfig config = socialService.getConfig();
            config.setPlatforms(SHARE_MEDIA.WEIXIN,
                    SHARE_MEDIA.WEIXIN_CIRCLE);
            config.closeToast();
        }
    }


    /**
     * 分享到朋友圈
     */
    public void shareToCircle(Bitmap bitmap) {
        if (clientInstalled) {

            UMImage umImage = new UMImage(context, bitmap);
            CircleShareContent circleShareContent = new CircleShareContent(umImage);
            // The content must be set before performShare, because postShare sends whatever media
            // the service holds at that moment.
            socialService.setShareMedia(circleShareContent);

            performShare(SHARE_MEDIA.WEIXIN_CIRCLE, bitmap);
        } else {
            ToastUtil.showTopToast(context, R.string.no_wechat_no_share);
        }
    }

    /**
     * Both callbacks are optional, because the listener may be null and each call checks for it.
     */
    public interface OnSharedListener {
        void onShareStarted();

        void onShareFinished(boolean success);
    }

    private void performShare(SHARE_MEDIA platform, final Bitmap bitmap) {
        socialService.postShare(context, platform,
                new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                        if (onSharedListener != null) {
                            onSharedListener.onShareStarted();
                        }
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,
                                           SocializeEntity entity) {
                        // The bitmap is recycled whether or not the share succeeded, so the caller
                        // must not draw or reuse it afterwards.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }

                        if (onSharedListener != null) {
                            // Only eCode 200 counts as success; any other code is reported as
                            // false.
                            onSharedListener.onShareFinished(eCode == 200);
                        }

                    }
                });
    }

}
