/*
 * Shows a user's profile and, for the signed-in user, lets it be edited and submitted. onCreate
 * builds the setting rows, copies the User passed in the intent into them through fillValues, and
 * chooses read-only or edit mode. In edit mode, clicks open choosers, a motto input page, the
 * avatar editor or the album, and their results are written into the user object and redrawn into
 * the rows. The OK button first switches to edit mode; on a later press it validates, uploads a
 * newly picked background if there is one, and submits through an API action whose success updates
 * the cached user, broadcasts the change and closes the page. A receiver registered in onCreate
 * and removed in onDestroy reloads the avatar when another screen updates the current user.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.Avatar;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.SingleChooserDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;
import me.tenyears.futureline.views.SettingItemTextView;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * 用户设置页面。
 */
public class PersonalInfoActivity extends TenYearsActivity implements View.OnClickListener,
        SingleChooserDialog.OnChosenListener,
        ApiAction.OnSuccessListener<Object>,
        ApiAction.OnFailListener<Object> {

    /**
     * Log tag used when unregistering the receiver fails in onDestroy.
     */
    private static final String TAG = PersonalInfoActivity.class.getSimpleName();

    /**
     * Opens the page with no custom title and a plain start rather than one that expects a result.
     */
    public static void startActivity(Activity currentActivity, User user, boolean readonly) {
        startActivity(currentActivity, user, readonly, false, false);
    }

    public static void startActivity(Activity currentActivity, User user,
                                     boolean readonly, boolean byAuto, boolean forResult) {
        // A null user starts nothing, so the caller gets no page and no error.
        if (user != null) {
            Intent intent = new Intent(currentActivity, PersonalInfoActivity.class);
            intent.putExtra("readonly", readonly);
            intent.putExtra("user", user);
            // Stores the string resource ID; setReadonly reads it back and, when it is non-zero,
            // uses it as the title and never considers the first-time guide.
            if (byAuto) intent.putExtra("title", R.string.fill_user_profile_first);
            // With forResult the caller receives the outcome under request code 4 in its own
            // onActivityResult.
            if (forResult)
                currentActivity.startActivityForResult(intent, 4);
            else
                currentActivity.startActivity(intent);

            // Called after the start so the right-to-left slide applies to this transition; finish
            // plays the mirrored animation.
            currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
        }
    }

    private InputMethodManager imManager;//软键盘管理所用
    private View contentView;//当前Activity的根视图
    private TextView txtTitle;//标题
    private TextView btnOk;//设置或编辑按钮
    private ImageView imgUserHeader;//用户头像
    private SettingItemLayout itemNickname;//昵称项视图
    private SettingItemLayout itemGender;//性别项视图
    private SettingItemLayout itemAddress;//地址项视图
    private SettingItemLayout itemAge;//年龄项视图
    private SettingItemLayout itemCDesc;//当前印象项视图
    private SettingItemLayout itemFDesc;//未来印象项视图
    private SettingItemLayout itemMotto;//格言项视图
    private ImageView imgUserBg;//用户背景图

    private SettingItemButton btnGender;//性别按钮，编辑时使用
    private SettingItemButton btnAge;//年龄按钮，编辑时使用
    private SettingItemTextView btnMotto;//格言按钮，编辑时使用

    /**
     * A non-null value means a new background was picked in this session; onOkClick then uploads
     * it before submitting, and onDestroy recycles it.
     */
    private Bitmap userBg;//用户背景图对应的Bitmap
    private String userBgPath;//用户背景图本地路径
    private Rect userBgCropRect;//用户背景图裁剪信息

    private View imgUserBgCamera;//用户背景修改按钮视图
    private ImageView imgHeaderCamera;//用户头像修改按钮视图

    /**
     * Replaced on each age or gender click and dismissed in onPause.
     */
    private SingleChooserDialog chooserDialog = null;
    /**
     * Remembers which chooser is open so onChosen knows whether the picked index is an age or a
     * gender.
     */
    private InputTarget inputTarget;
    /**
     * Mirrors the last setReadonly call; onClick ignores every click while it is true, and
     * onOkClick uses it to switch modes.
     */
    private boolean readonly;
    private BroadcastReceiver broadcastReceiver;

    private GlassView glassView;
    /**
     * Deserialized from the intent in onCreate; edits are written into this object, and it is what
     * gets submitted and broadcast. A UserUpdated broadcast replaces it with the cached current
     * user.
     */
    private User user;

    @Override
    @SuppressLint("RtlHardcoded")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_personal_info);

        int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(this);
        // Each row is registered with this group through the reset helpers, and the group is laid
        // out once in the posted runnable below.
        final SettingItemLayout.SettingItemGroup itemGroup = new SettingItemLayout.SettingItemGroup();

        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnOk = (TextView) findViewById(R.id.btnOk);
        glassView = (GlassView) findViewById(R.id.glassView);
        contentView = CommonUtil.getContentView(this);

        itemNickname = (SettingItemLayout) findViewById(R.id.itemNickname);
        itemGender = (SettingItemLayout) findViewById(R.id.itemGender);
        itemAddress = (SettingItemLayout) findViewById(R.id.itemAddress);
        itemAge = (SettingItemLayout) findViewById(R.id.itemAge);
        itemCDesc = (SettingItemLayout) findViewById(R.id.itemCDesc);
        itemFDesc = (SettingItemLayout) findViewById(R.id.itemFDesc);
        itemMotto = (SettingItemLayout) findViewById(R.id.btnMotto);
        imgUserBg = (ImageView) findViewById(R.id.imgUserBg);
        imgUserHeader = (ImageView) findViewById(R.id.imgUserHeader);
        imgHeaderCamera = (ImageView) findViewById(R.id.imgHeaderCamera);
        imgUserBgCamera = findViewById(R.id.imgUserBgCamera);

        // The assignments inside these init calls create the motto text view and the two choice
        // buttons and keep references for later reads and for the identity checks in onClick.
        itemMotto.init(R.string.motto, btnMotto = new SettingItemTextView(this, TenYearsConst.SettingItemPosition.Single));
        itemGender.init(R.string.gender, btnGender = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));
        itemAge.init(R.string.age, btnAge = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));

        itemNickname.setPosition(TenYearsConst.SettingItemPosition.First);
        itemFDesc.setPosition(TenYearsConst.SettingItemPosition.Last);
        itemMotto.setPosition(TenYearsConst.SettingItemPosition.Single);

        //重置所有项视图的样式
        resetEditor(itemGroup, itemNickname, R.string.nickname, 16);
        resetButton(itemGroup, itemGender, btnGender, false);
        // Per resetEditor's contract these limits are bytes: 16 for the nickname, 20 for the
        // address and both impression rows.
        resetEditor(itemGroup, itemAddress, R.string.address, 20);
        resetButton(itemGroup, itemAge, btnAge, false);
        resetEditor(itemGroup, itemCDesc, R.string.current_desc, 20);
        resetEditor(itemGroup, itemFDesc, R.string.future_desc, 20);
        // Only the motto row draws a right arrow; tapping it opens a separate input page instead
        // of a chooser.
        resetTextView(itemGroup, itemMotto, btnMotto, true);

        //重置格言的换行间距及上下Margin
        btnMotto.setLineSpacing(CommonUtil.dp2pxInt(this, 3), 1);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnMotto.getLayoutParams();
        lp.topMargin = lp.bottomMargin = CommonUtil.dp2pxInt(this, 5);

        //重置顶部需要占据状态栏的顶部视图高度
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));

        //重置用户背景图和头像上的Margin
        ((ViewGroup.MarginLayoutParams) findViewById(R.id.userHeaderView).getLayoutParams()).topMargin = statusBarHeight;

        // setReadonly reassigns both listeners shortly after and removes them in read-only mode.
        imgUserBg.setOnClickListener(this);
        imgUserHeader.setOnClickListener(this);

        user = (User) getIntent().getSerializableExtra("user");

        View topBgView = findViewById(R.id.topBgView);
        int topBgViewWidth = CommonUtil.getScreenWidth(this);
        // The height is the screen width times 0.618 plus the image's bottom margin, and the
        // status bar height is added below. Example: a 1080 px width gives 667 after truncation;
        // with a 40 px margin and a 60 px status bar the view becomes 767 px tall.
        int topBgViewHeight = (int) (topBgViewWidth * 0.618f) +
                ((ViewGroup.MarginLayoutParams) imgUserBg.getLayoutParams()).bottomMargin;

        topBgView.getLayoutParams().height = topBgViewHeight + statusBarHeight;

        // Only the owner of the profile sees the OK button, so other users' profiles stay
        // view-only.
        if (RuntimeInfo.isSelf(this, user.getId())) btnOk.setVisibility(View.VISIBLE);
        // Posted to the content view's queue so the group layout and image loads run after
        // onCreate returns, once the views are attached.
        CommonUtil.getContentView(this).post(new Runnable() {
            @Override
            public void run() {
                itemGroup.doLayout(false);
                ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
                ResourceUtil.loadImage(imgUserBg, user.getImage(), 0, 0);
            }
        });

        // Comes after the findViewById calls and the user read, because setReadonly touches the
        // rows and checks user.getId for the guide.
        setReadonly(getIntent().getBooleanExtra("readonly", false));
        // Values are filled after the mode is set; fillValues runs again after every chooser or
        // motto result.
        fillValues();

        //注册广播接收器
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        // Only the UserUpdated action reaches parseBroadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.UserUpdated.name());
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //处于可见状态时dialog才是显示的
        if (chooserDialog != null) chooserDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped so a failed unregister does not stop the rest of teardown; the error is only
            // logged.
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        broadcastReceiver = null;
        super.onDestroy();
        // The background bitmap is recycled once the activity is destroyed, and only if this
        // activity still holds one from the album result.
        if (userBg != null && !userBg.isRecycled()) userBg.recycle();
    }

    private void parseBroadcast(Context context, Intent intent) {
        // Reacts only when this page shows the signed-in user and the broadcast was not tagged
        // with this class's name, so the broadcast sent by this class's own onSuccess is skipped.
        // On UserUpdated the user field becomes the cached current user and only the avatar is
        // reloaded; the text rows keep their contents.
        if (RuntimeInfo.isSelf(this, user.getId())) {
            String source = intent.getStringExtra("broadcast_source");
            if (!getClass().getName().equals(source)) {
                TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
                if (action == TenYearsConst.BroadcastAction.UserUpdated) {
                    user = RuntimeInfo.getCurrentUser(this);
                    ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0, true, true);
                }
            }
        }
    }

    /**
     * 重置给定编辑项视图的样式
     *
     * @param itemGroup   当前Activity所有Item的容器
     * @param item        编辑项容器
     * @param labelResid  编辑项标签资源ID
     * @param maxInputLen 最大可编辑的字节数
     */
    private void resetEditor(SettingItemLayout.SettingItemGroup itemGroup, SettingItemLayout item,
                             int labelResid, int maxInputLen) {
        // Plain text input with the given length limit; setReadonly later sets the input type to 0
        // on these editors in read-only mode.
        item.init(labelResid, 0, InputType.TYPE_CLASS_TEXT, maxInputLen);
        item.getEditor().setTextColor(ResourceUtil.getColor(this, R.color.all_9));
        // Adding the row to the group is what includes it in the group's doLayout.
        itemGroup.addItem(item);
    }

    /**
     * 重置给定文本视图的样式
     *
     * @param itemGroup       编辑项容器
     * @param item            文本视图容器
     * @param textView        文本视图
     * @param drawRightArrow  是否在右侧绘制箭头
     */
    @SuppressLint("RtlHardcoded")
    private void resetTextView(SettingItemLayout.SettingItemGroup itemGroup, SettingItemLayout item,
                               SettingItemTextView textView, boolean drawRightArrow) {
        // resetTextView and resetButton apply the same styling; both the row and its inner view
        // get this activity as click listener, and onClick treats either as the same target.
        textView.setDrawBackgroundAndLine(false);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(ResourceUtil.getColor(this, R.color.all_9));
        textView.setDrawRightArrow(drawRightArrow);
        item.setBackgroundResource(R.drawable.white_item_bg);
        textView.setOnClickListener(this);
        item.setOnClickListener(this);
        itemGroup.addItem(item);
    }

    /**
     * 重置给定按钮的样式
     *
     * @param itemGroup       编辑项容器
     * @param item            按钮容器
     * @param button          按钮
     * @param drawRightArrow  是否在右侧绘制箭头
     */
    @SuppressLint("RtlHardcoded")
    private void resetButton(SettingItemLayout.SettingItemGroup itemGroup, SettingItemLayout item,
                             SettingItemButton button, boolean drawRightArrow) {
        button.setDrawBackgroundAndLine(false);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setTextColor(ResourceUtil.getColor(this, R.color.all_9));
        button.setDrawRightArrow(drawRightArrow);
        item.setBackgroundResource(R.drawable.white_item_bg);
        button.setOnClickListener(this);
        item.setOnClickListener(this);
        itemGroup.addItem(item);
    }

    /**
     * 根据是否只读设置显示与否,同时隐藏或显示编辑按钮和摄像头按钮
     *
     * @param readonly 是否只读
     */
    private void setReadonly(boolean readonly) {
        // Stored first because onClick and onOkClick branch on this field.
        this.readonly = readonly;

        // 0 is InputType's TYPE_NULL, so the four text editors accept no typing while read-only.
        int defaultInputType = readonly ? 0 : InputType.TYPE_CLASS_TEXT;
        itemNickname.getEditor().setInputType(defaultInputType);
        itemAddress.getEditor().setInputType(defaultInputType);
        itemCDesc.getEditor().setInputType(defaultInputType);
        itemFDesc.getEditor().setInputType(defaultInputType);
        itemGender.setEnabled(!readonly);
        btnGender.setEnabled(!readonly);
        itemAge.setEnabled(!readonly);
        btnAge.setEnabled(!readonly);
        itemMotto.setEnabled(!readonly);
        btnMotto.setEnabled(!readonly);
        // The camera badges appear only in edit mode, matching the image click listeners set
        // below.
        imgHeaderCamera.setVisibility(readonly ? View.GONE : View.VISIBLE);
        imgUserBgCamera.setVisibility(readonly ? View.GONE : View.VISIBLE);

        ((RoundImageView) imgUserHeader).setOverlayDrawable(
                new ColorDrawable(readonly ? Color.TRANSPARENT :
                        ResourceUtil.getColor(this, R.color.edit_overlay)));
        // Without listeners the images ignore taps in read-only mode; onClick also checks
        // readonly.
        imgUserBg.setOnClickListener(readonly ? null : this);
        imgUserHeader.setOnClickListener(readonly ? null : this);
        // The same button serves as edit and save; onOkClick tells the two apart by the readonly
        // field.
        btnOk.setText(readonly ? R.string.edit : R.string.save);

        // A title passed through startActivity's byAuto path takes priority, and in that case the
        // guide is not considered.
        int titleResid = getIntent().getIntExtra("title", 0);
        if (titleResid != 0) {
            txtTitle.setText(titleResid);
        } else {
            txtTitle.setText(readonly ? R.string.personal_info : R.string.personal_setting);

            //如果是自己的个人信息且尚未完成过指导,就显示用户设置操作指导
            if (RuntimeInfo.isSelf(this, user.getId())) {
                // The preference is keyed by this class name; any non-empty value, such as the one
                // setGuideFinish writes, means the guide has already been completed.
                String showInfo = RuntimeInfo.getPreferenceValue(this, "pref_guide_show", getClass().getName());
                if(TextUtils.isEmpty(showInfo)) {
                    initTutorialEditInfo();
                }
            }
        }
    }

    /**
     * 填充视图控件显示对应用户属性信息
     */
    private void fillValues() {
        // A null user leaves the rows untouched. Every row is rewritten from the user object, so
        // text typed but not yet copied back by saveValue would be overwritten.
        if (user != null) {
            itemNickname.setText(user.getUsername());
            btnGender.setText(TenYearsUtil.getGenderString(this, user.getGender()));
            itemAddress.setText(user.getCity());
            btnAge.setText(String.valueOf(user.getAge()));
            itemCDesc.setText(user.getCurrentDesc());
            itemFDesc.setText(user.getFutureDesc());
            btnMotto.setText(user.getMotto());
        }
    }

    /**
     * 保存用户填写属性项
     */
    private void saveValue() {
        // Copies only the four free-text rows into the user, trimmed at both ends; gender, age and
        // motto are written into the user directly by onChosen and onActivityResult.
        user.setUsername(CommonUtil.trimBoth(itemNickname.getText().toString()));
        user.setCity(CommonUtil.trimBoth(itemAddress.getText().toString()));
        user.setCurrentDesc(CommonUtil.trimBoth(itemCDesc.getText().toString()));
        user.setFutureDesc(CommonUtil.trimBoth(itemFDesc.getText().toString()));
    }

    /**
     * 显示或隐藏输入法
     *
     * @param view 可输入的视图,为空时表示隐藏输入法,非空时表示对该视图弹出输入法
     */
    private void hideOrShowSoftInput(View view) {
        // A null view hides the keyboard using the root view's window token; otherwise SHOW_FORCED
        // opens it for the given view.
        if (view == null) {
            imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        } else {
            imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 验证输入是否合法
     *
     * @return 当输入项全部合法时返回true，否则返回false
     */
    private boolean validateInput() {
        // Holds the first invalid input found; it stays null only when every check passes.
        TextView focusNeededInput = null;
        //检查昵称是否为空
        if (CommonUtil.isEmptyCharSequence(itemNickname.getText()))
            focusNeededInput = itemNickname.getEditor();
            //检查地址是否为空
        else if (CommonUtil.isEmptyCharSequence(itemAddress.getText()))
            focusNeededInput = itemAddress.getEditor();
            //检查当前印象是否为空
        else if (CommonUtil.isEmptyCharSequence(itemCDesc.getText()))
            focusNeededInput = itemCDesc.getEditor();
            //检查未来印象是否为空
        else if (CommonUtil.isEmptyCharSequence(itemFDesc.getText()))
            focusNeededInput = itemFDesc.getEditor();
        else {
            //检查年龄
            int age = 0;
            // Empty or non-numeric age text makes parseInt throw and leaves age at 0, which fails
            // the check below just like a parsed 0.
            try {
                age = Integer.parseInt(btnAge.getText().toString());
            } catch (Exception ignored) {
            }
            if (age <= 0) {
                focusNeededInput = btnAge;
                ToastUtil.showWarningToast(this, R.string.age_incorrect);
            }
        }
        // Only a fully valid form is copied into the user. An invalid text row gets the
        // incomplete-info toast, focus and the keyboard; the age button only gets the age toast
        // shown above.
        if (focusNeededInput == null) saveValue();
        else if (focusNeededInput instanceof EditText) {
            ToastUtil.showWarningToast(this, R.string.personal_info_incomplete);
            //使输入法框弹出并获取焦点
            if (focusNeededInput instanceof EditText) {
                focusNeededInput.requestFocus();
                hideOrShowSoftInput(focusNeededInput);
            }
        }

        // Example: nickname filled but address empty focuses the address editor and returns false,
        // and the later rows are not checked.
        return focusNeededInput == null;
    }

    @Override
    public void finish() {
        // Applies the left-to-right exit animation to every close, including the one after a
        // successful save.
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    /**
     * 顶部中间设置或编辑按钮的单击事件处理方法
     * 如果当前置于只读状态,则改变为编辑模式,否则当所有信息都填写合法后提交或保存用户信息
     *
     * @param view 按钮的视图
     */
    public void onOkClick(View view) {
        // The first press after a read-only start only switches to edit mode; nothing is
        // submitted.
        if (readonly) setReadonly(false);
        else if (validateInput()) {
            //隐藏输入法
            hideOrShowSoftInput(null);

            //加载动画显示
            glassView.start(ResourceUtil.getString(this, R.string.submiting));

            // With a new background the upload runs first and its callback calls submitUser;
            // otherwise the profile is submitted at once. The loading view started above is
            // stopped on each failure path, and success finishes the page.
            if (userBg != null) uploadUserBg();
            else submitUser();
        }
    }

    /**
     * 上传用户背景图片
     */
    private void uploadUserBg() {
        ImageUploadTask task = new ImageUploadTask(new ImageUploadTask.OnUploadFinishedListener() {
            @Override
            public void onUploadFinished(String url, boolean canceled) {
                // A returned path is prefixed with a fixed host and stored as the user's image
                // before submitting. A null url stops the loading view, with a warning toast only
                // when the upload was not canceled.
                if (url != null) {
                    user.setImage("http://media.example" + url);
                    submitUser();
                } else {
                    if (!canceled) ToastUtil.showWarningToast(me.tenyears.futureline.PersonalInfoActivity.this,
                            R.string.upload_image_failed);
                    glassView.stop();
                }
            }
        });
        // The crop rectangle and the path both come from the album result stored in
        // onActivityResult.
        task.setCropRect(userBgCropRect);
        task.execute(userBgPath);
    }

    /**
     * 提交用户信息
     */
    private void submitUser() {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_user_settings);
        // Values go in the order token, username, image, gender, age, city, current description,
        // future description, motto, with the numeric fields turned into strings. This activity is
        // passed as both listeners, so the result lands in onSuccess, onFail or onEmpty below.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
                user.getUsername(), user.getImage(), String.valueOf(user.getGender()),
                String.valueOf(user.getAge()),
                user.getCity(), user.getCurrentDesc(), user.getFutureDesc(), user.getMotto());
        ApiAction<Object> action = new ApiAction<>(this, actionProperty, this, this);
        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the user object has no non-blank username. onClick copies the
        // editors into the user, so typing a nickname and then tapping another row is enough to
        // pass. Example: with the editor empty the empty-username hint is shown; with "abc" typed
        // but not yet copied the not-saved hint is shown.
        String username = user.getUsername();
        if (username == null || username.trim().isEmpty()) {
            username = CommonUtil.trimBoth(itemNickname.getText().toString());
            int infoResid = username.isEmpty() ?
                    R.string.empty_username_hint : R.string.username_not_save_hint;
            ToastUtil.showWarningToast(this, infoResid);
        } else super.onBackPressed();
    }

    /**
     * 顶部左侧后退按钮单击事件回调方法
     *
     * @param view 按钮的视图
     */
    public void onBackClick(View view) {
        // Routes the on-screen back button through the same username check.
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result leaves the state untouched.
        if (resultCode == RESULT_OK) {
            //格言编辑返回
            if (requestCode == 10000) {
                // The code treats request 10000 as the motto result; the returned text replaces
                // the motto, even when empty, since the input page allows empty text, and
                // fillValues redraws every row.
                String text = data.getStringExtra("input");
                user.setMotto(text);
                fillValues();
            }
            //用户背景结束返回
            else if (requestCode == CommonConst.REQUEST_CODE_PICTURE_CHOSEN) {
                //从缓存中获得Bitmap数据
                String dataKey = data.getStringExtra("DataKey");
                // removeData takes the bitmap out of the cache, so this activity now owns it and
                // recycles it in onDestroy.
                Bitmap croppedImage = (Bitmap) RuntimeCache.removeData(dataKey);

                // A missing cache entry keeps the previous background and its upload data
                // unchanged.
                if (croppedImage != null) {
                    userBg = croppedImage;
                    userBgPath = data.getStringExtra("picture_path");
                    userBgCropRect = data.getParcelableExtra("crop_rect");
                    imgUserBg.setImageBitmap(userBg);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // In read-only mode every click is ignored.
        if (!readonly) {
            // Copies typed text into the user first, because each chooser or motto result ends in
            // fillValues, which rewrites every row from the user.
            saveValue();

            //年龄
            if (view == btnAge || view == itemAge) {
                inputTarget = InputTarget.Age;

                int currentAge = user.getAge();
                String[] ages = TenYearsUtil.createAges(99);//最高99岁
                String title = ResourceUtil.getString(this, R.string.age);
                chooserDialog = new SingleChooserDialog(this, title, ages, 0);
                chooserDialog.setOnChosenListener(this);
                // The current age is preselected by its text.
                chooserDialog.show(String.valueOf(currentAge));
            }
            //性别
            else if (view == btnGender || view == itemGender) {
                inputTarget = InputTarget.Gender;

                String content = ResourceUtil.getString(this, R.string.gender_list);
                String[] genders = content.split(",");
                String title = ResourceUtil.getString(this, R.string.gender);
                chooserDialog = new SingleChooserDialog(this, title, genders, 0);
                chooserDialog.setOnChosenListener(this);
                // The current gender is preselected by its display string, the same string
                // fillValues shows on the button.
                chooserDialog.show(TenYearsUtil.getGenderString(this, user.getGender()));
            }
            //格言
            else if (view == btnMotto || view == itemMotto) {
                //转向以接收用户输入的界面
                SettingInputActivity.InputParams params = new SettingInputActivity.InputParams();
                String hintFormat = ResourceUtil.getString(this, R.string.input_hint_format);
                String keyName = ResourceUtil.getString(this, R.string.motto);

                // The motto page starts with the current motto, allows 28 bytes on a single line,
                // and its text comes back through onActivityResult.
                params.setContent(user.getMotto());
                params.setMaxInputBytes(28);
                params.setSingleLine(true);
                //输入框提示
                params.setHint(MessageFormat.format(hintFormat, params.getMaxInput(), keyName));
                //"完成"按钮显示文本
                params.setOkButtonTextId(R.string.finish);
                params.setTitleId(R.string.motto);
                //允许为空
                params.setAllowEmpty(true);

                SettingInputActivity.startActivity(this, params);
            }
            //用户头像编辑
            else if (view == imgUserHeader) {
                // Fetches the current avatar data first, and on success opens AvatarEditActivity
                // with it.
                ActionProperty actionProperty = new ActionProperty(this, R.xml.action_avatar_get);
                actionProperty.fillArgumentValues(RuntimeInfo.getToken(this));
                ApiAction<Avatar> action = new ApiAction<>(this, actionProperty,
                        new ApiAction.OnSuccessListener<Avatar>() {
                            @Override
                            public void onSuccess(ApiAction<Avatar> action, ApiResponse<Avatar> response) {
                                AvatarEditActivity.startActivity(PersonalInfoActivity.this, response.getData());
                            }
                        }, null);
                action.execute(new TypeReference<ApiResponse<Avatar>>() {
                });
            }
            //用户背景编辑
            else if (view == imgUserBg) {
                // Opens the album; the cropped result comes back under REQUEST_CODE_PICTURE_CHOSEN
                // in onActivityResult.
                TenYearsAlbumActivity.startActivity(this, 1, 1.3333334f);
            }
        }
    }

    @Override
    public boolean onChosen(int index, String item) {
        // Chooser indexes start at 0 while ages and gender codes start at 1. Picking index 29
        // stores age 30, and picking the second gender entry, index 1, stores gender 2. The method
        // returns true in every case.
        if (inputTarget == InputTarget.Age) {
            user.setAge(index + 1);//年龄是从1岁开始的
            fillValues();
        } else if (inputTarget == InputTarget.Gender) {
            user.setGender(index + 1);
            fillValues();
        }

        return true;
    }

    @Override
    public void onFail(ApiAction<Object> action) {
        // Stops the loading view so the user can retry; the edited values stay in the user object.
        glassView.stop();
    }

    @Override
    public void onEmpty(ApiAction<Object> action) {
        // An empty response also only stops the loading view, leaving the page open.
        glassView.stop();
    }

    @Override
    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
        // The cached current user is updated before the broadcast, so receivers that read
        // RuntimeInfo, as parseBroadcast does, see the new data.
        RuntimeInfo.updateUser(this, user);

        ToastUtil.showSuccessToast(this, R.string.personal_setting_success);

        Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
        broadcastData.putExtra("user", user);
        // This tag lets parseBroadcast skip broadcasts sent by this class.
        broadcastData.putExtra("broadcast_source", getClass().getName());
        sendBroadcast(broadcastData);

        finish();
    }

    /**
     * 需要填写资料引导使用
     */
    private TourGuide editBtnHandler;
    @SuppressLint("RtlHardcoded")
    private void initTutorialEditInfo() {


        // Points at the OK button; a click on either the tooltip pointer or the overlay ends the
        // guide through editTourGuideNextStep.
        editBtnHandler = TourGuide.init(this)
                .with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip((new ToolTip())
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editTourGuideNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(this, R.string.edit_info_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(26, 5, 0, 0))
                .setOverlay((new Overlay()).setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editTourGuideNextStep();

                            }
                        })
                ).playOn(btnOk);
    }

    private void editTourGuideNextStep() {
        // Removes the guide and records completion so setReadonly does not show it again.
        editBtnHandler.cleanUp();
        setGuideFinish();
    }

    private void setGuideFinish() {
        // Writes a marker under this class name in the pref_guide_show preference; setReadonly
        // only checks that the stored value is non-empty.
        RuntimeInfo.updatePreferenceValue(this, "pref_guide_show",
                getClass().getName(), "guide_finish_tag", true);
    }

    /**
     * Marks which chooser is open, set in onClick and read in onChosen.
     */
    private enum InputTarget {Gender, Age}
}
