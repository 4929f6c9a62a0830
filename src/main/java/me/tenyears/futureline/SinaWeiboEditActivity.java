/*
 * Shows an editable preview of a Weibo post and sends it through SinaWeiboShare. startActivity
 * packs the share fields into intent extras; a bitmap travels separately as a RuntimeCache key.
 * onCreate unpacks them in getIntentValues, wires the views and a 140-character limit in
 * initViews, then fillValues builds the text from a template chosen by shareType and fills the
 * editor and image. Tapping send disables itself, hides the keyboard, and shares while a GlassView
 * overlay runs; success closes the screen, failure re-enables sending. onActivityResult passes
 * results to the Umeng single-sign-on handler for authorisation.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.text.MessageFormat;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.futureline.share.AbstractShare;
import me.tenyears.futureline.share.SinaWeiboShare;
import me.tenyears.futureline.views.GlassView;

public class SinaWeiboEditActivity extends TenYearsActivity implements View.OnClickListener {

    private static final String TITLE_KEY = "title";
    private static final String CONTENT_KEY = "content";
    private static final String URL_KEY = "url";
    private static final String NEEDRECYCLE_KEY = "needRecycle";
    private static final String IMAGEURL_KEY = "imageUrl";
    private static final String USERNAME_KEY = "userName";
    private static final String SHARETYPE_KEY = "shareType";
    /**
     * Character cap the text watcher enforces on the editor.
     */
    private static final int MAX_LEN = 140;

    /**
     * The bitmap itself is not put in the intent; the caller stores it in RuntimeCache under
     * bitmapKey, and getIntentValues removes it from there.
     */
    public static void startActivity(Activity currentActivity, String title, String content, String url, String bitmapKey,
                                     boolean needRecycle, String imageUrl, int shareType, String userName) {
        Intent intent = new Intent(currentActivity,
                SinaWeiboEditActivity.class);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(CONTENT_KEY, content);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(NEEDRECYCLE_KEY, needRecycle);
        intent.putExtra(IMAGEURL_KEY, imageUrl);
        intent.putExtra(SHARETYPE_KEY, shareType);
        intent.putExtra(USERNAME_KEY, userName);
        if (bitmapKey != null) {
            intent.putExtra("data_key", bitmapKey);
        }
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short,
                R.anim.no_translate);
    }

    private String title;

    private String content;

    private String url;

    /**
     * Only passed through to SinaWeiboShare.share; this class never recycles the bitmap itself.
     */
    private boolean needRecycle;

    private String imageUrl;

    private String userName;

    /**
     * Selects the template in fillValues; values without a case, including the default 0 when the
     * extra is missing, map as shown there.
     */
    private int shareType;

    private EditText shareContentEt;

    private ImageView shareImageIv;

    private Bitmap bitmap;

    private InputMethodManager imm;

    private GlassView glassView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: extras must be read before fillValues formats them, and the views must
        // exist before imm is taken from the editor's context.
        setContentView(R.layout.activity_sina_weibo_edit);
        getIntentValues();
        initViews();

        imm = (InputMethodManager) shareContentEt.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        fillValues();

    }

    private void initViews() {
        findViewById(R.id.cancelTv).setOnClickListener(this);
        findViewById(R.id.sendTv).setOnClickListener(this);
        shareContentEt = (EditText) findViewById(R.id.shareContentEt);
        shareImageIv = (ImageView) findViewById(R.id.shareImageIv);
        glassView = (GlassView) findViewById(R.id.glassView);

        // Only onTextChanged does work; the other two callbacks are required by the interface.
        shareContentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Editable editable = shareContentEt.getText();
                int len = editable.length();
                // Cuts anything past 140 characters, e.g. pasting to 150 characters keeps the
                // first 140.
                if (len > MAX_LEN) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    // 截取新字符串
                    String newStr = str.substring(0, MAX_LEN);
                    // setText re-triggers this watcher, but the new length is at most 140, so that
                    // call takes no branch and the recursion stops after one level.
                    shareContentEt.setText(newStr);
                    editable = shareContentEt.getText();

                    // 新字符串的长度
                    int newLen = editable.length();
                    // Keeps the cursor where it was when still in range; a cursor at 150 moves to
                    // 140, while one at 20 stays at 20.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    // 设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    /**
     * Builds the initial post text, shows the preview image, and focuses the editor with the
     * cursor at the end.
     */
    private void fillValues() {
        String contentStr = "";

        // Each template takes its own argument order; null fields appear as the text "null" in the
        // output.
        switch (shareType) {
            case 0:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_dream);
                // Title and url are joined without any separator before being passed as one
                // argument.
                contentStr = MessageFormat.format(contentStr, userName, title + url);
                break;
            case 1:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_mood);
                contentStr = MessageFormat.format(contentStr, userName, content + url);
                break;
            case 2:

                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_article);
                contentStr = MessageFormat.format(contentStr, title, url, userName);
                break;
            case 3:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_plan);
                contentStr = MessageFormat.format(contentStr, userName, content + url);
                break;
            case 4:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_dreamer);
                contentStr = MessageFormat.format(contentStr, userName, url);
                break;
            case 5:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_dream_group);
                contentStr = MessageFormat.format(contentStr, title);
                break;
            // Type 10, used by the settings screen, takes its text as is without formatting;
            // unknown types leave the editor empty.
            case 10:
                contentStr = ResourceUtil.getString(this,
                        R.string.sina_share_type_about);
                break;
            default:
                break;
        }

        // The preview prefers the passed bitmap over imageUrl, while the send branch in onClick
        // prefers imageUrl whenever it is non-empty.
        if (bitmap != null) {
            shareImageIv.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            ResourceUtil.loadImage(shareImageIv, imageUrl, 0, 0, true, false, true, null);
        }

        // Templates may hold HTML markup; it is converted to styled text before going into the
        // editor.
        Spanned spanned = Html.fromHtml(contentStr);
        shareContentEt.setText(spanned);

        Editable etext = shareContentEt.getText();
        // The watcher above also runs on this setText, so an over-long template is already cut to
        // 140 characters here.
        Selection.setSelection(etext, etext.length());

        shareContentEt.requestFocus();
        shareContentEt.setFocusable(true);
        shareContentEt.setFocusableInTouchMode(true);

    }

    /**
     * Public, but onCreate calls it before the views exist; it only fills fields.
     */
    public void getIntentValues() {
        Intent intent = this.getIntent();

        title = intent.getStringExtra(TITLE_KEY);
        content = intent.getStringExtra(CONTENT_KEY);
        url = intent.getStringExtra(URL_KEY);
        needRecycle = intent.getBooleanExtra(NEEDRECYCLE_KEY, false);
        imageUrl = intent.getStringExtra(IMAGEURL_KEY);
        userName = intent.getStringExtra(USERNAME_KEY);
        shareType = intent.getIntExtra(SHARETYPE_KEY, 0);

        String bitmapKey = intent.getStringExtra("data_key");
        if (bitmapKey != null) {
            // Removing the entry means a later read of the same key gets nothing from the cache.
            bitmap = (Bitmap) RuntimeCache.removeData(bitmapKey);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSocialService mController = UMServiceFactory
                .getUMSocialService("com.umeng.share");

        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
                requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cancelTv:
                // Stops the overlay before closing so no waiting animation outlives the screen.
                glassView.stop();
                finish();
                break;
            case R.id.sendTv:
                // Disabled at once so a second tap cannot start a parallel share; only the failure
                // path turns it back on.
                v.setEnabled(false);
                controlSysKeyBoard(false, shareContentEt);
                SinaWeiboShare sinaWeiboShare = new SinaWeiboShare(this,
                        new AbstractShare.OnSharedListener() {

                            @Override
                            public void onShareStarted() {
                                glassView.start(ResourceUtil.getString(
                                        SinaWeiboEditActivity.this,
                                        R.string.sina_share_wait));
                            }

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onShareFinished(boolean finished) {
                                glassView.stop();
                                if (finished) {
                                    finish();
                                    Toast.makeText(
                                            SinaWeiboEditActivity.this,
                                            ResourceUtil.getString(
                                                    SinaWeiboEditActivity.this,
                                                    R.string.sina_share_finish),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(
                                            SinaWeiboEditActivity.this,
                                            ResourceUtil.getString(
                                                    SinaWeiboEditActivity.this,
                                                    R.string.sina_share_fail),
                                            Toast.LENGTH_SHORT).show();
                                    v.setEnabled(true);
                                }
                            }

                        });
                // Sends the text with either the bitmap or the image URL, never both; needRecycle
                // is passed either way.
                if (TextUtils.isEmpty(imageUrl)) {
                    sinaWeiboShare.share(null, shareContentEt.getText()
                            .toString(), null, bitmap, needRecycle, null, false);
                } else {
                    sinaWeiboShare.share(null, shareContentEt.getText()
                            .toString(), null, null, needRecycle, imageUrl,
                            false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used only with false in this class, to hide the keyboard before sharing; imm must already be
     * set by onCreate.
     */
    private void controlSysKeyBoard(boolean isshow, EditText e) {
        if (!isshow) {
            imm.hideSoftInputFromWindow(e.getWindowToken(), 0); // 隐藏键盘
        } else {
            imm.showSoftInput(e, 0);

        }
    }

    @Override
    public void finish() {
        super.finish();
        // Fades out over a still background to mirror the fade-in used by startActivity.
        overridePendingTransition(R.anim.no_translate, R.anim.fade_out_short);
    }
}
