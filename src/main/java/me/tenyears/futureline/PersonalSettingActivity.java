/*
 * Shows the current user's profile as a settings form and sends edits to the server. onCreate
 * builds the rows, fills them from the cached user through fillValues, and registers a receiver
 * for user-update broadcasts. Clicks, chooser picks and activity results write into the shared
 * user field, and saveValue copies typed text into it before each action. On OK the text fields
 * are validated; a newly picked background bitmap is uploaded first if there is one, and then
 * submitUser posts every field. onSuccess stores the user locally, broadcasts the change tagged
 * with this class name, and closes the page.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.UploadImageTask;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.GlassView;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.Avatar;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.SingleChooserDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;

/**
 * 个人设置页。
 */
@SuppressLint("RtlHardcoded")
public class PersonalSettingActivity extends TenYearsActivity implements
	View.OnClickListener, SingleChooserDialog.OnChosenListener,
	ApiAction.OnSuccessListener<Object>, ApiAction.OnFailListener<Object> {
	/**
	 * Tag used only for the log call in onDestroy.
	 */
	private static final String			TAG				= PersonalSettingActivity.class
																.getSimpleName();

	/**
	 * Used by hideOrShowSoftInput to open the keyboard on a field or close it for the whole
	 * window.
	 */
	private InputMethodManager			imManager;
	/**
	 * Its window token is what hideSoftInputFromWindow needs to close the keyboard.
	 */
	private View						contentView;

	private SettingItemLayout			itemNickname;
	private SettingItemLayout			itemGender;
	private SettingItemLayout			itemAddress;
	private SettingItemLayout			itemAge;
	private SettingItemLayout			itemCDesc;
	private SettingItemLayout			itemFDesc;
	private SettingItemLayout			itemMotto;

	/**
	 * Buttons created in onCreate and placed inside their rows; onClick compares the clicked view
	 * against these references and their rows to decide what to open.
	 */
	private SettingItemButton			btnMotto;
	private SettingItemButton			btnGender;
	private SettingItemButton			btnAge;

	private RoundImageView				imgUserBg;
	private RoundImageView				imgUserHeader;
	private View						imgHeaderEdit;

	/**
	 * Shared working copy that saveValue, onChosen, onActivityResult and the upload callback all
	 * modify before submitUser sends it; a broadcast from another page replaces it.
	 */
	private User						user;
	/**
	 * Set only from a cropped-image result; non-null makes onOkClick upload it before submitting.
	 */
	private Bitmap						userBg;

	//当前选择器对应的输入目标
	private InputTarget					inputTarget;

	/**
	 * Latest chooser shown, kept so onPause can dismiss it.
	 */
	private SingleChooserDialog			chooserDialog;
	private GlassView					glassView;	//提交数据时显示玻璃板
	private BroadcastReceiver			broadcastReceiver;

	/** 
	 * 启动个人设置页。
	 */
	public static void startActivity(Activity currentActivity) {
		// Slides in from the right; finish plays the mirrored pair when leaving.
		Intent intent = new Intent(currentActivity, PersonalSettingActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft,
			R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//透明状态栏
		CommonUtil.hideStatusBarIfSupported(this);

		setContentView(R.layout.activity_personal_setting);

		//状态栏的高度
		final int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(this);

		// Every resetEditor and resetButton call adds its row here, and doLayout runs once the
		// views have been measured.
		final SettingItemLayout.SettingItemGroup itemGroup = new SettingItemLayout.SettingItemGroup();
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		glassView = (GlassView) findViewById(R.id.glassView);
		contentView = CommonUtil.getContentView(this);

		itemNickname = (SettingItemLayout) findViewById(R.id.itemNickname);
		itemGender = (SettingItemLayout) findViewById(R.id.itemGender);
		itemAddress = (SettingItemLayout) findViewById(R.id.itemAddress);
		itemAge = (SettingItemLayout) findViewById(R.id.itemAge);
		itemCDesc = (SettingItemLayout) findViewById(R.id.itemCDesc);
		itemFDesc = (SettingItemLayout) findViewById(R.id.itemFDesc);
		itemMotto = (SettingItemLayout) findViewById(R.id.btnMotto);
		imgUserBg = (RoundImageView) findViewById(R.id.imgUserBg);
		imgUserHeader = (RoundImageView) findViewById(R.id.imgUserHeader);
		imgHeaderEdit = findViewById(R.id.imgHeaderEdit);

		// Rows given a button show it as their value area; the button references are kept so
		// clicks can be matched in onClick.
		itemMotto.init(R.string.motto,
			btnMotto = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Single));
		itemGender.init(R.string.gender,
			btnGender = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));
		itemAge.init(R.string.age,
			btnAge = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));
		itemNickname.setPosition(TenYearsConst.SettingItemPosition.First);
		itemFDesc.setPosition(TenYearsConst.SettingItemPosition.Last);
		itemMotto.setPosition(TenYearsConst.SettingItemPosition.Single);

		// The last argument is a byte limit for the field: 16 for the nickname, 20 for the other
		// text rows.
		resetEditor(itemGroup, itemNickname, R.string.nickname, 16);
		resetButton(itemGroup, itemGender, btnGender, false);
		resetEditor(itemGroup, itemAddress, R.string.address, 20);
		resetButton(itemGroup, itemAge, btnAge, false);
		resetEditor(itemGroup, itemCDesc, R.string.current_desc, 20);
		resetEditor(itemGroup, itemFDesc, R.string.future_desc, 20);
		resetButton(itemGroup, itemMotto, btnMotto, true);
		itemGroup.addItem(itemMotto);

		imgUserHeader.setCircle(true);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));

		((ViewGroup.MarginLayoutParams) findViewById(R.id.userHeaderView).getLayoutParams()).topMargin = statusBarHeight;
		imgUserBg.setOnClickListener(this);
		imgHeaderEdit.setOnClickListener(this);
		imgUserHeader.setOnClickListener(this);

		//重新获取用户信息，填充控件。
		user = RuntimeInfo.getCurrentUser(this);
		final View topBgView = findViewById(R.id.topBgView);

		//背景高度为宽度的2/3，再加上状态栏高度
		CommonUtil.getContentView(this).post(new Runnable() {
			@Override
			public void run() {
				int width = topBgView.getMeasuredWidth();
				int height = (int) (1.0f * width / 1.5f);
				topBgView.getLayoutParams().height = statusBarHeight + height;
				itemGroup.doLayout(false);
				// Images load after the sizes are settled; user must be non-null here.
				ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
				ResourceUtil.loadImage(imgUserBg, user.getImage(), 0, 0);
			}
		});
		// Runs at once, before the posted Runnable, so text values appear before the images.
		fillValues();

		//注册广播
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				parseBroadcast(context, intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TenYearsConst.BroadcastAction.UserUpdated.name());
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog does not outlive the visible page.
		if (chooserDialog != null)
			chooserDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the error is logged so
		// super.onDestroy and the recycling below still run.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
		broadcastReceiver = null;
		super.onDestroy();
		// The bitmap was taken out of RuntimeCache in onActivityResult, so this page recycles it
		// when it is destroyed, whether or not it was uploaded.
		if (userBg != null && !userBg.isRecycled())
			userBg.recycle();
	}

	private void parseBroadcast(Context context, Intent intent) {
		// onSuccess tags its own broadcast with this class name, so the page ignores its own
		// update. For UserUpdated from elsewhere, only the user object and avatar are reloaded;
		// the text rows keep what is on screen.
		String source = intent.getStringExtra("broadcast_source");
		//根据广播源过滤。不接收自己发送的广播
		if (!getClass().getName().equals(source)) {
			TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
			if (action == TenYearsConst.BroadcastAction.UserUpdated) {
				user = RuntimeInfo.getCurrentUser(this);
				ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0, true, true);
			}

		}
	}

	/**
	 * 初始化各输入框。
	 */
	private void resetEditor(SettingItemLayout.SettingItemGroup itemGroup, SettingItemLayout item,
		int labelResid, int maxBytes) {
		item.init(labelResid, 0, 1, maxBytes);
		item.getEditor().setTextColor(ResourceUtil.getColor(this, R.color.all_9));
		itemGroup.addItem(item);
	}

	/**
	 * 初始化各按钮。
	 */
	private void resetButton(SettingItemLayout.SettingItemGroup itemGroup, SettingItemLayout item,
		SettingItemButton button, boolean drawRightArrow) {
		// Strips the button's own background and line so the row's background shows. The row and
		// the button both get this activity as listener, so a tap on either reaches onClick.
		button.setDrawBackgroundAndLine(false);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setTextColor(ResourceUtil.getColor(this, R.color.all_9));
		button.setDrawRightArrow(drawRightArrow);
		item.setBackgroundResource(R.drawable.setting_item_bg);
		button.setOnClickListener(this);
		item.setOnClickListener(this);
		itemGroup.addItem(item);
	}

	/**
	 * 根据当前用户信息填充视图控件。
	 */
	private void fillValues() {
		// With no user, the rows keep whatever the layout gave them.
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
	 * 当切换界面或点击确定完成时，保存用户信息到user对象中。
	 */
	private void saveValue() {
		// Copies only the four free-text fields; gender, age and motto are written into user
		// directly by their handlers. Nothing is checked here, so a call from onClick may store
		// empty strings.
		user.setUsername(itemNickname.getText().toString());
		user.setCity(itemAddress.getText().toString());
		user.setCurrentDesc(itemCDesc.getText().toString());
		user.setFutureDesc(itemFDesc.getText().toString());
	}

	/**
	 * 根据参数显示或隐藏软键盘。
	 * 
	 * @param view 为null则隐藏软键盘
	 */
	private void hideOrShowSoftInput(View view) {
		// SHOW_FORCED opens the keyboard even when the field did not get focus through a touch.
		if (view == null)
			//隐藏软键盘
			imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		else
			//显示软键盘
			imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 验证用户输入。
	 * 
	 * @return 输入完整时返回true
	 */
	private boolean validateInput() {
		// Fields are checked in screen order and the first empty one gets focus. Example: nickname
		// "a" and address "" focus the address, show the toast and return false without calling
		// saveValue.
		String nickname = itemNickname.getText().toString();
		String address = itemAddress.getText().toString();
		String cdesc = itemCDesc.getText().toString();
		String fdesc = itemFDesc.getText().toString();
		EditText focusNeededInput = null;

		if (nickname.isEmpty()) {
			focusNeededInput = itemNickname.getEditor();
		} else if (address.isEmpty()) {
			focusNeededInput = itemAddress.getEditor();
		} else if (cdesc.isEmpty()) {
			focusNeededInput = itemCDesc.getEditor();
		} else if (fdesc.isEmpty()) {
			focusNeededInput = itemFDesc.getEditor();
		}

		if (focusNeededInput != null) {
			ToastUtil.showTopToast(this, R.string.personal_info_incomplete);
			if (focusNeededInput != null) {
				focusNeededInput.requestFocus();
				hideOrShowSoftInput(focusNeededInput);
			}
		} else {
			saveValue();
		}
		return focusNeededInput == null;
	}

	@Override
	public void finish() {
		super.finish();
		// Reverse of the opening transition from startActivity.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	/**
	 * 点击头部确定按钮事件。
	 */
	public void onOkClick(View view) {
		// The glass overlay blocks input until a callback calls glassView.stop or the page
		// finishes.
		if (validateInput()) {
			hideOrShowSoftInput(null);
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			if (userBg != null)
				uploadUserBg();	//上传图片后才提交信息
			else
				submitUser();
		}
	}

	/**
	 * 上传用户背景图片。
	 */
	private void uploadUserBg() {
		// A non-null path becomes the user's image URL and then triggers the submit. With a null
		// path, the overlay is stopped; a failure toast appears only if the upload was not
		// canceled.
		UploadImageTask task = new UploadImageTask(new UploadImageTask.OnUploadFinishedListener() {
			@Override
			public void onUploadFinished(String spath, boolean canceled) {
				if (spath != null) {
					user.setImage("http://images.example" + spath);
					submitUser();
				} else {
					if (!canceled)
						ToastUtil.showTopToast(PersonalSettingActivity.this,
							R.string.upload_image_failed);
					glassView.stop();
				}
			}
		});
		task.execute(userBg);
	}

	/**
	 * 提交用户更新信息，有背景图片时在其上传成功后执行。
	 */
	private void submitUser() {
		//提交用户信息
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_user_settings);
		// Arguments go in a fixed order matched to the action's XML definition: token first, then
		// the user fields, with gender and age turned into strings.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), user.getUsername(),
			user.getImage(), String.valueOf(user.getGender()), String.valueOf(user.getAge()),
			user.getCity(), user.getCurrentDesc(), user.getFutureDesc(), user.getMotto());
		// This activity handles both the success and the failure callbacks.
		ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, this, this);
		action.execute(new TypeReference<ApiResponse<Object>>() {});
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored and the current values stay.
		if (resultCode == Activity.RESULT_OK) {
			// Request 10000 brings back the motto text under the "input" extra; fillValues then
			// redraws the rows.
			if (requestCode == 10000) {
				//设置个人签名
				String text = data.getStringExtra("input");
				user.setMotto(text);
				fillValues();
			} else if (requestCode == 1) {
				//设置个人背景图片
				String dataKey = data.getStringExtra("DataKey");
				// The bitmap is passed through RuntimeCache under a key instead of inside the
				// Intent. removeData also drops it from there.
				Bitmap croppedImage = (Bitmap) RuntimeCache.removeData(dataKey);
				// A missing bitmap leaves the earlier choice, if any, in place.
				if (croppedImage != null) {
					userBg = croppedImage;
					imgUserBg.setImageBitmap(userBg);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Runs first because onChosen and the motto result call fillValues, which rewrites every
		// row from user; without this, unsaved typing would be replaced by old values.
		saveValue();
		if (view == btnAge || view == itemAge) {
			//显示年龄选择器
			inputTarget = InputTarget.Age;
			String[] ages = TenYearsUtil.createAges(99);
			String title = ResourceUtil.getString(this, R.string.age);
			chooserDialog = new SingleChooserDialog(this, title, ages, 0);
			chooserDialog.setOnChosenListener(this);
			// Preselects the entry matching the current age string.
			chooserDialog.show(String.valueOf(user.getAge()));
		} else if (view == btnGender || view == itemGender) {
			//显示性别选择器
			inputTarget = InputTarget.Gender;
			// The gender list is a comma-separated string resource; a picked index maps to the
			// gender code index + 1 in onChosen.
			String[] genders = ResourceUtil.getString(this, R.string.gender_list).split(",");
			String title = ResourceUtil.getString(this, R.string.gender);
			chooserDialog = new SingleChooserDialog(this, title, genders, 0);
			chooserDialog.setOnChosenListener(this);
			chooserDialog.show(TenYearsUtil.getGenderString(this, user.getGender()));
		} else if (view == btnMotto || view == itemMotto) {
			//启动签名输入界面
			SettingInputActivity.InputParams inputParams = new SettingInputActivity.InputParams();
			String mottoHintFormat = ResourceUtil.getString(this, R.string.input_hint_format);
			String mottoName = ResourceUtil.getString(this, R.string.motto);
			inputParams.setContent(user.getMotto());
			// MessageFormat gets 28 as argument {0} and the motto label as {1} for the hint.
			inputParams.setMaxInputBytes(28);
			inputParams.setSingleLine(true);
			inputParams.setHint(MessageFormat.format(mottoHintFormat,
				inputParams.getMaxInputBytes(), mottoName));
			inputParams.setOkButtonTextId(R.string.finish);
			inputParams.setTitleId(R.string.motto);
			inputParams.setAllowEmpty(true);
			SettingInputActivity.startActivity(this, inputParams);
		} else if (view == imgUserHeader || view == imgHeaderEdit) {
			//打开头像编辑界面：先获取系统头像列表数据。
			ActionProperty actionProperty = new ActionProperty(this, R.xml.action_avatar_get);
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(this));
			ApiAction<Avatar> action = new ApiAction<Avatar>(this, actionProperty,
				new ApiAction.OnSuccessListener<Avatar>() {
					@Override
					public void onSuccess(ApiAction<Avatar> action,
						ApiResponse<Avatar> response) {
						//以获取的头像数据打开编辑页
						AvatarEditActivity.startActivity(PersonalSettingActivity.this, response.getData());
					}
				}, null);
			action.execute(new TypeReference<ApiResponse<Avatar>>() {});
		} else if (view == imgUserBg) {
			AlbumActivity.startActivity(this);
		}
	}

	@Override
	public boolean onChosen(int index, String item) {
		if (inputTarget == InputTarget.Age) {
			// The chooser index is zero-based, so index 0 stores age 1 and index 98 stores 99.
			user.setAge(index + 1);
			fillValues();
		} else if (inputTarget == InputTarget.Gender) {
			user.setGender(index + 1);
			fillValues();
		}
		// The returned true is handed back to the dialog.
		return true;
	}

	@Override
	public void onFail(ApiAction<Object> action) {
		// On failure, only the overlay stops; the page stays open and the user object keeps the
		// edits, so OK can be pressed again.
		glassView.stop();
	}

	@Override
	public void onEmpty(ApiAction<Object> action) {
		glassView.stop();
	}

	@Override
	public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
		//保存到本地，更新视图
		RuntimeInfo.updateUser(this, user); //先更新本地数据
		ToastUtil.showTopToast(this, R.string.personal_setting_success); //显示成功信息
		//发送广播通知其他受影响的界面：用户信息已经发生变化
		Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
		broadcastData.putExtra("user", user);
		broadcastData.putExtra("broadcast_source", getClass().getName());
		sendBroadcast(broadcastData);
		// Closing here leads to onDestroy, which recycles any uploaded background bitmap.
		finish();
	}

	/**
	 * Records which chooser is open, so the shared onChosen callback knows which field to set.
	 */
	private enum InputTarget {
		Gender,	//性别
		Age,//年龄
	}
}
