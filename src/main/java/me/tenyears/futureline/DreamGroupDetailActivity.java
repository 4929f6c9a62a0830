/*
 * Shows a dream group's details in a column of setting rows and, for the group's creator, switches
 * into an edit mode that saves the name, description, join-validation flag and cover image to the
 * server. onCreate builds and styles the rows, then defers layout and fillValues, which copies the
 * shared group object into the rows. Text edits go out to SettingInputActivity and come back
 * through onActivityResult, which writes them into group. A picked cover bitmap is held in
 * coverImage until it is saved. Saving uploads that cover first, then sends the edit request.
 * After a successful edit or exit, the group is reloaded and broadcast so other screens can
 * update.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnFailListener;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.tasks.ImageUploadTask.OnUploadFinishedListener;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.SettingInputActivity.InputParams;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.consts.TenYearsConst.SettingItemPosition;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;
import me.tenyears.futureline.views.SettingItemLayout.SettingItemGroup;
import me.tenyears.futureline.views.SettingItemTextView;

public class DreamGroupDetailActivity extends TenYearsActivity implements View.OnClickListener {
	private boolean isCreatedByMe;
	/**
	 * Starts true in onCreate and only enableEdit clears it; onClick and onNextClick check it to
	 * decide whether the name, description and cover can be changed.
	 */
	private boolean readonly;
	private String memberCountFormat;
	private TextView txtTitle, btnOk;
	private View coverCameraMarkView;
	private ImageView imgGroupCover;
	private GlassView glassView;
	/**
	 * Held as the single source of the shown values: edits write into it, and
	 * loadDetailAndSendMessage replaces it with the server copy.
	 */
	private DreamGroup group;

	private enum InputTarget {
		Name, Desc
	}

	/**
	 * Records which field the pending text-input screen is editing, so the result with request
	 * code 10000 updates the title or the text.
	 */
	private InputTarget inputTarget;
	private MessageDialog confirmDialog;

	/**
	 * Path and crop rectangle of the newly picked cover, set together with coverImage and read by
	 * uploadCoverImage.
	 */
	private String coverImagePath;
	private Rect coverImageCropRect;
	/**
	 * Non-null only after a new cover was picked; onNextClick uses this to decide whether an
	 * upload must run before the edit request.
	 */
	private Bitmap coverImage;

	private SettingItemLayout itemName;
	private SettingItemLayout itemDesc;
	private SettingItemLayout itemMembers;
	private SettingItemLayout itemPermission;
	private SettingItemLayout itemDream;
	private SettingItemLayout itemDate;

	private SettingItemTextView btnName;
	private SettingItemTextView btnDesc;
	private SettingItemButton btnMembers;
	private SettingItemTextView btnDream;
	private SettingItemButton btnDate;
	private SettingItemButton btnExitOrDismiss;

	private SwitchButton btnPermission;

	/**
	 * The group travels as a Serializable extra under "dream_group", which onCreate reads back.
	 */
	public static void startActivity(Activity currentActivity, DreamGroup group) {
		Intent intent = new Intent(currentActivity, DreamGroupDetailActivity.class);
		intent.putExtra("dream_group", group);

		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_dream_group_detail);
		// The screen always opens in view mode; the creator must press the title-bar button to
		// enter edit mode.
		readonly = true;
		memberCountFormat = ResourceUtil.getString(this, R.string.member_count_format);
		group = (DreamGroup) getIntent().getSerializableExtra("dream_group");
		isCreatedByMe = group.isCreatedByMe(this);

		View titleBar = findViewById(R.id.titleBar);
		CommonUtil.resetTopViewHeight(this, titleBar);
		titleBar.setBackgroundColor(ResourceUtil.getColor(this, R.color.transparent));

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(R.string.dream_group_detail);

		final SettingItemGroup itemGroup = new SettingItemGroup();
		itemName = (SettingItemLayout) findViewById(R.id.itemName);
		itemDesc = (SettingItemLayout) findViewById(R.id.itemDesc);
		itemMembers = (SettingItemLayout) findViewById(R.id.itemMembers);
		itemPermission = (SettingItemLayout) findViewById(R.id.itemPermission);
		itemDream = (SettingItemLayout) findViewById(R.id.itemDream);
		itemDate = (SettingItemLayout) findViewById(R.id.itemDate);
		imgGroupCover = (ImageView) findViewById(R.id.imgGroupCover);
		glassView = (GlassView) findViewById(R.id.glassView);
		btnExitOrDismiss = (SettingItemButton) findViewById(R.id.btnExitOrDismiss);

		itemName.setPosition(SettingItemPosition.First);
		itemDate.setPosition(SettingItemPosition.Last);

		itemName.init(R.string.name, btnName = new SettingItemTextView(this, SettingItemPosition.First));
		itemDesc.init(R.string.desc, btnDesc = new SettingItemTextView(this, SettingItemPosition.Default));
		// btnDesc is created here, before any resetButton call; resetButton copies btnDesc's left
		// and right padding, so reordering these lines would fail on a null btnDesc.
		itemMembers.init(R.string.member, btnMembers = new SettingItemButton(this, SettingItemPosition.Default));

		View permissionView = getLayoutInflater().inflate(R.layout.switch_setting_item, null);
		btnPermission = (SwitchButton) permissionView.findViewById(R.id.switchButton);
		itemPermission.init(R.string.join_need_validate, permissionView);

		itemDream.init(R.string.based_on_dream, btnDream = new SettingItemTextView(this, SettingItemPosition.Default));
		itemDate.init(R.string.created_date, btnDate = new SettingItemButton(this, SettingItemPosition.Last));

		// Each reset call adds its row to itemGroup, so the call order is the order the group lays
		// the rows out in. Only the members row gets an arrow and click handling from the start.
		resetTextView(itemGroup, itemName, btnName, false);
		resetTextView(itemGroup, itemDesc, btnDesc, false);
		resetButton(itemGroup, itemMembers, btnMembers, true);
		// The permission row has no button, so only its background is set and it is added to the
		// group; the switch stays disabled until enableEdit.
		resetButton(itemGroup, itemPermission, null, false);
		resetTextView(itemGroup, itemDream, btnDream, false);
		resetButton(itemGroup, itemDate, btnDate, false);

		btnPermission.setEnabled(false);
		btnExitOrDismiss.setPosition(SettingItemPosition.Single);
		btnExitOrDismiss.setDrawRightArrow(false);
		btnExitOrDismiss.setGravity(Gravity.CENTER);
		btnExitOrDismiss.setTextColor(ResourceUtil.getColor(this, R.color.red_fg));
		// The exit or dismiss button only shows for a joined group; the creator sees the dismiss
		// label, anyone else sees the exit label.
		btnExitOrDismiss.setVisibility(group.isJoined() ? View.VISIBLE : View.GONE);
		btnExitOrDismiss.setText(isCreatedByMe ? R.string.dismiss_dream_group : R.string.exit_dream_group);

		ViewGroup.LayoutParams lp = findViewById(R.id.frontCoverView).getLayoutParams();
		// The cover area height is derived from the screen width, for example 1080 px × 0.618 =
		// 667.44, cast down to 667 px.
		lp.height = (int) (CommonUtil.getScreenWidth(this) * 0.618f);

		ResourceUtil.loadImage(imgGroupCover, group.getImage(), 0, 0);
		// Posting defers group layout and filling the values until after onCreate returns and the
		// content view has been queued for layout.
		CommonUtil.getContentView(this).post(new Runnable() {
			@Override
			public void run() {
				itemGroup.doLayout(false);
				fillValues();
			}
		});

		// btnOk and coverCameraMarkView are only assigned for the creator. enableEdit uses both,
		// so it must only run on this path.
		if (isCreatedByMe) {
			btnOk = (TextView) titleBar.findViewById(R.id.btnNext);
			coverCameraMarkView = findViewById(R.id.coverCameraMarkView);

			btnOk.setText(R.string.edit);
			btnOk.setVisibility(View.VISIBLE);
		}
	}

	/** 重设按钮 */
	@SuppressLint("RtlHardcoded")
	private void resetButton(SettingItemGroup itemGroup, SettingItemLayout item, SettingItemButton button, boolean drawRightArrow) {
		// Styles a button row as right-aligned grey text, ellipsized at the end. A row with an
		// arrow gets this activity as its click listener. A row without one is only made clickable
		// and gets a 5 dp right padding in place of the arrow space.
		final int topBottomPadding = CommonUtil.dp2pxInt(this, 6);
		final int buttonDrawablePadding = CommonUtil.dp2pxInt(this, 9);

		if (button != null) {
			button.setDrawBackgroundAndLine(false);
			button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			button.setTextColor(0xFFA6A6A6);
			button.setDrawRightArrow(drawRightArrow);
			button.setCompoundDrawablePadding(buttonDrawablePadding);
			button.setLineSpacing(CommonUtil.dp2pxInt(this, 3), 1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setPadding(btnDesc.getPaddingLeft(), topBottomPadding, btnDesc.getPaddingRight(), topBottomPadding);

			if (drawRightArrow) {
				button.setOnClickListener(this);
				item.setOnClickListener(this);
			} else {
				item.setClickable(true);
				button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), CommonUtil.dp2pxInt(this, 5), button.getPaddingBottom());
			}
		}

		item.setBackgroundResource(R.drawable.white_item_bg);
		itemGroup.addItem(item);
	}

	/** 重设文本 */
	@SuppressLint("RtlHardcoded")
	private void resetTextView(SettingItemGroup itemGroup, SettingItemLayout item, SettingItemTextView textView, boolean drawRightArrow) {
		// Does the same styling as resetButton for text rows and also sets 5 dp top and bottom
		// margins. This assumes the text view's layout params are MarginLayoutParams once its row
		// has added it.
		final int buttonDrawablePadding = CommonUtil.dp2pxInt(this, 9);
		if (textView != null) {
			textView.setDrawBackgroundAndLine(false);
			textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			textView.setTextColor(0xFFA6A6A6);
			textView.setDrawRightArrow(drawRightArrow);
			textView.setCompoundDrawablePadding(buttonDrawablePadding);
			textView.setLineSpacing(CommonUtil.dp2pxInt(this, 3), 1);
			textView.setEllipsize(TextUtils.TruncateAt.END);

			if (drawRightArrow) {
				textView.setOnClickListener(this);
				item.setOnClickListener(this);
			} else {
				item.setClickable(true);
				textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), CommonUtil.dp2pxInt(this, 5), textView.getPaddingBottom());
			}

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
			lp.topMargin = lp.bottomMargin = CommonUtil.dp2pxInt(this, 5);
		}

		item.setBackgroundResource(R.drawable.white_item_bg);
		itemGroup.addItem(item);
	}

	/**
	 * Turns on edit mode: the name and description rows become clickable with arrows, the switch
	 * is enabled, the cover accepts taps, and the title-bar button now reads save. Clearing
	 * readonly makes the next onNextClick save instead of re-entering edit mode.
	 */
	private void enableEdit() {
		enableItemEdit(itemName, btnName);
		enableItemEdit(itemDesc, btnDesc);

		coverCameraMarkView.setVisibility(View.VISIBLE);
		btnPermission.setEnabled(true);
		imgGroupCover.setOnClickListener(this);

		txtTitle.setText(R.string.dream_group_edit);
		btnOk.setText(R.string.save);

		readonly = false;
	}

	private void enableItemEdit(SettingItemLayout item, SettingItemTextView textView) {
		item.setOnClickListener(this);
		textView.setOnClickListener(this);
		textView.setDrawRightArrow(true);
		// The right padding drops to 0 because the arrow now fills the space that the 5 dp padding
		// set in resetTextView reserved.
		textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
	}

	/**
	 * Copies the current group into the rows. It runs after layout, after each returned text edit,
	 * and after a reload when refreshUI is true. The dream row is only written when the group has
	 * a dream, otherwise it keeps its earlier text.
	 */
	private void fillValues() {
		btnName.setText(group.getTitle());
		btnDesc.setText(group.getText());

		// MessageFormat formats the integer count with locale grouping, so in an English locale
		// 1234 members appears as "1,234" inside the format string.
		btnMembers.setText(MessageFormat.format(memberCountFormat, group.getStats().getNMembers()));
		btnPermission.setChecked(group.getPermission());
		// The created time is treated as seconds. The long literal makes the product long, so
		// 1,500,000,000 becomes 1,500,000,000,000 ms rather than wrapping in int arithmetic.
		btnDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(new Date(group.getCreatedTime() * 1000L)));

		Dream dream = group.getDream();
		if (dream != null) {
			btnDream.setText(dream.getTitle());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// The text result only changes the group locally; nothing is sent to the server
				// until the user presses save.
				case 10000:
					String text = data.getStringExtra("input");
					if (inputTarget == InputTarget.Name) {
						group.setTitle(text);
					} else if (inputTarget == InputTarget.Desc) {
						group.setText(text);
					}
					fillValues();
					break;
				case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
					String dataKey = data.getStringExtra("DataKey");
					Bitmap oldCoverImage = coverImage;
					// removeData takes the bitmap out of the cache, so this activity owns it and
					// recycles it in onDestroy().
					coverImage = (Bitmap) RuntimeCache.removeData(dataKey);
					// When the cache held no bitmap, the previous cover is restored and the path
					// and crop rectangle keep their earlier values. Only a new bitmap replaces all
					// three.
					if (coverImage != null) {
						coverImagePath = data.getStringExtra("picture_path");
						coverImageCropRect = data.getParcelableExtra("crop_rect");
						imgGroupCover.setImageBitmap(coverImage);
					} else {
						coverImage = oldCoverImage;
					}
					// The replaced bitmap is recycled only when a different one took its place, so
					// a restored cover is never recycled while it is still shown.
					if (oldCoverImage != null && oldCoverImage != coverImage && !oldCoverImage.isRecycled()) {
						oldCoverImage.recycle();
					}
					break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled once the screen is destroyed, since coverImage is not drawn or used again.
		if (coverImage != null && !coverImage.isRecycled()) {
			coverImage.recycle();
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	public void onNextClick(View view) {
		// Works in three steps. In view mode it enters edit mode. While editing with no new cover
		// it saves at once. With a new cover it shows the progress overlay, uploads, and lets the
		// upload callback call doEdit(true).
		if (readonly) {
			enableEdit();
		} else if (coverImage == null) {
			doEdit(false);
		} else {
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			uploadCoverImage();
		}
	}

	public void onExitOrDismissClick(View view) {
		// The confirmation dialog is created on first use and reused on later clicks.
		if (confirmDialog == null) {
			confirmDialog = new MessageDialog(this, R.layout.confirm_dialog, new MenuCallback());
		}
		confirmDialog.show();
	}

	private void doEdit(boolean coverImageChanged) {
		// After an upload the overlay is already running from onNextClick, so it is only started
		// here on the direct path.
		if (!coverImageChanged) {
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
		}
		String name = btnName.getText().toString();
		String desc = btnDesc.getText().toString();
		String permission = btnPermission.isChecked() ? "1" : "0";

		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_group_edit);
		// Name and description are read back from the rows, not from group. The image is the
		// uploaded URL when a cover was uploaded, otherwise the group's existing image.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(group.getId()), name, desc, group.getImage(), permission);

		ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, new OnSuccessListener<Object>() {
			@Override
			public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
				glassView.stop();
				ToastUtil.showSuccessToast(DreamGroupDetailActivity.this, R.string.dream_group_edited_success);
				// The reload runs without refreshing the UI because the screen finishes right
				// after; its broadcast arrives when the request completes.
				loadDetailAndSendMessage(group.getId(), false);
				finish();
			}
		}, new OnFailListener<Object>() {
			@Override
			public void onFail(ApiAction<Object> action) {
				glassView.stop();
			}

			@Override
			public void onEmpty(ApiAction<Object> action) {
				glassView.stop();
			}
		});
		action.execute(new TypeReference<ApiResponse<Object>>() {
		});
	}

	private void uploadCoverImage() {
		ImageUploadTask task = new ImageUploadTask(new OnUploadFinishedListener() {
			@Override
			public void onUploadFinished(String url, boolean canceled) {
				// A null url means the upload failed or was cancelled. A warning only appears for
				// a failure, but the overlay is stopped in both cases so the screen becomes usable
				// again.
				if (url != null) {
					group.setImage("http://photos.example" + url);
					doEdit(true);
				} else {
					if (!canceled) {
						ToastUtil.showWarningToast(DreamGroupDetailActivity.this, R.string.upload_image_failed);
					}
					glassView.stop();
				}
			}
		});
		task.setCropRect(coverImageCropRect);
		task.execute(coverImagePath);
	}

	private class MenuCallback implements MenuDialog.DialogCallback, View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Both dialog buttons close the dialog; only the OK button goes on to the server
			// request.
			confirmDialog.dismiss();
			if (view.getId() == R.id.btnOk) {
				exitOrDismissGroup();
			}
		}

		@Override
		public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
			((TextView) dialog.findViewById(R.id.header)).setText(isCreatedByMe ? R.string.dismiss_dream_group : R.string.exit_dream_group);
			((TextView) dialog.findViewById(R.id.content)).setText(isCreatedByMe ? R.string.dismiss_dream_group_confirm : R.string.exit_dream_group_confirm);
			dialog.findViewById(R.id.btnOk).setOnClickListener(this);
			dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
		}

		@Override
		public void afterCreated(DialogFragment fragment, Dialog dialog) {
		}
	}

	/**
	 * Uses one delete request for both cases, and the result depends on isCreatedByMe. The
	 * creator's dismissal broadcasts DreamGroupDeleted with the group and this class as source,
	 * then closes the screen. A member's exit hides the button and reloads the group with a UI
	 * refresh, so the screen stays open.
	 */
	private void exitOrDismissGroup() {
		glassView.start(ResourceUtil.getString(this, R.string.submiting));
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_group_delete);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(group.getId()));

		ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, new OnSuccessListener<Object>() {
			@Override
			public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
				glassView.stop();
				Activity self = DreamGroupDetailActivity.this;
				if (isCreatedByMe) {
					ToastUtil.showSuccessToast(self, R.string.dream_group_dismiss_success);
					Intent intent = new Intent(BroadcastAction.DreamGroupDeleted.name());
					intent.putExtra("dream_group", group);
					intent.putExtra("broadcast_source", self.getClass().getName());
					sendBroadcast(intent);
					finish();
				} else {
					String exitSuccessFormat = ResourceUtil.getString(self, R.string.dream_group_exit_success_format);
					ToastUtil.showSuccessToast(self, MessageFormat.format(exitSuccessFormat, group.getTitle()));
					btnExitOrDismiss.setVisibility(View.GONE);
					loadDetailAndSendMessage(group.getId(), true);
				}
			}
		}, new OnFailListener<Object>() {
			@Override
			public void onFail(ApiAction<Object> action) {
				glassView.stop();
			}

			@Override
			public void onEmpty(ApiAction<Object> action) {
				glassView.stop();
			}
		});
		action.execute(new TypeReference<ApiResponse<Object>>() {
		});
	}

	/**
	 * Fetches the group by id, replaces group with the response, and broadcasts DreamGroupUpdated
	 * tagged with this class as the source. No failure listener is passed, so on failure group
	 * keeps its old value and nothing is broadcast.
	 */
	private void loadDetailAndSendMessage(int id, final boolean refreshUI) {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_group_detail);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));

		ApiAction<DreamGroup> action = new ApiAction<DreamGroup>(this, actionProperty, new OnSuccessListener<DreamGroup>() {
			@Override
			public void onSuccess(ApiAction<DreamGroup> action, ApiResponse<DreamGroup> response) {
				group = response.getData();
				Intent intent = new Intent(BroadcastAction.DreamGroupUpdated.name());
				intent.putExtra("dream_group", group);
				intent.putExtra("broadcast_source", DreamGroupDetailActivity.class.getName());
				sendBroadcast(intent);
				if (refreshUI) {
					fillValues();
				}
			}
		}, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<DreamGroup>>() {
		});
	}

	@Override
	public void onClick(View view) {
		// Name and description open the text-input screen only in edit mode, with limits of 24
		// bytes on one line and 240 bytes on several lines. inputTarget is set so onActivityResult
		// knows which field comes back.
		if (!readonly && (view == itemName || view == btnName)) {
			InputParams inputParams = new InputParams();
			inputParams.setContent(group.getTitle());
			inputParams.setMaxInputBytes(24);
			inputParams.setSingleLine(true);
			inputParams.setOkButtonTextId(R.string.ok);
			inputParams.setTitleId(R.string.name);
			SettingInputActivity.startActivity(this, inputParams);
			inputTarget = InputTarget.Name;
		} else if (!readonly && (view == itemDesc || view == btnDesc)) {
			InputParams inputParams = new InputParams();
			inputParams.setContent(group.getText());
			inputParams.setMaxInputBytes(240);
			inputParams.setSingleLine(false);
			inputParams.setOkButtonTextId(R.string.ok);
			inputParams.setTitleId(R.string.desc);
			SettingInputActivity.startActivity(this, inputParams);
			inputTarget = InputTarget.Desc;
		} else if (view == itemMembers || view == btnMembers) {
			List<User> members = group.getMembers();
			if (members != null) {
				UserListActivity.startActivity(this, new ArrayList<User>(members), ResourceUtil.getString(this, R.string.dream_group_members));
			}
		} else if (!readonly && view == imgGroupCover) {
			TenYearsAlbumActivity.startActivity(this, 1, 1.3333334F);
		}
	}
}
