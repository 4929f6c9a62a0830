/*
 * Displays a full-screen share card for one Dream, with its title, author, deadline and status,
 * and its image over a second copy in the background. The user can share a screenshot of that card
 * to WeChat, QQ or Sina Weibo, or save it as a JPEG. The Dream arrives as the "dream" serializable
 * extra and must be read before initView, which dereferences it. Every click first recaptures
 * screenView into the bitmap field and stores it in RuntimeCache under BITMAP_KEY. The WeChat and
 * QQ handlers then pass that bitmap directly, while the Weibo editor receives only the key.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Date;

import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.TenYearsUtil;

public class DreamSharePicActivity extends TenYearsActivity implements View.OnClickListener {
    /**
     * Key under which the latest capture is put in RuntimeCache for SinaWeiboEditActivity to pick
     * up; it is the simple class name.
     */
    private static final String BITMAP_KEY = DreamSharePicActivity.class.getSimpleName();

    private Dream dream;
    /**
     * Most recent capture of screenView; recycled and replaced on each click and recycled again in
     * onDestroy.
     */
    private Bitmap bitmap;
    private View screenView;
    /**
     * Overlay on the card that a tap on the dream image fades in or out.
     */
    private View watermark;

    public static void startActivity(Activity currentActivity, Dream dream) {
        Intent intent = new Intent(currentActivity, DreamSharePicActivity.class);
        intent.putExtra("dream", dream);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_share_pic);

        CommonUtil.hideStatusBarIfSupported(this);
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));

        // Order matters here, because initView reads the dream field that getIntentValues fills.
        getIntentValues();
        initView();
    }

    private void initView() {
        ImageView blurBg = (ImageView) findViewById(R.id.blurBg);
        ImageView dreamImageView = (ImageView) findViewById(R.id.dreamImageView);
        ImageView ivPyq = (ImageView) findViewById(R.id.pyqIv);
        ivPyq.setOnClickListener(this);
        ImageView ivQzone = (ImageView) findViewById(R.id.qqzoneIv);
        ivQzone.setOnClickListener(this);
        ImageView ivWeibo = (ImageView) findViewById(R.id.weiboIv);
        ivWeibo.setOnClickListener(this);
        ImageView ivMore = (ImageView) findViewById(R.id.moreIv);
        ivMore.setOnClickListener(this);

        screenView = findViewById(R.id.screenView);
        watermark = findViewById(R.id.watermark);
        ImageButton ibClose = (ImageButton) findViewById(R.id.btnClose);
        TextView dreamNameTv = (TextView) findViewById(R.id.dreamNameTv);
        TextView dreamerNameTv = (TextView) findViewById(R.id.dreamerNameTv);
        TextView dreamTimeTv = (TextView) findViewById(R.id.dreamTimeTv);

        dreamerNameTv.setText("@" + dream.getUser().getUsername());
        dreamNameTv.setText(dream.getTitle());
        // The deadline is in seconds and Date wants milliseconds. The L suffix keeps the
        // multiplication in long arithmetic, so 1500000000 seconds becomes 1500000000000 ms.
        String dreamTimeStr = TenYearsUtil.getLongDateFormat(this)
                .format(new Date(dream.getDeadline() * 1000L));
        String dreamStatusStr = TenYearsUtil.getFutureStatusInfo(this, dream.getStatus(), true);
        // The time_status string is used as a MessageFormat pattern with the date as argument 0
        // and the status text as argument 1. The result is rendered as HTML.
        dreamTimeTv.setText(
            Html.fromHtml(MessageFormat.format(ResourceUtil.getString(this, R.string.time_status),
                dreamTimeStr, dreamStatusStr))
        );

        ibClose.setOnClickListener(this);
        dreamImageView.setOnClickListener(this);

        // The same image URL feeds both the background view and the foreground view.
        ResourceUtil.loadImage(blurBg, dream.getImage(), 0, 0);
        ResourceUtil.loadImage(dreamImageView, dream.getImage(), 0, 0);
    }

    private void getIntentValues() {
        dream = (Dream) getIntent().getSerializableExtra("dream");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_translate, R.anim.fade_out_short);
    }

    @Override
    public void onClick(View v) {
        // The capture is taken before the switch, so it reflects the card as it was before this
        // click. A watermark toggle done by this tap only appears in the next capture.
        saveScreenPic();

        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.dreamImageView:
                AnimatorUtil.switchFade(watermark);
                break;

            case R.id.pyqIv:
                WeChatShare weChatShare = new WeChatShare(this, null);
                // Same call as the menu's wechat_circle entry, with no title, text or link, only
                // the captured bitmap.
                weChatShare.share(null, null, null, bitmap, false, null, true);
                break;
            case R.id.qqzoneIv:
                // SHARE_DREAM_URL is filled with the dream id. Passing the id as a String keeps
                // MessageFormat from applying number grouping, so 12345 stays "12345" rather than
                // "12,345".
                String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_URL, String.valueOf(dream.getId()));
                String title = dream.getTitle();
                String content = dream.getText();

                QQShare qqShare = new QQShare(this, null);
                qqShare.share(title, content, url, bitmap, false, null, true);
                break;
            case R.id.weiboIv:
                // Weibo gets the capture indirectly, through the BITMAP_KEY entry in RuntimeCache
                // rather than the bitmap reference.
                SinaWeiboEditActivity.startActivity(this, null, null, null, BITMAP_KEY, true, "", 6, null);
                break;
            case R.id.moreIv:
                showShareMenu();
                break;
        }
    }

    /**
     * Recycles the previous capture before replacing it, then re-adds the new one under the same
     * key that the Weibo editor reads.
     */
    private void saveScreenPic() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = ResourceUtil.createScreenCapture(screenView);
        RuntimeCache.addData(BITMAP_KEY, bitmap);
    }

    private void showShareMenu() {
        // These are declared final so the anonymous callback below can read them; they are only
        // used for the qzone target.
        final String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_URL, String.valueOf(dream.getId()));
        final String title = dream.getTitle();
        final String content = dream.getText();

        ShareToDialog shareToDialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
            @Override
            public void shareTo(String to) {
                Activity self = DreamSharePicActivity.this;
                // Unrecognized target strings fall to the default branch and do nothing.
                switch (to) {
                    case "weibo":
                        SinaWeiboEditActivity.startActivity(self, null, null, null, BITMAP_KEY, true, "", 6, null);
                        break;
                    case "wechat_friend":
                        WeChatShare weChatShare = new WeChatShare(self, null);
                        weChatShare.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "wechat_circle":
                        WeChatShare weChatShare2 = new WeChatShare(self, null);
                        weChatShare2.share(null, null, null, bitmap, false, null, true);
                        break;
                    case "qq_friend":
                        QQShare qqShare = new QQShare(self, null);
                        qqShare.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "qzone":
                        QQShare qqShare2 = new QQShare(self, null);
                        qqShare2.share(title, content, url, bitmap, false, null, true);
                        break;
                    case "download_picture":
                        saveImage(bitmap);
                        break;
                    default:
                        break;
                }
            }
        });
        shareToDialog.setShowDownloadButton(true);
        shareToDialog.show();
    }

    private void saveImage(Bitmap bmp) {
        // Builds a path such as 10Years_<timestamp>.jpg under the 10Years/Pictures root. It writes
        // the bitmap there as JPEG, passes the path to StorageUtil.scanPicture, and then shows a
        // success toast.
        Uri picDir = StorageUtil.getPictureRootPath("10Years/Pictures");
        String path = Uri.withAppendedPath(picDir, "10Years_" +
                CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date()) + ".jpg").getPath();
        StorageUtil.writeBitmap(bmp, path, Bitmap.CompressFormat.JPEG);
        StorageUtil.scanPicture(this, path);
        ToastUtil.showSuccessToast(this, ResourceUtil.getString(this, R.string.save_success));
    }

    @Override
    protected void onDestroy() {
        // Releases the last capture. A bitmap recycled here can no longer be drawn, so it must not
        // be read from RuntimeCache afterwards.
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
