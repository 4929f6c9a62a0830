/*
 * Turns a plan feed into a shareable picture. The screen is filled from the Feed passed in the
 * intent. On every click the visible screenView is captured into a fresh bitmap, which replaces
 * and recycles the previous one and is also cached under BITMAP_KEY. The share buttons and the
 * ShareToDialog menu then hand that bitmap to the WeChat or QQ share helpers, pass only the cache
 * key to the Weibo editor, or write it to storage. initValues needs the "feed" extra that
 * startActivity puts in the intent; without it feed is null.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.text.MessageFormat;
import java.util.Date;

import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.views.PlanSummaryView;

/**
 * Share plan feed as picture which generated based on feed cover and plan details.
 */
public class PlanSharePicActivity extends TenYearsActivity implements View.OnClickListener {
    /**
     * Key under which each new capture is stored in RuntimeCache, and which SinaWeiboEditActivity
     * receives in place of the bitmap itself.
     */
    private static final String BITMAP_KEY = PlanSharePicActivity.class.getSimpleName();
    private Feed feed;
    private PlanSummaryView planSummaryView;
    private ImageView blurBg, planImageView;
    private View watermark, screenView;

    /**
     * Share text for the QQ zone target, set once in initValues.
     */
    private String content, title, url;
    /**
     * Latest screen capture, recycled before it is replaced and again in onDestroy.
     */
    private Bitmap bitmap;

    /**
     * Uses a short fade-in for the new screen; the finish() override applies the matching
     * fade-out.
     */
    public static void startActivity(Activity currentActivity, Feed feed) {
        Intent intent = new Intent(currentActivity, PlanSharePicActivity.class);
        intent.putExtra("feed", feed);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_share_pic);
        CommonUtil.hideStatusBarIfSupported(this);
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));

        // Order matters: initValues reads both feed and the views that initView looks up.
        getIntentValues();
        initView();
        initValues();
    }

    private void getIntentValues() {
        feed = (Feed) getIntent().getSerializableExtra("feed");
    }

    private void initView() {
        planSummaryView = (PlanSummaryView) findViewById(R.id.planView);

        blurBg = (ImageView) findViewById(R.id.blurBg);
        planImageView = (ImageView) findViewById(R.id.planImageView);

        ImageView pyqIv = (ImageView) findViewById(R.id.pyqIv);
        pyqIv.setOnClickListener(this);
        ImageView qqzoneIv = (ImageView) findViewById(R.id.qqzoneIv);
        qqzoneIv.setOnClickListener(this);
        ImageView weiboIv = (ImageView) findViewById(R.id.weiboIv);
        weiboIv.setOnClickListener(this);
        ImageView moreIv = (ImageView) findViewById(R.id.moreIv);
        moreIv.setOnClickListener(this);

        screenView = findViewById(R.id.screenView);
        watermark = findViewById(R.id.watermark);

        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        planImageView.setOnClickListener(this);
    }

    private void initValues() {
        // Image fallback: the feed's own image, else its dream's image, else the user's avatar.
        // The avatar is tried only when a dream exists, so a feed with no image and no dream loads
        // a null URL even if it has a user.
        String imageUrl = feed.getImage();
        if(imageUrl == null && feed.getFeedDream() != null) {
            imageUrl = feed.getFeedDream().getImage();
            if(imageUrl == null && feed.getUser() != null) {
                imageUrl = feed.getUser().getAvatar();
            }
        }

        planSummaryView.setIconClickable(false);
        planSummaryView.setPlanNameSingleLine();
        // feed.getData() is cast to Plan, so this screen expects a plan feed.
        planSummaryView.fillValues((Plan) feed.getData(), feed.getUser(), true);

        // The same image fills both the blurred background and the foreground picture.
        ResourceUtil.loadImage(blurBg, imageUrl, 0, 0);
        ResourceUtil.loadImage(planImageView, imageUrl, 0, 0);

        content = feed.getTitle();
        title = ResourceUtil.getString(this, R.string.share_plan_title);
        // The id is turned into a String first, because MessageFormat would otherwise format a
        // number with grouping, e.g. 12345 as "12,345", inside the URL.
        url = MessageFormat.format(TenYearsConst.SHARE_FEED_URL, String.valueOf(feed.getId()), feed.getTypeForShare());
    }

    @Override
    public void finish() {
        // Overridden so every way of leaving, including btnClose and back, fades out.
        super.finish();
        overridePendingTransition(R.anim.no_translate, R.anim.fade_out_short);
    }

    @Override
    public void onClick(View v) {
        // Captures before acting on any click, so shares send the screen as it looks now; a tap on
        // planImageView captures the state before its watermark is toggled.
        saveScreenPic();

        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.planImageView:
                AnimatorUtil.switchFade(watermark);
                break;
            case R.id.pyqIv:
                WeChatShare weChatShare = new WeChatShare(this, null);
                // The last flag is true here and for the qzone and wechat_circle targets, and
                // false for the friend targets in the menu.
                weChatShare.share(null, null, null, bitmap, false, null, true);
                break;
            case R.id.qqzoneIv:
                QQShare qqShare = new QQShare(this, null);
                qqShare.share(title, content, url, bitmap, false, null, true);
                break;
            case R.id.weiboIv:
                // Only the key is passed; the bitmap cached under it was just refreshed by
                // saveScreenPic.
                SinaWeiboEditActivity.startActivity(this, null, null, null, BITMAP_KEY, true, "", 6, null);
                break;
            case R.id.moreIv:
                showShareMenu();
                break;
        }
    }

    private void saveScreenPic() {
        // Recycling the old capture first means only one capture is held at a time.
        if(bitmap != null) {
            bitmap.recycle();
        }
        bitmap = ResourceUtil.createScreenCapture(screenView);
        RuntimeCache.addData(BITMAP_KEY, bitmap);
    }

    private void showShareMenu() {
        ShareToDialog shareToDialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
            @Override
            public void shareTo(String to) {
                Activity self = PlanSharePicActivity.this;
                // Runs after the click that opened the menu, so bitmap holds the capture taken
                // then, before the dialog was shown.
                switch (to) {
                    case "qq_friend":
                        QQShare qqShare = new QQShare(PlanSharePicActivity.this, null);
                        qqShare.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "qzone":
                        qqShare = new QQShare(PlanSharePicActivity.this, null);
                        qqShare.share(title, content, url, bitmap, false, null, true);
                        break;
                    case "weibo":
                        SinaWeiboEditActivity.startActivity(self, null, null, null, BITMAP_KEY, true, "", 6, null);
                        break;
                    case "wechat_friend":
                        WeChatShare weChatShare = new WeChatShare(PlanSharePicActivity.this, null);
                        weChatShare.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "wechat_circle":
                        weChatShare = new WeChatShare(PlanSharePicActivity.this, null);
                        weChatShare.share(null, null, null, bitmap, false, null, true);
                        break;
                    case "download_picture":
                        saveImage(bitmap);
                        break;
                }
            }
        });
        shareToDialog.setShowDownloadButton(true);
        shareToDialog.show();
    }

    private void saveImage(Bitmap bmp) {
        // Store image under the picture root directory
        Uri uri = StorageUtil.getPictureRootPath("10Years/Pictures");
        // The file name carries the current time formatted by CommonConst.PICTURE_NAME_DATEFORMAT,
        // so each save writes a new ".jpg" beside earlier ones unless two saves format to the same
        // name.
        String path = Uri.withAppendedPath(uri, "10Years_" + CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date()) + ".jpg").getPath();
        StorageUtil.writeBitmap(bmp, path, Bitmap.CompressFormat.JPEG);
        // The path is handed to scanPicture after the write; the success toast is shown once these
        // calls return.
        StorageUtil.scanPicture(this, path);

        ToastUtil.showSuccessToast(this, ResourceUtil.getString(this, R.string.save_success));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last capture's pixels when the screen is destroyed.
        if(bitmap != null) {
            bitmap.recycle();
        }
    }
}
