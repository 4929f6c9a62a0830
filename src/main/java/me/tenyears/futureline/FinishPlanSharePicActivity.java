/*
 * Renders a completed plan as a shareable card and sends a screenshot of it to share targets or to
 * the gallery. onCreate reads the Feed from the intent, then loads a background image and fills an
 * HTML template into a WebView with the user name, the dates and a truncated title. Every tap on a
 * share icon first captures screenView into the bitmap field and caches it under BITMAP_KEY. The
 * share helpers, the Weibo edit screen and the "more" dialog then all use that one capture. The
 * bitmap is recycled before each new capture and again in onDestroy.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;

import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.IOUtil;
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
import me.tenyears.futureline.utils.TenYearsUtil;

public class FinishPlanSharePicActivity extends TenYearsActivity implements View.OnClickListener {

    /**
     * Cache key for the screenshot; SinaWeiboEditActivity gets this key, not the bitmap itself.
     */
    private static final String BITMAP_KEY = FinishPlanSharePicActivity.class.getSimpleName();
    // 模糊背景图
    private ImageView blurBg;
    // feed 文本内容
    private WebView contentWebView;
    // 第三方分享：微信朋友圈/QQ空间/微博/更多...
    private ImageView pyqIv,qqzoneIv,weiboIv,moreIv;

    // 整个截屏的区域
    private RelativeLayout screenView;

    /**
     * Longest title kept before limitTitleText cuts it.
     */
    private static int limitTextSize = 20;

    private Bitmap bitmap;

    private String feedContent, title, url;

    private Feed feed;

    public static void startActivity(Activity currentActivity, Feed feed) {
        Intent intent = new Intent(currentActivity, FinishPlanSharePicActivity.class);
        intent.putExtra("feed", feed);

        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_finish_share_pic);
        CommonUtil.hideStatusBarIfSupported(this);

        // 支持沉浸状态栏的手机，手动修改内容区域的顶部外边距，使内容不显示到状态栏底下
        screenView = (RelativeLayout) this.findViewById(R.id.screenView);
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) screenView.getLayoutParams());
        // Adds the status-bar height to the existing top margin, so the content is pushed down by
        // exactly that amount.
        layoutParams.topMargin += CommonUtil.getStatusBarHeightKitkatOrHigh(this);

        // 支持沉浸状态栏的手机，为占位栏设置高度
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));
        
        // getIntentValues must come first, because initValues reads feed.
        getIntentValues();
        initView();
        initValues();
    }

    private void getIntentValues() {
        feed = (Feed) getIntent().getSerializableExtra("feed");
    }

    private void initView() {
        blurBg =  (ImageView) findViewById(R.id.blurBg);

        contentWebView = (WebView) findViewById(R.id.contentWebView);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        pyqIv = (ImageView) findViewById(R.id.pyqIv);
        pyqIv.setOnClickListener(this);
        qqzoneIv = (ImageView) findViewById(R.id.qqzoneIv);
        qqzoneIv.setOnClickListener(this);
        weiboIv = (ImageView) findViewById(R.id.weiboIv);
        weiboIv.setOnClickListener(this);
        moreIv = (ImageView) findViewById(R.id.moreIv);
        moreIv.setOnClickListener(this);
    }

    private void initValues() {
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinishPlanSharePicActivity.this.finish();
            }
        });

        // The image source falls back from the feed's image, to its dream's image, to the user's
        // avatar. The avatar is tried only when a dream object exists.
        String imgUrl = feed.getImage();
        if (imgUrl == null && feed.getFeedDream() != null) {
            imgUrl = feed.getFeedDream().getImage();
            if (imgUrl == null && feed.getUser() != null) {
                imgUrl = feed.getUser().getAvatar();
            }
        }

        // 分享用的标题/内容/链接
        feedContent = feed.getTitle();
        title = ResourceUtil.getString(this, R.string.share_plan_title);
        // The share link is built from the feed id and its share type; it is sent only with the
        // QQShare zone variant.
        url = MessageFormat.format(TenYearsConst.SHARE_FEED_URL, String.valueOf(feed.getId()), feed.getTypeForShare());

        ResourceUtil.loadImage(blurBg, imgUrl, 0, 0);

        // start to init templet
        String templet = IOUtil.getAssetsContent(this , "finish_share_text_content.html");
        contentWebView.setBackgroundColor(ResourceUtil.getColor(this, R.color.transparent));
        // With a transparent background, the blurred image shows through the rendered text.
        contentWebView.loadDataWithBaseURL(null, setTextInTemplet(templet), "text/html; charset=UTF-8", null, null);
    }

    /**
     * {0} 用户名
     * {1} 计划截止日期
     * {2} 当前日期
     * {3} 完成计划的说明文字
     * {4} 计划标题（过长时截断）
     * {5} 勋章文字
     */
    private String setTextInTemplet(String content) {
        // replaceFirst fills each placeholder once, in order. The deadline is stored in seconds,
        // so it is multiplied by 1000L before formatting. feed.getData() must hold a Plan or the
        // cast throws.
        return
        content.replaceFirst("\\{0\\}", htmlText(feed.getUser().getUsername()))
        .replaceFirst("\\{1\\}", TenYearsUtil.getLongDateFormat(this).format(new Date(((Plan) feed.getData()).getDeadline() * 1000L)))
        .replaceFirst("\\{2\\}", TenYearsUtil.getLongDateFormat(this).format(new Date()))
        .replaceFirst("\\{3\\}", ResourceUtil.getString(this, R.string.finish_plan_content_str))
        .replaceFirst("\\{4\\}", htmlText(limitTitleText(feedContent)))
                .replaceFirst("\\{5\\}", ResourceUtil.getString(this, R.string.medal));
    }

    private static String htmlText(String text) {
        // The text is HTML-escaped for the template, then quoted so that $ or \ in a name is not
        // read as a group reference by replaceFirst.
        return Matcher.quoteReplacement(TextUtils.htmlEncode(text));
    }

    private String limitTitleText(String text){
        // Text of 20 characters or more keeps its first 19 characters plus "..."; a 30-character
        // title becomes 19 characters and "...".
        text = limitTextSize <= text.length() ? text.substring(0,limitTextSize - 1)+"..." : text;
        return text;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_translate, R.anim.fade_out_short);
    }

    @Override
    public void onClick(View v) {
        // The screen is captured again on every tap, so the bitmap always shows the current
        // layout, including for the dialog opened by moreIv.
        saveScreenPic();

        switch (v.getId()) {
            case R.id.pyqIv:
                WeChatShare wechatHelper = new WeChatShare(this, null);
                wechatHelper.share(null, null, null, bitmap, false, null, true);
                break;
            case R.id.qqzoneIv:
                QQShare qqHelper = new QQShare(this, null);
                qqHelper.share(title, feedContent, url, bitmap, false, null, true);;
                break;
            case R.id.weiboIv:
                SinaWeiboEditActivity.startActivity(this, null, null, null, BITMAP_KEY, true, "", 6,null);
                break;
            case R.id.moreIv:
                showShareMenu();
                break;
            default:
                break;
        }
    }

    private void saveScreenPic() {
        // The previous capture is recycled before it is replaced.
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = ResourceUtil.createScreenCapture(screenView, 0, true);
        RuntimeCache.addData(BITMAP_KEY, bitmap);
    }

    private void showShareMenu() {
        ShareToDialog dialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
            @Override
            public void shareTo(String type) {
                Activity self = FinishPlanSharePicActivity.this;
                // Unknown type strings match no case and do nothing. The boolean last argument
                // separates the two variants of each share helper.
                switch (type) {
                    case "wechat_friend":
                        WeChatShare wechatHelper = new WeChatShare(FinishPlanSharePicActivity.this, null);
                        wechatHelper.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "wechat_circle":
                        WeChatShare pyqWechatHelper = new WeChatShare(FinishPlanSharePicActivity.this, null);
                        pyqWechatHelper.share(null, null, null, bitmap, false, null, true);
                        break;
                    case "qq_friend":
                        QQShare qqFriendHelper = new QQShare(FinishPlanSharePicActivity.this, null);
                        qqFriendHelper.share(null, null, null, bitmap, false, null, false);
                        break;
                    case "qzone":
                        QQShare qqHelper = new QQShare(FinishPlanSharePicActivity.this, null);
                        qqHelper.share(title, feedContent, url, bitmap, false, null, true);
                        break;
                    case "weibo":
                        SinaWeiboEditActivity.startActivity(self, null, null, null, BITMAP_KEY, true, "", 6,null);
                        break;
                    case "download_picture":
                        saveImage(bitmap);
                        break;
                }
            }
        });

        dialog.setShowDownloadButton(true);
        dialog.show();
    }

    private void saveImage(Bitmap bmp){
        Uri baseUri = StorageUtil.getPictureRootPath("10Years/Pictures");
        // The file name gets a timestamp from PICTURE_NAME_DATEFORMAT and a .png extension,
        // matching the PNG compression used below.
        Uri picUri = Uri.withAppendedPath(baseUri, "10Years_"
                +CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date())+".png");
        String filePath = picUri.getPath();
        StorageUtil.writeBitmap(bmp, filePath, Bitmap.CompressFormat.PNG);
        // Passes the new file to StorageUtil.scanPicture once it has been written.
        StorageUtil.scanPicture(this, filePath);
        ToastUtil.showSuccessToast(this, ResourceUtil.getString(this, R.string.save_success));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last capture when the screen goes away.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
