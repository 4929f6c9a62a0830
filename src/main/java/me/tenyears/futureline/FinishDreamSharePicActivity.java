/*
 * Shows a full-screen page for a finished dream: the dream image as background and an HTML
 * template from assets filled with the owner's name, the deadline, today's date and two resource
 * strings. Every share-button click first captures screenView into a bitmap through saveScreenPic,
 * then passes that bitmap to the chosen target. The capture is also stored in RuntimeCache under
 * BITMAP_KEY, and the Weibo editor receives only that key. The activity owns the bitmap and
 * recycles it before each new capture and in onDestroy.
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
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.TenYearsUtil;

public class FinishDreamSharePicActivity extends TenYearsActivity implements View.OnClickListener {

	/**
	 * The class's simple name serves as the RuntimeCache key for the captured bitmap and is what
	 * the Weibo editor is given.
	 */
	private static final String BITMAP_KEY = FinishDreamSharePicActivity.class.getSimpleName();

	private ImageView blurBg;
	private RelativeLayout screenView;
	private WebView contentWebView;
	private ImageView pyqIv;
	private ImageView qqzoneIv;
	private ImageView weiboIv;
	private ImageView moreIv;

	private Dream dream;
	/**
	 * Latest screen capture; null until the first share click.
	 */
	private Bitmap bitmap;

	public static void startActivity(Activity currentActivity, Dream dream) {
		Intent intent = new Intent(currentActivity, FinishDreamSharePicActivity.class);

		intent.putExtra("dream", dream);

		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dream_finish_share_pic);

		CommonUtil.hideStatusBarIfSupported(this);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));

		getIntentValues();
		initView();
		initValues();
	}

	private void getIntentValues() {
		// The dream must be in the intent, because initValues and the share paths dereference it
		// without checks.
		dream = (Dream) getIntent().getSerializableExtra("dream");
	}

	private void initView() {
		blurBg = (ImageView) findViewById(R.id.blurBg);
		screenView = (RelativeLayout) findViewById(R.id.screenView);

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
				finish();
			}
		});

		ResourceUtil.loadImage(blurBg, dream.getImage(), 0, 0);

		// The template is loaded with a null base URL and an explicit UTF-8 mime type.
		String styleTemplet = IOUtil.getAssetsContent(this, "finish_share_text_content.html");
		// A transparent page background keeps the web view from painting over the views behind it.
		contentWebView.setBackgroundColor(ResourceUtil.getColor(this, R.color.transparent));
		contentWebView.loadDataWithBaseURL(null, setTextInTemplet(styleTemplet), "text/html; charset=UTF-8", null,
				null);
	}

	/**
	 * Each replaceFirst fills only the first occurrence of its placeholder. The deadline is stored
	 * in seconds and multiplied by 1000 for Date, so 1500000000 becomes 1500000000000 ms. Only
	 * username and title pass through toHtmlReplacement; the dates and resource strings go in
	 * unescaped, so a $ or backslash in them is read by replaceFirst as replacement syntax.
	 */
	private String setTextInTemplet(String content) {
		// fill the {0}..{5} placeholders of the html template
		return content
				.replaceFirst("\\{0\\}", toHtmlReplacement(dream.getUser().getUsername()))
				.replaceFirst("\\{1\\}",
						TenYearsUtil.getLongDateFormat(this).format(new Date(dream.getDeadline() * 1000L)))
				.replaceFirst("\\{2\\}", TenYearsUtil.getLongDateFormat(this).format(new Date()))
				.replaceFirst("\\{3\\}", ResourceUtil.getString(this, R.string.finish_dream_content_str))
				.replaceFirst("\\{4\\}", toHtmlReplacement(dream.getTitle()))
				.replaceFirst("\\{5\\}", ResourceUtil.getString(this, R.string.certificate));
	}

	/**
	 * HTML-encodes first, then escapes for the regex replacement. For example, "A&$1" ends up in
	 * the page as the literal text "A&amp;$1" and is not read as a group reference.
	 */
	private static String toHtmlReplacement(String text) {
		return Matcher.quoteReplacement(TextUtils.htmlEncode(text));
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_translate, R.anim.fade_out_short);
	}

	@Override
	public void onClick(View v) {
		// The screen is captured anew on every share click, so the bitmap reflects what is shown
		// at that moment.
		saveScreenPic();

		switch (v.getId()) {
			case R.id.pyqIv: {
				WeChatShare weChatShare = new WeChatShare(this, null);

				// Makes the same call as the "wechat_circle" menu entry; "wechat_friend" differs
				// only in passing false as the last argument.
				weChatShare.share(null, null, null, bitmap, false, null, true);
			}
				break;

			case R.id.qqzoneIv: {
				// String.valueOf keeps MessageFormat from formatting the id as a number, which
				// could insert grouping, for example 12345 as "12,345".
				String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_URL, String.valueOf(dream.getId()));
				String title = dream.getTitle();
				String content = dream.getText();

				QQShare qqShare = new QQShare(this, null);

				qqShare.share(title, content, url, bitmap, false, null, true);
			}
				break;

			case R.id.weiboIv:
				// The editor is handed the cache key rather than the bitmap; saveScreenPic has
				// just stored the capture under it.
				SinaWeiboEditActivity.startActivity(this, null, null, null, BITMAP_KEY, true, "", 6, null);
				break;

			case R.id.moreIv:
				showShareMenu();
				break;
		}
	}

	private void saveScreenPic() {
		if (bitmap != null) {
			// The previous capture is recycled before it is replaced, so only one capture is held
			// at a time.
			bitmap.recycle();
		}

		bitmap = ResourceUtil.createScreenCapture(screenView, 0, true);

		// store in RuntimeCache so it can be read by key
		RuntimeCache.addData(BITMAP_KEY, bitmap);
	}

	private void showShareMenu() {
		// These values, and the bitmap used by the callback, come from the moment the menu opens,
		// because the moreIv click captured the screen just before.
		final String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_URL, String.valueOf(dream.getId()));
		final String title = dream.getTitle();
		final String content = dream.getText();

		ShareToDialog dialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
			@Override
			public void shareTo(String tag) {
				Activity self = FinishDreamSharePicActivity.this;

				switch (tag) {
					case "qq_friend": {
						QQShare qqShare = new QQShare(FinishDreamSharePicActivity.this, null);
						qqShare.share(null, null, null, bitmap, false, null, false);
					}
						break;
					case "qzone": {
						QQShare qqShare = new QQShare(FinishDreamSharePicActivity.this, null);

						qqShare.share(title, content, url, bitmap, false, null, true);
					}
						break;
					case "wechat_circle": {
						WeChatShare weChatShare = new WeChatShare(FinishDreamSharePicActivity.this, null);
						weChatShare.share(null, null, null, bitmap, false, null, true);
					}
						break;
					case "wechat_friend": {
						WeChatShare weChatShare = new WeChatShare(FinishDreamSharePicActivity.this, null);
						weChatShare.share(null, null, null, bitmap, false, null, false);
					}
						break;
					case "weibo":
						SinaWeiboEditActivity.startActivity(self, null, null, null, BITMAP_KEY, true, "", 6, null);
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

	/*
	 * save image to external storage
	 */
	private void saveImage(Bitmap bmp) {
		// The file is named with a timestamp from PICTURE_NAME_DATEFORMAT and a .png suffix. It is
		// written as PNG and the path is then passed to StorageUtil.scanPicture.
		Uri root = StorageUtil.getPictureRootPath("10Years/Pictures");
		String path = Uri.withAppendedPath(
				root,
				"10Years_" + CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date()) + ".png")
				.getPath();

		StorageUtil.writeBitmap(bmp, path, Bitmap.CompressFormat.PNG);
		StorageUtil.scanPicture(this, path);

		ToastUtil.showSuccessToast(this, ResourceUtil.getString(this, R.string.save_success));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the last capture, which this activity owns.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

}
