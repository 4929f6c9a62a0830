/*
 * Lets the user compose an article tied to a dream, with up to three inline pictures, then publish
 * it or keep it as a local draft. Each picture sits in the content EditText as a unique text tag
 * covered by an ImageSpan. Two maps track each picture, one keyed by local path and one keyed by
 * tag, and onTextChanged drops entries whose tag has left the text. Publishing uploads the
 * pictures first when there are any, swaps each tag for HTML built from the returned URL, posts
 * the article, then fetches its detail and broadcasts it as a new feed. Leaving with unsent input
 * offers a draft save: tags are stripped and their offsets recorded, and restoreDraft replays
 * those offsets on the next launch.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.MultiImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Article;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.PictureProperties;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

public class PublishArticleActivity extends TenYearsActivity implements TextWatcher {
    /**
     * MessageFormat pattern for a picture's placeholder text; index 0 gives "^<#0>\n", so the
     * trailing newline puts every picture on its own line.
     */
    private static final String IMAGE_TAG_FORMAT = "^<#{0}>\n";
    /**
     * Matches exactly the placeholders built from IMAGE_TAG_FORMAT, so saveDraft can find each one
     * in the plain content string.
     */
    private static final String IMAGE_TAG_REGEX = "\\^\\<#[0-9]+\\>\n";
    private Button btnDream;
    private EditText txtContent;
    private EditText txtTitle;
    private GlassView glassView;
    private Dream dream;
    /**
     * Working copy of the content during publishing: it starts with tags, then uploadImages swaps
     * them for HTML and publish wraps it.
     */
    private String content;
    /**
     * Only ever incremented, so a tag is never reused in one session even after its picture is
     * deleted.
     */
    private int imageIndex;
    /**
     * Pictures keyed by local file path, in insertion order; this order fixes the upload order and
     * its size enforces the three-picture limit.
     */
    private Map<String, PictureProperties> pictureMap;
    /**
     * The same PictureProperties objects keyed by their tag, used to resolve regex matches back to
     * pictures while saving a draft.
     */
    private Map<String, PictureProperties> pictureTagMap;
    private InputMethodManager imManager;

    public static void startActivity(Activity currentActivity, Dream dream) {
        Intent intent = new Intent(currentActivity, PublishArticleActivity.class);
        intent.putExtra("dream", dream);
        currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_article);
        CommonUtil.setStatusBarColorIfSupported(this,ResourceUtil.getColor(this,R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.creat_article);

        btnDream = (Button) findViewById(R.id.btnDream);
        txtContent = (EditText) findViewById(R.id.txtContent);
        txtTitle = (EditText) findViewById(R.id.txtTitle);
        glassView = (GlassView) findViewById(R.id.glassView);
        Button btnOk = (Button) findViewById(R.id.btnNext);
        btnOk.setText(R.string.publish);
        btnOk.setVisibility(View.VISIBLE);
        txtContent.addTextChangedListener(this);

        // Dream passed by startActivity; a draft restored below may fill it in when this is null.
        dream = (Dream) getIntent().getSerializableExtra("dream");
        pictureMap = new LinkedHashMap<String, PictureProperties>();
        pictureTagMap = new LinkedHashMap<String, PictureProperties>();
        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        String contentHint = RuntimeInfo.getRandomHintText(this,"hint_text_article");
        if(!TextUtils.isEmpty(contentHint)) {
            txtContent.setHint(contentHint);
        }
        // A dream given by the caller locks the chooser button; otherwise the button gets a 15dp
        // arrow and cannot take focus, so it behaves only as a tap target.
        if (dream != null) {
            btnDream.setText(dream.getTitle());
            btnDream.setEnabled(false);
        } else {
            Drawable rightDrawable = ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
            int rightDrawableSize = (int) TenYearsUtil.dp2px(this, 15);
            rightDrawable.setBounds(0, 0, rightDrawableSize, rightDrawableSize);
            btnDream.setCompoundDrawables(null, null, rightDrawable, null);
            btnDream.setFocusable(false);
            btnDream.setFocusableInTouchMode(false);
        }
        // A restored draft returns true and skips the automatic keyboard on the title.
        if (!restoreDraft()) {
            // The keyboard request is posted after a short delay instead of being made directly in
            // onCreate, while the window is still being set up.
            txtTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIME(txtTitle);
                }
            }, 200);
        }
    }

    @Override
    public void onBackPressed() {
        // saveDraft returns true when it has opened the confirm dialog; the dialog's buttons then
        // finish the activity, so the default back handling must not run here too.
        if (!saveDraft()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the left-right slide on every finish, whether reached by back press or after
        // publishing.
        this.overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmaps of pictures still in the content; deleted ones were already
        // recycled in onTextChanged.
        for (PictureProperties properties : pictureMap.values()) {
            properties.recycleBitmap();
        }
        pictureMap.clear();
        pictureMap = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 2 carries the dream picked in the chooser opened by
                // showDreamChooser.
                case 2:
                    dream = (Dream) data.getSerializableExtra("dream");
                    btnDream.setText(dream.getTitle());
                    break;
                case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
                    String path = data.getStringExtra("picture_path");
                    if (path != null) {
                        // The same file cannot be inserted twice because pictureMap is keyed by
                        // path and a second entry would overwrite the first.
                        if (pictureMap.containsKey(path)) {
                            ToastUtil.showWarningToast(this, R.string.can_not_insert_repeated_picture);
                        } else {
                            // Inserts at the cursor; if nothing is selected, getSelectionStart can
                            // be -1.
                            insetImage(txtContent.getSelectionStart(), path, txtContent);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when there is something worth keeping (a dream, a title, or non-blank
     * content) and the save prompt was shown; with all three empty it returns false and the caller
     * goes back directly.
     */
    private boolean saveDraft() {
        boolean result = false;
        final String articleTitle = txtTitle.getText().toString().trim();
        final StringBuilder articleContent = new StringBuilder(txtContent.getText().toString());
        if (dream != null || !articleTitle.isEmpty() || !articleContent.toString().trim().isEmpty()) {
            String title = ResourceUtil.getString(this, R.string.publish);
            String info = ResourceUtil.getString(this, R.string.whether_save_draft);
            MessageDialog.showDefaultConfirmDialog(this, title, info, ResourceUtil.getString(this, R.string.save), new Runnable() {
                @Override
                public void run() {
                    Article article = new Article();
                    Pattern pattern = Pattern.compile(IMAGE_TAG_REGEX);
                    // The matcher scans an unchanging snapshot while articleContent shrinks, so
                    // each match offset must be moved back by the total length already deleted.
                    Matcher matcher = pattern.matcher(articleContent.toString());
                    List<PictureProperties> imagesCache = new ArrayList<PictureProperties>();
                    Map<String,Bitmap> bitmapCache=new HashMap<String,Bitmap>();
                    int deltaPosition = 0;
                    while (matcher.find()) {
                        String imageTag = matcher.group();
                        PictureProperties properties = pictureTagMap.get(imageTag);
                        if (properties != null) {
                            // Example: in "ab^<#0>\ncd^<#1>\n" the first tag starts at 2 and is 6
                            // chars long; the second matches at 10 and becomes 10 - 6 = 4, its
                            // offset in the tag-free "abcd".
                            int start = matcher.start() - deltaPosition;
                            articleContent.delete(start, matcher.end() - deltaPosition);
                            properties.setPosition(start);
                            imagesCache.add(properties);
                            // Bitmaps are detached before serialization so they stay out of the
                            // JSON, and are kept here by path so they can be reattached
                            // afterwards.
                            bitmapCache.put(properties.getLocaPath(), properties.getBitmap());
                            properties.setBitmap(null);
                            deltaPosition += imageTag.length();
                        }
                    }
                    // With no pictures the images cache stays unset, and restoreDraft then skips
                    // re-insertion.
                    if (!imagesCache.isEmpty()) {
                        article.setImagesCache(imagesCache.toArray(new PictureProperties[imagesCache.size()]));
                    }
                    article.setDream(dream);
                    article.setTitle(articleTitle);
                    article.setText(articleContent.toString());
                    String json = JSONObject.toJSONString(article);
                    // The draft is stored as JSON under the Article class name in the "pref_cache"
                    // preferences, the same key restoreDraft reads and clears.
                    RuntimeInfo.updatePreferenceValue(PublishArticleActivity.this, "pref_cache", Article.class.getSimpleName(), json, true);
                    // Reattaches the detached bitmaps to the live objects, looked up through
                    // pictureMap by path.
                    for(String localPath:bitmapCache.keySet()){
                        pictureMap.get(localPath).setBitmap(bitmapCache.get(localPath));
                    }
                    bitmapCache.clear();
                    // super is used because this class's onBackPressed would call saveDraft again.
                    PublishArticleActivity.super.onBackPressed();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Declining the save leaves without writing anything; a draft from an earlier
                    // session was already removed when it was restored.
                    PublishArticleActivity.super.onBackPressed();
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Loads the stored draft into the form and returns true if one existed.
     */
    private boolean restoreDraft() {
        boolean result = false;
        String json = RuntimeInfo.getPreferenceValue(this, "pref_cache", Article.class.getSimpleName());
        if (json != null && !json.isEmpty()) {
            // Clears the stored draft before parsing, so a draft is restored once and goes away
            // unless saved again.
            RuntimeInfo.updatePreferenceValue(this, "pref_cache", Article.class.getSimpleName(), null, true);
            Article article = JSONObject.parseObject(json, Article.class);
            final PictureProperties[] imagesCache = article.getImagesCache();
            // A dream from the launching intent takes priority over the one in the draft.
            if (dream == null) {
                dream = article.getDream();
            }
            txtTitle.setText(article.getTitle());
            txtTitle.setSelection(txtTitle.getText().length());
            txtContent.setText(article.getText());

            if (imagesCache != null && imagesCache.length > 0) {
                // Posted so the pictures are inserted after the content view has handled the
                // setText and its layout params are in place for sizing in insetImage.
                txtContent.post(new Runnable() {
                    @Override
                    public void run() {
                        // Inserts from the last picture back to the first: an insertion shifts
                        // only the text after it, so the earlier offsets, which count tag-free
                        // text, remain correct.
                        for (int i = imagesCache.length - 1; i >= 0; i--) {
                            PictureProperties properties = imagesCache[i];
                            File file = new File(properties.getLocaPath());
                            // Pictures whose files no longer exist are skipped, and their offsets
                            // simply go unused.
                            if (file.exists() && file.isFile()) {
                                insetImage(properties.getPosition(), properties.getLocaPath(), txtContent);
                            }
                        }
                    }
                });
            }
            // The draft may hold only the dream's id and the button was not labelled in onCreate,
            // so the title is fetched; loadDreamDetail fills the button only if it is still empty.
            if (dream != null) {
                loadDreamDetail(dream.getId());
            }
            result = true;
        }
        return result;
    }

    /**
     * Any non-TextView argument, such as a toolbar button passed by a layout click handler, sends
     * focus to the content field with the cursor moved to the end.
     */
    public void showIME(View view) {
        if (!(view instanceof TextView)) {
            view = txtContent;
            txtContent.setSelection(txtContent.getText().length());
        }
        view.requestFocus();
        imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public void onBackClick(View view) {
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        this.onBackPressed();
    }

    public void showDreamChooser(View view) {
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        DreamChooserActivity.startActivity(this);
    }

    /**
     * Pictures can go only into the focused content field, and at most three may be present at
     * once.
     */
    public void showImageChooser(View view) {
        if (txtContent.isFocused()) {
            if (pictureMap.size() >= 3) {
                ToastUtil.showWarningToast(this, R.string.article_picture_limit_info);
            } else {
                imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
                // The arguments 1 and 0.0F are passed on as given to the album screen, whose
                // result returns with REQUEST_CODE_PICTURE_CHOSEN.
                TenYearsAlbumActivity.startActivity(this, 1, 0.0F);
            }
        } else {
            ToastUtil.showWarningToast(this, R.string.can_not_insert_picture_into_title);
        }
    }

    public void onNextClick(View view) {
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        if (validateInput()) {
            glassView.start(ResourceUtil.getString(this, R.string.submiting));
            // Snapshots the content with its tags still in it; uploadImages later swaps each tag
            // for HTML in this copy.
            content = txtContent.getText().toString();
            if (!pictureMap.isEmpty()) {
                // The path array keeps pictureMap's insertion order, and uploadImages maps
                // returned URLs back to pictures by this same index.
                String[] imagePaths = new String[pictureMap.size()];
                pictureMap.keySet().toArray(imagePaths);
                uploadImages(imagePaths);
            } else {
                publish();
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported; resource ids are positive, so 0
     * means every check passed.
     */
    private boolean validateInput() {
        int infoId = 0;
        if (dream == null) {
            infoId = R.string.feed_must_has_dream;
        } else if (CommonUtil.isEmptyCharSequence(txtTitle.getText())) {
            infoId = R.string.article_has_no_title;
        } else if (CommonUtil.isEmptyCharSequence(txtContent.getText())) {
            infoId = R.string.feed_must_has_desc;
        }
        if (infoId > 0) {
            ToastUtil.showWarningToast(this, infoId);
        }
        return infoId == 0;
    }

    private void uploadImages(final String[] imagePaths) {
        MultiImageUploadTask task = new MultiImageUploadTask(new MultiImageUploadTask.MultiUploadListener() {
            String progressFormat = ResourceUtil.getString(PublishArticleActivity.this, R.string.uploading_image_format);

            @Override
            public void onUploadFinished(String[] urls, boolean canceled, boolean allFinished) {
                // The URLs are taken to line up with imagePaths by index, so the n-th URL is
                // matched to the n-th local path.
                if (allFinished) {
                    String imageContentFormat = ResourceUtil.getString(PublishArticleActivity.this, R.string.article_pic_html);
                    int index = 0;
                    for (String url : urls) {
                        PictureProperties properties = pictureMap.get(imagePaths[index++]);
                        String remotePath = "http://images.example" + url;
                        String pictureName = new File(properties.getLocaPath()).getName();
                        // The article_pic_html format gets the file name as {0} and the remote URL
                        // as {1}; the remote URL is a fixed host prefix plus the returned path.
                        String pictureHtml = MessageFormat.format(imageContentFormat, pictureName, remotePath);
                        content = content.replace(properties.getTag(), pictureHtml);
                    }
                    publish();
                } else {
                    // A cancelled upload ends quietly, while a failed one shows a warning; in both
                    // cases the overlay closes and nothing is published.
                    if (!canceled) {
                        ToastUtil.showWarningToast(PublishArticleActivity.this, R.string.upload_image_failed);
                    }
                    glassView.stop();
                }
            }

            @Override
            public void onProgressUpdate(int finishedCount) {
                // Example: with three pictures, the second finished upload shows progress 2 of 3
                // through the uploading_image_format string.
                glassView.setInfo(MessageFormat.format(progressFormat, finishedCount, imagePaths.length), false);
            }
        });
        try {
            task.execute(imagePaths);
        } catch (Throwable e) {
            glassView.stop();
        }
    }

    private void publish() {
        // Turns plain text into simple HTML: each newline becomes <br> and a leading <p> is added;
        // newlines inside unreplaced tags are converted too.
        content = "<p>" + content.replaceAll("\n","<br>");
        String title = txtTitle.getText().toString();
        String dreamId = String.valueOf(dream.getId());
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_article_add);
        // Values are filled in the order token, dream id, title, content, which must match the
        // argument order in action_article_add.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), dreamId, title, content);
        ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>() {
            @Override
            public void onSuccess(ApiAction<RootObject> action, ApiResponse<RootObject> response) {
                glassView.stop();
                ToastUtil.showSuccessToast(PublishArticleActivity.this, R.string.publish_success);
                // The detail fetch and broadcast run on their own; finish is called right after
                // without waiting for them.
                loadDetailAndSendMessage(response.getData().getId());
                finish();
            }
        }, new ApiAction.OnFailListener<RootObject>() {
            @Override
            public void onFail(ApiAction<RootObject> action) {
                glassView.stop();
            }

            @Override
            public void onEmpty(ApiAction<RootObject> action) {
                // An empty response counts as a failure, so the overlay is simply closed.
                onFail(action);
            }
        });
        action.execute(new TypeReference<ApiResponse<RootObject>>() {
        });
    }

    private void loadDetailAndSendMessage(int id) {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feed_detail, "articleDetail");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));
        ApiAction<Article> action = new ApiAction<Article>(this, actionProperty, new ApiAction.OnSuccessListener<Article>() {

            @Override
            public void onSuccess(ApiAction<Article> action, ApiResponse<Article> response) {
                Article responseData = response.getData();
                // Strips every HTML tag so the feed preview built from this article carries plain
                // text only.
                responseData.setText(responseData.getText().replaceAll("<[^<>]+>", ""));
                Feed feedData = Feed.createFeed(responseData);
                // Broadcasts a FeedAdded intent carrying the new feed and this class's name as its
                // source, so listeners can tell where it came from.
                Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedAdded.name());
                broadcastData.putExtra("feed", feedData);
                broadcastData.putExtra("broadcast_source", PublishArticleActivity.class.getName());
                sendBroadcast(broadcastData);
            }
        }, null);
        // This is a background refresh after publishing, so request errors are not shown to the
        // user.
        action.setShowErrorInfo(false);
        action.execute(new TypeReference<ApiResponse<Article>>() {
        });
    }

    private void loadDreamDetail(int id) {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feed_detail, "dreamDetail");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));
        ApiAction<Dream> action = new ApiAction<Dream>(this, actionProperty, new ApiAction.OnSuccessListener<Dream>() {

            @Override
            public void onSuccess(ApiAction<Dream> action, ApiResponse<Dream> response) {
                Dream responseData = response.getData();
                if (btnDream.getText().length() == 0) {
                    btnDream.setText(responseData.getTitle());
                }
            }
        }, null);
        action.setShowErrorInfo(false);
        action.execute(new TypeReference<ApiResponse<Dream>>() {
        });
    }

    /**
     * Returns without changes when the bitmap cannot be decoded, leaving the text and both maps as
     * they were.
     */
    private void insetImage(int position, String imagePath, TextView textView) {
        Bitmap bitmap = ResourceUtil.getBitmapFromPath(imagePath);
        if (bitmap != null) {
            PictureProperties properties = new PictureProperties();
            properties.setLocaPath(imagePath);
            properties.setTag(MessageFormat.format(IMAGE_TAG_FORMAT, imageIndex));
            properties.setBitmap(bitmap);
            // Both maps are filled before the text changes; the insert triggers onTextChanged,
            // which then finds the new tag in the text and keeps the entry.
            pictureMap.put(imagePath, properties);
            pictureTagMap.put(properties.getTag(), properties);
            ++imageIndex;
            Editable text = textView.getEditableText();
            SpannableString spannableString = new SpannableString(properties.getTag());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // Width available for the picture is the screen width minus the view's horizontal
            // margins and padding.
            int deltaWidth = lp.leftMargin + lp.rightMargin
                    + textView.getPaddingLeft() + textView.getPaddingRight();
            int width = CommonUtil.getScreenWidth(this) - deltaWidth;
            // Height keeps the aspect ratio: an 800x600 bitmap in a 1020px width gives 600/800 *
            // 1020 = 765px.
            int height = (int) (((float) bitmap.getHeight() / bitmap.getWidth()) * width);
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setBounds(0, 0, width, height);
            // The span covers the whole tag, so the tag's characters show as the picture and
            // deleting any of them breaks the tag.
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.insert(position, spannableString);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Collects paths first and removes them in a second loop, because removing from pictureMap
        // while iterating its key set would throw.
        List<String> deletedImagePaths = new ArrayList<String>();
        for (String localPath : pictureMap.keySet()) {
            PictureProperties properties = pictureMap.get(localPath);
            // An entry is dropped as soon as its full tag text no longer appears anywhere in the
            // content, even if only one character of it was deleted.
            if (!String.valueOf(s).contains(properties.getTag())) {
                deletedImagePaths.add(localPath);
                pictureTagMap.remove(properties.getTag());
            }
        }
        for (String localPath : deletedImagePaths) {
            PictureProperties properties = pictureMap.remove(localPath);
            properties.recycleBitmap();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
