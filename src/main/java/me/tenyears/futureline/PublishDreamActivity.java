/*
 * Collects a new dream's name, description, deadline, channel, space-separated tags, privacy flag
 * and cropped cover image, then publishes it. Each value lives in a field that is filled by
 * chooser results in onActivityResult, by onDateChosen, or by restoreDraft at startup. Leaving
 * with any content asks whether to save those fields as a JSON draft in preferences. The next
 * launch reads that draft back once and then clears it. Publishing validates the fields first,
 * then uploads the cover, then creates the dream with the returned image URL, and finally loads
 * the created dream's detail to broadcast it.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import me.tenyears.common.beans.Rectangle;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.EditTextHelper;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.EditWithLimitText;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.DateChooserDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemLayout;

/**
 * 发布梦想
 */
public class PublishDreamActivity extends TenYearsActivity implements DateChooserDialog.OnDateChosenListener {

    /**
     * Tags split from the space-separated string returned by the tag editor; null means no tags
     * were chosen.
     */
    private String[] tags;
    /**
     * Crop area chosen for the cover; it is saved into drafts and passed to the upload task so the
     * uploaded image matches the preview.
     */
    private Rect coverImageCropRect;
    /**
     * Local file path of the chosen cover picture; the upload reads it, and it is one of the
     * fields that makes a draft worth saving.
     */
    private String coverImagePath;
    /**
     * Cropped cover bitmap owned by this activity; it is recycled when replaced by a new crop and
     * again in onDestroy.
     */
    private Bitmap coverImage;
    /**
     * Stays null until a date passes onDateChosen or a draft restores it; it is sent and saved as
     * whole seconds since the epoch.
     */
    private Calendar dreamDeadline;
    private Channel channel;
    private View contentView;
    private EditText txtName;
    private EditWithLimitText txtDesc;
    private TextView txtCover, btnDate, btnChannel, btnAddTags;
    private LinearLayout tagParent;
    private ViewGroup tagView;
    private SwitchButton btnPrivate;
    private GlassView glassView;
    private ImageView imgCover;
    private DateChooserDialog dateChooserDialog;
    private InputMethodManager imManager;
    private SettingItemLayout itemPrivate;

    /**
     * 启动Activity
     *
     * @param currentActivity 当前Activity
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, PublishDreamActivity.class);
        currentActivity.startActivity(intent);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_dream);
        CommonUtil.setStatusBarColorIfSupported(this,
                ResourceUtil.getColor(this, R.color.main_blue));
        // Every chooser and button handler below uses this manager to hide the keyboard before
        // opening another screen or dialog.
        imManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.create_dream);
        Button btnOk = (Button) findViewById(R.id.btnNext);
        btnOk.setText(R.string.publish);
        btnOk.setVisibility(View.VISIBLE);
        contentView = CommonUtil.getContentView(this);
        txtName = (EditText) findViewById(R.id.txtName);
        btnDate = (TextView) findViewById(R.id.btnDate);
        txtDesc = (EditWithLimitText) findViewById(R.id.txtDesc);
        btnChannel = (TextView) findViewById(R.id.btnChannel);
        btnAddTags = (TextView) findViewById(R.id.btnAddTags);
        tagView = (ViewGroup) findViewById(R.id.tagView);
        tagParent = (LinearLayout) tagView.findViewById(R.id.tagParent);
        itemPrivate = (SettingItemLayout) findViewById(R.id.itemPrivate);
        txtCover = (TextView) findViewById(R.id.txtCover);
        glassView = (GlassView) findViewById(R.id.glassView);
        imgCover = (ImageView) findViewById(R.id.imgCover);
        TextView dreamNameLimitTv = (TextView) findViewById(R.id.dreamNameLimitTv);
        // The switch row is inflated on its own and handed to itemPrivate.init; btnPrivate keeps a
        // reference to it so saveDraft and createDream can read the privacy flag.
        View permissionView = getLayoutInflater().inflate(R.layout.switch_setting_item, null);
        btnPrivate = (SwitchButton) permissionView.findViewById(R.id.switchButton);
        itemPrivate.init(R.string.private_dream, permissionView);
        // 限制梦想名称字数
        EditTextHelper.getInstance().limitInputLength(this, txtName, dreamNameLimitTv, null, 24);
        // 限制梦想简介字数
        EditTextHelper.getInstance().limitInputLength(this, txtDesc, null, 160);
        // Runs before any fillTagValues call, so the guide button is already hidden and the tags
        // are left-aligned when tags first appear.
        resetTagView();
        // 设置choose cover图标和按钮
        Drawable cameraDrawable = ResourceUtil.getDrawable(this, R.drawable.ic_camera_add);
        cameraDrawable.setBounds(0, 0, CommonUtil.dp2pxInt(this, 47), CommonUtil.dp2pxInt(this, 34));
        txtCover.setCompoundDrawables(null, cameraDrawable, null, null);
        Drawable rightDrawable = ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
        // This one Drawable instance, with its bounds set once, is shared as the right arrow by
        // btnDate, btnChannel and btnAddTags.
        int rightDrawableSize = (int) TenYearsUtil.dp2px(this, 15);
        rightDrawable.setBounds(0, 0, rightDrawableSize, rightDrawableSize);
        itemPrivate.setPaintBorder(false);
        btnDate.setCompoundDrawables(null, null, rightDrawable, null);
        // These offsets shift the channel icon 1.5dp right and 0.5dp up; the same left offset is
        // reused for the secret icon.
        int left = CommonUtil.dp2pxInt(this, 1.5f);
        int top = -CommonUtil.dp2pxInt(this, 0.5f);
        Drawable channelDrawable = ResourceUtil.getDrawable(this, R.drawable.ic_channel_grey);
        channelDrawable.setBounds(left, top, left + CommonUtil.dp2pxInt(this, 15), top + CommonUtil.dp2pxInt(this, 13));
        btnChannel.setCompoundDrawables(channelDrawable, null, rightDrawable, null);
        Drawable tagDrawable = ResourceUtil.getDrawable(this, R.drawable.icon_tag);
        tagDrawable.setBounds(0, 0, CommonUtil.dp2pxInt(this, 18), CommonUtil.dp2pxInt(this, 19));
        btnAddTags.setCompoundDrawables(tagDrawable, null, rightDrawable, null);
        Drawable secretDrawable = ResourceUtil.getDrawable(this, R.drawable.ic_secret);
        secretDrawable.setBounds(left, 0, left + CommonUtil.dp2pxInt(this, 15), CommonUtil.dp2pxInt(this, 18));
        itemPrivate.getLabelView().setCompoundDrawablePadding(CommonUtil.dp2pxInt(this, 8));
        itemPrivate.getLabelView().setCompoundDrawables(secretDrawable, null, null, null);
        // 恢复草稿内容
        if (!restoreDraft()) {
            txtName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtName.requestFocus();
                    imManager.showSoftInput(txtName, InputMethodManager.SHOW_FORCED);
                }
            }, 200);
        }

    }

    /**
     * 重置tag view
     */
    @SuppressLint("RtlHardcoded")
    private void resetTagView() {
        // 去除引导按钮
        tagView.findViewById(R.id.btnTags).setVisibility(View.GONE);
        // 布局左对齐
        tagParent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * 填充tags值
     */
    private void fillTagValues() {
        int tagViewCount = tagParent.getChildCount();
        // Only as many tags as there are child views can be shown. With 5 child views and 7 tags,
        // the first 5 are shown. With 3 tags, 3 views are visible and 2 are GONE. Every child is
        // cast to TextView.
        int tagCount = Math.min(tagViewCount, tags == null ? 0 : tags.length);
        for (int i = 0; i < tagViewCount; i++) {
            TextView tagView = (TextView) tagParent.getChildAt(i);
            if (i < tagCount) {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(tags[i]);
            } else {
                tagView.setVisibility(View.GONE);
            }
        }
        // 若有值，则去除btnAddTag的hint
        btnAddTags.setHint(tagCount > 0 ? R.string.empty : R.string.add_tag);
    }

    @Override
    public void onBackPressed() {
        // 若无有效内容，则直接backpress
        if (!saveDraft()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 返回动画
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cover bitmap is recycled on every exit path, once the activity is destroyed, unless
        // it was already recycled.
        if (coverImage != null && !coverImage.isRecycled()) {
            coverImage.recycle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, so the previously chosen channel, tags and cover
        // stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 返回值为Channel对象
                case 1:
                    // The channel chooser returns the Channel under its lower-cased simple class
                    // name, "channel"; data and the extra are used without a null check.
                    channel = (Channel) data.getSerializableExtra(Channel.class.getSimpleName()
                            .toLowerCase());
                    btnChannel.setText(channel.getTitle());
                    break;
                // 返回值为以空格分隔的标签字符串
                case 10000:
                    String tagStr = data.getStringExtra("input");
                    // Splits on single spaces, so "run read" gives ["run", "read"]. A null string
                    // clears the tags, which hides every tag view and brings back the add-tag
                    // hint.
                    tags = tagStr == null ? null : tagStr.split(" ");
                    fillTagValues();
                    break;
                // 返回裁剪后的Bitmap
                case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
                    String dataKey = data
                            .getStringExtra("DataKey");
                    Bitmap oldCoverImage = coverImage;
                    // The cropped bitmap is passed through RuntimeCache under the key in DataKey,
                    // and removeData takes it out of the cache. When it is null, the old cover,
                    // path and crop rect are all kept.
                    Bitmap croppedImage = (Bitmap) RuntimeCache.removeData(dataKey);
                    coverImage = croppedImage != null ? croppedImage : oldCoverImage;
                    if (croppedImage != null) {
                        coverImagePath = data
                                .getStringExtra("picture_path");
                        coverImageCropRect = data
                                .getParcelableExtra("crop_rect");
                        imgCover.setImageBitmap(coverImage);
                        txtCover.setVisibility(View.GONE);
                    }
                    // The old bitmap is recycled only when a new crop actually replaced it, so the
                    // image still on screen is never recycled.
                    if (oldCoverImage != null && oldCoverImage != coverImage
                            && !oldCoverImage.isRecycled()) {
                        oldCoverImage.recycle();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 用于记录内容是否有效
     */
    private boolean saveDraft() {
        // Returns true only when a save dialog was shown; then the caller must not close the
        // activity itself.
        boolean result = false;
        final String dreamName = txtName.getText().toString().trim();
        final long deadlineSeconds = dreamDeadline == null ? 0
                : dreamDeadline.getTimeInMillis() / 1000;
        final String dreamDesc = txtDesc.getText().toString().trim();
        // Any single filled field counts as content, including a tags array that is empty; the
        // privacy switch alone does not count.
        if (channel != null || !dreamName.isEmpty() || deadlineSeconds > 0 || !dreamDesc.isEmpty()
                || tags != null || coverImagePath != null) {
            // 弹出提示框，是否保存草稿
            String title = ResourceUtil.getString(this, R.string.publish);
            String info = ResourceUtil.getString(this, R.string.whether_save_draft);
            MessageDialog.showDefaultConfirmDialog(this, title, info,
                    ResourceUtil.getString(this, R.string.save), new Runnable() {
                        @Override
                        public void run() {
                            Dream dream = new Dream();
                            dream.setTitle(dreamName);
                            dream.setDeadline(deadlineSeconds);
                            dream.setText(dreamDesc);
                            dream.setChannelObject(channel);
                            dream.setTags(tags);
                            dream.setPrivateDream(btnPrivate.isChecked());
                            dream.setLocalImage(coverImagePath);
                            // 保存裁剪的区间信息
                            dream.setCoverCropRect(Rectangle
                                    .fromRect(coverImageCropRect));
                            // The whole Dream is stored as fastjson text under the key "Dream" in
                            // the "pref_cache" preferences, which is the slot restoreDraft reads.
                            String json = JSONObject.toJSONString(dream);
                            RuntimeInfo.updatePreferenceValue(PublishDreamActivity.this,
                                    "pref_cache", Dream.class.getSimpleName(),
                                    json, true);
                            // Calling super directly skips this class's onBackPressed, which would
                            // run saveDraft and show the dialog again.
                            PublishDreamActivity.super.onBackPressed();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Leaving without saving stores nothing; any earlier draft was already
                            // cleared by restoreDraft, so none remains.
                            PublishDreamActivity.super.onBackPressed();
                        }
                    });
            result = true;
        }
        return result;
    }

    /**
     * 获取草稿中的值
     *
     * @return 若恢复了草稿则为true，否则为false
     */
    private boolean restoreDraft() {
        boolean result = false;
        String json = RuntimeInfo.getPreferenceValue(this, "pref_cache",
                Dream.class.getSimpleName());
        if (json != null && !json.isEmpty()) {
            // The stored draft is cleared as soon as it is read, so each draft is restored at most
            // once unless the user saves again on exit.
            RuntimeInfo.updatePreferenceValue(this, "pref_cache",
                    Dream.class.getSimpleName(), null, true);
            Dream dream = JSONObject.parseObject(json, Dream.class);
            Channel channel = dream.getChannelObject();
            String[] tags = dream.getTags();
            long deadline = dream.getDeadline();
            String coverImagePath = dream.getLocalImage();
            txtName.setText(dream.getTitle());
            // Moves the cursor to the end of the restored name.
            txtName.setSelection(txtName.getText().length());
            txtDesc.setText(dream.getText());
            btnPrivate.setChecked(dream.isPrivateDream());
            // A deadline of 0 means none was set. Stored seconds are multiplied back to
            // milliseconds, for example 1500000000 becomes 1500000000000.
            if (deadline > 0) {
                dreamDeadline = Calendar.getInstance();
                dreamDeadline.setTimeInMillis(deadline * 1000);
                btnDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(dreamDeadline.getTime()));
            }
            if (channel != null) {
                this.channel = channel;
                btnChannel.setText(channel.getTitle());
            }
            if (tags != null) {
                this.tags = tags;
                fillTagValues();
            }
            // The cover is restored only if the file still exists and the cropped decode returns a
            // bitmap. Otherwise the path and crop rect stay null, and validateInput asks for a new
            // cover.
            if (coverImagePath != null) {
                File coverFile = new File(coverImagePath);
                if (coverFile.exists() && coverFile.isFile()) {
                    Rectangle cropRect = dream.getCoverCropRect();
                    // 按保存的裁剪区域读取本地图像文件
                    Bitmap bitmap = ResourceUtil.getCroppedBitmap(coverImagePath, cropRect);
                    if (bitmap != null) {
                        coverImage = bitmap;
                        this.coverImagePath = coverImagePath;
                        coverImageCropRect = cropRect.toRect();
                        // Posted to imgCover's message queue, so the bitmap is shown and the
                        // placeholder hidden once the view processes its queue.
                        imgCover.post(new Runnable() {
                            @Override
                            public void run() {
                                imgCover.setImageBitmap(coverImage);
                                txtCover.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            // Any non-empty draft counts as restored even if its cover could not be reloaded, so
            // the keyboard is not forced open in that case.
            result = true;
        }
        return result;
    }

    /**
     *
     * 单击“返回”键
     *
     * @param view 响应该事件的视图
     */
    public void onBackClick(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        onBackPressed();
    }

    /**
     * 显示日期选择对话框
     *
     * @param view 点击事件源
     */
    public void showDateChooser(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        // The dialog is created once and reused. Before each show it is set to the current
        // deadline, which is null when no date has been chosen yet.
        if (dateChooserDialog == null) {
            dateChooserDialog = new DateChooserDialog(this, null);
            dateChooserDialog.setOnDateChosenListener(this);
        }
        // 获取已选择的日期值，作为显示的初始值
        dateChooserDialog.selectDate(dreamDeadline);
        dateChooserDialog.show();
    }

    /**
     * 启动ChannelChooserActivity选择频道
     *
     * @param view 点击事件源
     */
    public void showChannelChooser(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        ChannelChooserActivity.startActivity(this);
    }

    /**
     * 启动TagEditActivity ，设置梦想的标签
     *
     * @param view 点击事件源
     */
    public void showTagCreator(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        // The current tags are handed to the editor; the edited result arrives in onActivityResult
        // under request code 10000 as one space-separated string.
        TagEditActivity.startActivity(this, tags);
    }

    /**
     *
     * 启动TenYearsAlbumActivity ，选择梦想封面选择
     *
     * @param view 点击事件源
     */
    public void showCoverChooser(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        // 4f / 3f is about 1.333, the width-to-height ratio the album's cropper uses for the
        // cover.
        TenYearsAlbumActivity.startActivity(this, 1, 4f / 3f);
    }

    /**
     *
     * 点击完成按钮
     *
     * @param view 点击事件源
     */
    public void onNextClick(View view) {
        imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        // The overlay is started before the asynchronous upload. Each upload or API failure
        // callback stops it, and so does the create-success callback.
        if (validateInput()) {
            // 显示“提交中...”
            glassView.start(ResourceUtil.getString(this, R.string.submiting));
            // 上传封面
            uploadCoverImage();
        }
    }

    /**
     * 验证用户输入是否有效
     *
     * @return 若输入有效，则返回true，反之则返回false
     */
    private boolean validateInput() {
        // Checks run in a fixed order and the first missing field wins, so only one warning toast
        // appears. The cover check tests the bitmap, not the path.
        int infoId = 0;
        if (CommonUtil.isEmptyCharSequence(txtName.getText())) {
            infoId = R.string.dream_must_has_name;
        } else if (dreamDeadline == null) {
            infoId = R.string.dream_must_has_realize_time;
        } else if (CommonUtil.isEmptyCharSequence(txtDesc.getText())) {
            infoId = R.string.dream_must_has_desc;
        } else if (channel == null) {
            infoId = R.string.dream_must_has_channel;
        } else if (coverImage == null) {
            infoId = R.string.dream_no_cover_hint;
        }
        if (infoId > 0) {
            ToastUtil.showWarningToast(this, infoId);
        }
        return infoId == 0;
    }

    /**
     * 上传梦想封面
     */
    private void uploadCoverImage() {
        ImageUploadTask task = new ImageUploadTask(new ImageUploadTask.OnUploadFinishedListener() {
            @Override
            public void onUploadFinished(String remoteImagePath, boolean canceled) {
                // A null remote path means the upload failed or was canceled. A canceled upload
                // shows no toast, but the overlay is stopped in both cases.
                if (remoteImagePath != null) {
                    // 创建梦想
                    createDream("http://images.example" + remoteImagePath);
                } else {
                    if (!canceled) {
                        ToastUtil.showWarningToast(PublishDreamActivity.this,
                                R.string.upload_image_failed);
                    }
                    glassView.stop();
                }
            }
        });
        // The crop rect must be set before execute so the upload task can apply it to the file at
        // coverImagePath.
        task.setCropRect(coverImageCropRect);
        task.execute(coverImagePath);
    }

    /**
     * 创建梦想
     *
     * @param coverImagePath 封面地址
     */
    private void createDream(String coverImagePath) {
        String title = CommonUtil.trimBoth(txtName.getText().toString());
        String text = CommonUtil.trimBoth(txtDesc.getText().toString());
        // Milliseconds are converted to whole seconds to match the unit saved in drafts.
        String deadline = String.valueOf(dreamDeadline.getTimeInMillis() / 1000);
        String channelId = String.valueOf(channel.getId());
        String isPrivate = btnPrivate.isChecked() ? "1" : "0";
        String tagStr = null;
        if (tags != null && tags.length > 0) {
            // Arrays.toString(["run", "read"]) gives "[run, read]". The character class removes
            // '[', ']', ',' and also '|', which leaves "run read".
            tagStr = Arrays.toString(tags).replaceAll("[\\[|\\]|,]", "");
        }
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_add);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), title, text, coverImagePath,
                deadline, channelId, tagStr, isPrivate);

        ApiAction<RootObject> action = new ApiAction<>(this, actionProperty,
                new ApiAction.OnSuccessListener<RootObject>() {
                    @Override
                    public void onSuccess(ApiAction<RootObject> action,
                                          ApiResponse<RootObject> response) {
                        // Runs only after the server accepted the dream, so the overlay is cleared
                        // before the success toast.
                        glassView.stop();
                        // 显示“发布成功！”
                        ToastUtil.showSuccessToast(PublishDreamActivity.this, R.string.publish_success);
                        // 加载梦想详情
                        loadDetailAndSendMessage(response.getData().getId());
                        // The activity finishes right away; the detail request keeps running and
                        // sends its broadcasts from its own callback later.
                        finish();
                    }
                }, new ApiAction.OnFailListener<RootObject>() {
            @Override
            public void onFail(ApiAction<RootObject> action) {
                glassView.stop();
            }

            @Override
            public void onEmpty(ApiAction<RootObject> action) {
                // An empty response is handled like a failure, which only stops the overlay.
                onFail(action);
            }
        });

        // The response is typed as ApiResponse<RootObject>; onSuccess reads the new dream's id
        // from getData().
        action.execute(new TypeReference<ApiResponse<RootObject>>() {
        });
    }

    /**
     * 加载梦想详情，并发送广播消息
     */
    private void loadDetailAndSendMessage(final int id) {
        // The detail load sends only the token and the new dream's id.
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_feed_detail, "dreamDetail");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));

        ApiAction<RootObject> action = new ApiAction<>(this, actionProperty,
                new ApiAction.OnSuccessListener<RootObject>() {
                    @Override
                    public void onSuccess(ApiAction<RootObject> action,
                                          ApiResponse<RootObject> response) {
                        RootObject data = response.getData();
                        // Two broadcasts go out. DreamAdded carries the RootObject under "dream"
                        // and FeedAdded carries a Feed built from it under "feed". Both name this
                        // activity class in "broadcast_source".
                        Intent intent1 = new Intent(TenYearsConst.BroadcastAction.DreamAdded.name());
                        intent1.putExtra(Dream.class.getSimpleName().toLowerCase(), data);
                        intent1.putExtra("broadcast_source", PublishDreamActivity.class.getName());
                        sendBroadcast(intent1);
                        Feed feed = Feed.createFeed(data);
                        Intent intent2 = new Intent(TenYearsConst.BroadcastAction.FeedAdded.name());
                        intent2.putExtra(Feed.class.getSimpleName().toLowerCase(), feed);
                        intent2.putExtra("broadcast_source", PublishDreamActivity.class.getName());
                        sendBroadcast(intent2);
                    }
                }, null);
        // Error info is turned off and no fail listener is given, so a failed detail load sends no
        // broadcasts and shows nothing.
        action.setShowErrorInfo(false);
        action.execute(new TypeReference<ApiResponse<Dream>>() {
        });
    }

    @Override
    public boolean onDateChosen(int year, int month, int day) {
        // The dialog passes a 1-based month, so month - 1 converts it to Calendar's 0-based month.
        // The boolean result is returned to the dialog.
        boolean result = true;
        // The chosen date keeps the current time of day, because set(year, month, day) changes
        // only the date fields.
        Calendar chooseDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        chooseDate.set(year, month - 1, day);
        // The lower bound is the current moment with the HOUR, MINUTE and SECOND fields set to
        // zero. A date earlier than today falls below it and is rejected. Today's date normally
        // passes, because its current time of day lies after the zeroed reference.
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        if (chooseDate.getTimeInMillis() < today.getTimeInMillis()) {
            ToastUtil.showWarningToast(this, R.string.realize_date_incorrect);
            result = false;
        } else {
            btnDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(chooseDate.getTime()));
            // This Calendar becomes the deadline that saveDraft and createDream later convert to
            // seconds.
            dreamDeadline = chooseDate;
        }
        return result;
    }

}
