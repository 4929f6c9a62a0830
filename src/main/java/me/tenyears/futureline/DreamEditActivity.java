/*
 * Shows one dream passed in by Intent as a list of setting rows and lets the user edit its name,
 * description, deadline, status, tags, privacy and cover image, or delete it; a finished dream is
 * shown read-only. Edits are written straight into the shared dream object, either from results
 * returned by input screens or from the status dialog, and each change is followed by fillValues
 * to redraw every row. Tapping OK optionally uploads a newly picked cover first, then sends all
 * fields to the edit API, broadcasts the updated dream and feed, and closes. Deletion asks for
 * confirmation through a dialog whose buttons route back into onClick.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.DreamStatusEditDialog;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;
import me.tenyears.futureline.views.SettingItemTextView;

public class DreamEditActivity extends TenYearsActivity implements View.OnClickListener,
		DreamStatusEditDialog.DataChangedCallback {
	/**
	 * The dream being edited; it is mutated in place by each edit and is also the object sent to
	 * the API and in broadcasts.
	 */
	private Dream dream;
	private GlassView glassView;
	private MessageDialog confirmDialog;

	private RoundImageView imgDream;
	private SettingItemLayout itemName;
	private SettingItemLayout itemDesc;
	private SettingItemLayout itemDeadline;
	private SettingItemLayout itemTags;
	private SettingItemLayout itemPrivate;
	private SettingItemLayout itemStatus;
	
	private SettingItemButton btnName;
	private SettingItemTextView btnDesc;
	private SettingItemButton btnDeadline;
	private SettingItemButton btnDelete;
	private SwitchButton btnPrivate;
	
	private ViewGroup tagParent;
	private TextView txtDreamStatus;
	
	/**
	 * The picked and cropped cover, its source path and crop rectangle are set together when a
	 * picture result arrives; a non-null coverImage is what makes onOkClick upload before
	 * submitting.
	 */
	private Bitmap coverImage;
	private String coverImagePath;
	private Rect coverImageCropRect;
	
	private int buttonDrawablePadding;
	private String inputHintFormat;
	
	/**
	 * Records which field the pending input screen is editing, so the shared request code 10000
	 * result can be written to the right property.
	 */
	private InputTarget inputTarget;
	
	
	/**
	 * The dream travels as a serializable extra under the key "dream", which onCreate reads back;
	 * the screen slides in from the right.
	 */
	public static void startActivity(Activity currentActivity, Dream dream) {
		Intent intent = new Intent(currentActivity, DreamEditActivity.class);
		intent.putExtra("dream", dream);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_dream_edit);
		dream = (Dream) getIntent().getSerializableExtra("dream");
		
		inputHintFormat = ResourceUtil.getString(this, R.string.input_hint_format);
		imgDream = (RoundImageView)findViewById(R.id.imgDream);
		itemName = (SettingItemLayout)findViewById(R.id.itemName);
		itemDesc = (SettingItemLayout)findViewById(R.id.itemDesc);
		itemDeadline = (SettingItemLayout)findViewById(R.id.itemDeadline);
		itemTags = (SettingItemLayout)findViewById(R.id.itemTags);
		itemPrivate = (SettingItemLayout)findViewById(R.id.itemPrivate);
		itemStatus = (SettingItemLayout)findViewById(R.id.itemStatus);
		glassView = (GlassView)findViewById(R.id.glassView);
		
		buttonDrawablePadding = CommonUtil.dp2pxInt(this, 9);
		initItems(dream.isFinished());
		
		// The front cover is made taller by the status bar height so its content is not covered
		// now that the status bar may be hidden.
		findViewById(R.id.frontCoverView).getLayoutParams().height += CommonUtil.getStatusBarHeightKitkatOrHigh(this);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.topView));
		
		// Loading is posted so it runs after the image view has been attached and laid out.
		imgDream.post(new Runnable() {
			@Override
			public void run() {
				ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
			}
		});
		
		// A finished dream becomes a detail screen: no OK button, no cover overlay, and the image
		// is not clickable, so the cover cannot be changed.
		if (dream.isFinished()) {
			findViewById(R.id.btnOk).setVisibility(View.GONE);
			findViewById(R.id.coverLayer).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtTitle)).setText(R.string.dream_detail);
		} else {
			imgDream.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving the dream unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10000) {
				String input = data.getStringExtra("input");

				// The input string is applied according to inputTarget; for tags it is split on
				// single spaces, and a null input clears the tags.
				if (inputTarget == InputTarget.Name) {
					dream.setTitle(input);
				} else if (inputTarget == InputTarget.Desc) {
					dream.setText(input);
				} else if (inputTarget == InputTarget.Tags) {
					dream.setTags(input == null ? null : input.split(" "));
				}
				fillValues();
			} else if (requestCode == CommonConst.REQUEST_CODE_PICTURE_CHOSEN) {
				String dataKey = data.getStringExtra("DataKey");
				// The cropped bitmap is handed over through RuntimeCache under a key, and removing
				// it takes it out of the cache; if it is missing, the previous cover stays.
				Bitmap croppedImage = (Bitmap) RuntimeCache.removeData(dataKey);
				if (croppedImage != null) {
					coverImage = croppedImage;
					coverImagePath = data.getStringExtra("picture_path");
					coverImageCropRect = data.getParcelableExtra("crop_rect");
					imgDream.setImageBitmap(coverImage);
				}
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
		// The picked bitmap is owned by this activity and is recycled when the activity is destroyed.
		if (coverImage != null && !coverImage.isRecycled()) {
			coverImage.recycle();
		}
	}
	
	@SuppressLint("InflateParams")
	private void initItems(boolean readonly) {
		int itemBg = R.drawable.white_item_bg;
		itemName.setPosition(TenYearsConst.SettingItemPosition.First);
		itemPrivate.setPosition(TenYearsConst.SettingItemPosition.Last);
		itemName.init(R.string.name, btnName = new SettingItemButton(this, TenYearsConst.SettingItemPosition.First));
		itemDesc.init(R.string.desc, btnDesc = new SettingItemTextView(this, TenYearsConst.SettingItemPosition.Default));
		itemDeadline.init(R.string.time, btnDeadline = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Default));
		
		LayoutInflater inflater = getLayoutInflater();
		// The status and tag rows use inflated custom layouts whose inner buttons get the common
		// value styling, then have their padding cleared so the layout controls spacing.
		View widgetView = inflater.inflate(R.layout.dream_editor_status_item, null);
		SettingItemButton button = (SettingItemButton)widgetView.findViewById(R.id.btnStatus);
		txtDreamStatus = (TextView)widgetView.findViewById(R.id.txtDreamStatus);
		resetButton(button);
		button.setPadding(0, 0, 0, 0);
		itemStatus.init(R.string.status, widgetView);
		
		widgetView = inflater.inflate(R.layout.dream_editor_tags_item, null);
		button = (SettingItemButton)widgetView.findViewById(R.id.btnTags);
		tagParent = (ViewGroup)widgetView.findViewById(R.id.tagParent);
		resetButton(button);
		button.setPadding(0, 0, 0, 0);
		itemTags.init(R.string.dream_tag, widgetView);
		
		widgetView = inflater.inflate(R.layout.switch_setting_item, null);
		btnPrivate = (SwitchButton)widgetView.findViewById(R.id.switchButton);
		itemPrivate.init(R.string.private_dream, widgetView);
		
		itemName.setBackgroundResource(itemBg);
		itemDesc.setBackgroundResource(itemBg);
		itemDeadline.setBackgroundResource(itemBg);
		itemTags.setBackgroundResource(itemBg);
		itemStatus.setBackgroundResource(itemBg);
		
		resetButton(btnName);
		resetTextView(btnDesc);
		resetButton(btnDeadline);
		
		// The description shows at most two lines, ending with an ellipsis, with small vertical
		// margins so a two-line value fits in the row.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnDesc.getLayoutParams();
		lp.topMargin = lp.bottomMargin = CommonUtil.dp2pxInt(this, 5);
		btnDesc.setMaxLines(2);
		btnDesc.setLineSpacing(CommonUtil.dp2pxInt(this, 3), 1);
		btnDesc.setEllipsize(TextUtils.TruncateAt.END);
		
		// Values are filled only after all value views exist, since fillValues writes to each of
		// them.
		fillValues();
		
		btnDelete = (SettingItemButton)findViewById(R.id.btnDelete);
		btnDelete.setPosition(TenYearsConst.SettingItemPosition.Single);
		btnDelete.setDrawRightArrow(false);
		btnDelete.setGravity(Gravity.CENTER);
		btnDelete.setTextColor(ResourceUtil.getColor(this, R.color.red_fg));
		btnDelete.setOnClickListener(this);
		
		if (readonly) {
			btnPrivate.setEnabled(false);
			btnName.setClickable(false);
			btnDesc.setClickable(false);
			btnDeadline.setClickable(false);
			itemStatus.setClickable(false);
			itemTags.setClickable(false);
			// With no arrow drawn in read-only mode, right padding of the tags and the status
			// margin are reduced to a small fixed gap.
			tagParent.setPadding(tagParent.getPaddingLeft(), tagParent.getPaddingTop(), 0,
					tagParent.getPaddingBottom());
			
			ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) txtDreamStatus.getLayoutParams();
			clp.rightMargin = CommonUtil.dp2pxInt(this, 3);
		} else {
			itemName.setOnClickListener(this);
			btnName.setOnClickListener(this);
			itemDesc.setOnClickListener(this);
			btnDesc.setOnClickListener(this);
			itemDeadline.setOnClickListener(this);
			btnDeadline.setOnClickListener(this);
			itemStatus.setOnClickListener(this);
			itemTags.setOnClickListener(this);
		}
	}
	
	/**
	 * Redraws every row from the current dream; called after the first build, after each input
	 * result and after the status dialog changes data.
	 */
	private void fillValues() {
		Calendar c = Calendar.getInstance();
		// The deadline is stored in seconds, so it is scaled to milliseconds for Calendar; for
		// example 1500000000 becomes 1500000000000 ms.
		c.setTimeInMillis(dream.getDeadline() * 1000L);
		btnDeadline.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(c.getTime()));
		
		btnPrivate.setChecked(dream.isPrivate());
		btnName.setText(dream.getTitle());
		btnDesc.setText(dream.getText());
		setTagValues();
		
		setStatusValue();
		resetDescGravity();
	}
	
	/**
	 * Shows the first min(child views, tags) tag views and hides the rest; for example with five
	 * tag views and three tags, views 0 to 2 show the tags and views 3 and 4 are hidden, while
	 * tags beyond the number of views are not shown.
	 */
	private void setTagValues() {
		String[] tags = dream.getTags();
		int cnt = tagParent.getChildCount();
		cnt = Math.min(cnt, tags == null ? 0 : tags.length);
		
		for (int i = 0; i < tagParent.getChildCount(); ++i) {
			TextView txt = (TextView)tagParent.getChildAt(i);
			if (i < cnt) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(tags[i]);
			} else {
				txt.setVisibility(View.GONE);
			}
		}
	}
	
	private void setStatusValue() {
		// The background colour of the status label comes from the result mapped to the dream's
		// status.
		TenYearsConst.FutureResult result = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
		int color = result.getColor();
		
		float radius = CommonUtil.dp2pxInt(this, 10);
		// RoundRectShape takes an x and y radius for each of the four corners, so eight equal
		// values give a label with all corners rounded by 10 dp.
		float[] radii = new float[] {
				radius, radius, radius, radius,
				radius, radius, radius, radius
		};
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
		shape.getPaint().setColor(color);
		CompatibilityUtil.setViewBackgroundDrawable(txtDreamStatus, shape);
		txtDreamStatus.setText(TenYearsUtil.getFutureStatusInfo(this, dream.getStatus(), true));
	}
	
	@SuppressLint("RtlHardcoded")
	private void resetDescGravity() {
		// Line count is only known after layout, so the check is posted: one line aligns right
		// like the other values, more lines switch to left alignment.
		btnDesc.post(new Runnable() {
			@Override
			public void run() {
				if (btnDesc.getLineCount() > 1) {
					btnDesc.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else {
					btnDesc.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
		});
	}
	
	@SuppressLint("RtlHardcoded")
	private void resetButton(SettingItemButton button) {
		button.setDrawBackgroundAndLine(false);
		button.setTextColor(0xFFA6A6A6);
		button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		button.setCompoundDrawablePadding(buttonDrawablePadding);
		
		if (dream.isFinished()) {
			button.setDrawRightArrow(false);
			button.setPadding(button.getPaddingLeft(), button.getPaddingTop(),
					CommonUtil.dp2pxInt(this, 3), button.getPaddingBottom());
		}
	}
	
	@SuppressLint("RtlHardcoded")
	private void resetTextView(SettingItemTextView textView) {
		textView.setDrawBackgroundAndLine(false);
		textView.setTextColor(0xFFA6A6A6);
		textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textView.setCompoundDrawablePadding(buttonDrawablePadding);
		
		if (dream.isFinished()) {
			textView.setDrawRightArrow(false);
			textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
					CommonUtil.dp2pxInt(this, 3), textView.getPaddingBottom());
		}
	}
	
	/**
	 * The glass overlay blocks the screen during submission and is stopped on every failure path;
	 * success finishes the activity instead.
	 */
	public void onOkClick(View view) {
		glassView.start(ResourceUtil.getString(this, R.string.submiting));
		if (coverImage != null) {
			uploadDreamBg();
		} else {
			submitDream();
		}
	}
	
	private void uploadDreamBg() {
		// A returned path means success: it is turned into a full image address, stored on the
		// dream, and only then is the dream submitted, so the API receives the new image.
		ImageUploadTask task = new ImageUploadTask(new ImageUploadTask.OnUploadFinishedListener() {
			@Override
			public void onUploadFinished(String path, boolean cancelled) {
				if (path != null) {
					path = "http://images.example" + path;
					dream.setImage(path);
					submitDream();
				} else {
					// A cancelled upload ends silently; any other failure warns the user before
					// the overlay is removed.
					if (!cancelled) {
						ToastUtil.showWarningToast(DreamEditActivity.this, R.string.upload_image_failed);
					}
					glassView.stop();
				}
			}
		});
		task.setCropRect(coverImageCropRect);
		task.execute(coverImagePath);
	}
	
	private void submitDream() {
		// The privacy switch is read only at submit time rather than on each toggle.
		dream.setPrivateDream(btnPrivate.isChecked());
		
		// Tags are sent as one space-separated string, or null when there are none; for example
		// {"run", "swim"} becomes "[run, swim]" and then "run swim".
		String tags = null;
		String[] ts = dream.getTags();
		if (ts != null && ts.length > 0) {
			tags = Arrays.toString(ts);
			// drop brackets and commas, leaving the tags separated by spaces
			tags = tags.replaceAll("[\\[|\\]|,]", "");
		}
		
		String priv = dream.isPrivate() ? "1" : "0";
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_edit);
		// Every field is sent as a string, including the id, the deadline in seconds, the status
		// and the privacy flag as "1" or "0".
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dream.getId()), dream.getTitle(),
				dream.getText(), dream.getImage(), String.valueOf(dream.getDeadline()),
				tags, String.valueOf(dream.getStatus()), priv);
		
		ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, new ApiAction.OnSuccessListener<Object>() {
			@Override
			public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
				// Listeners are told of the change twice, once as an updated dream and once as an
				// updated feed built from it.
				Intent intent = new Intent(TenYearsConst.BroadcastAction.DreamUpdated.name());
				intent.putExtra("dream", dream);
				intent.putExtra("broadcast_source", getClass().getName());
				sendBroadcast(intent);
				
				intent = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
				intent.putExtra("feed", Feed.createFeed(dream));
				intent.putExtra("broadcast_source", getClass().getName());
				sendBroadcast(intent);
				
				ToastUtil.showSuccessToast(DreamEditActivity.this, R.string.dream_edit_success);
				// Status 0 opens the share picture screen with a fade after this screen closes;
				// other statuses just close.
				if (dream.getStatus() == 0) {
					FinishDreamSharePicActivity.startActivity(DreamEditActivity.this, dream);
					finish();
					overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
				} else {
					finish();
				}
			}
		}, new ApiAction.OnFailListener<Object>() {
			@Override
			public void onFail(ApiAction<Object> action) {
				glassView.stop();
			}
			
			@Override
			public void onEmpty(ApiAction<Object> action) {
				// An empty response is treated like a failure, so the overlay is removed and the
				// user can retry.
				onFail(action);
			}
		});
		action.execute(new TypeReference<ApiResponse<Object>>(){});
	}
	
	@Override
	public void onClick(View view) {
		if (view == imgDream) {
			// The cover picker is asked for one picture cropped to a 4:3 ratio, which returns with
			// REQUEST_CODE_PICTURE_CHOSEN.
			TenYearsAlbumActivity.startActivity(this, 1, 4f / 3f);
		} else if (view == itemStatus) {
			DreamStatusEditDialog dialog = new DreamStatusEditDialog(this, dream, this);
			dialog.show();
		} else if (view == itemDeadline || view == btnDeadline) {
			// The deadline can be changed only when the status is neither 0 nor 1; otherwise a
			// warning is shown and no dialog opens.
			int status = dream.getStatus();
			if (status == 0 || status == 1) {
				ToastUtil.showWarningToast(this, R.string.only_underway_dream_can_change_deadline);
			} else {
				DreamStatusEditDialog dialog = new DreamStatusEditDialog(this, dream, this);
				// The same status dialog is reused in date-only mode, and its changes come back
				// through dataChanged.
				dialog.setDateOnly(true);
				dialog.show();
			}
		} else if (view == itemName || view == btnName) {
			SettingInputActivity.InputParams inputParams = new SettingInputActivity.InputParams();
			String hintName = ResourceUtil.getString(this, R.string.dream_name);
			
			inputParams.setContent(dream.getTitle());
			// The name is limited to 24 bytes on one line, and the hint shows the limit the input
			// params report next to the field name.
			inputParams.setMaxInputBytes(24);
			inputParams.setSingleLine(true);
			String hint = MessageFormat.format(inputHintFormat, inputParams.getMaxInput(), hintName);
			inputParams.setHint(hint);
			inputParams.setOkButtonTextId(R.string.finish);
			inputParams.setTitleId(R.string.name);
			
			SettingInputActivity.startActivity(this, inputParams);
			// inputTarget is set after launching, which is fine because the result arrives later
			// through onActivityResult.
			inputTarget = InputTarget.Name;
		} else if (view == itemDesc || view == btnDesc) {
			SettingInputActivity.InputParams inputParams = new SettingInputActivity.InputParams();
			String hintName = ResourceUtil.getString(this, R.string.dream_desc);
			
			inputParams.setContent(dream.getText());
			// The description allows up to 160 bytes and, unlike the name, is not limited to one
			// line.
			inputParams.setMaxInputBytes(160);
			String hint = MessageFormat.format(inputHintFormat, inputParams.getMaxInput(), hintName);
			inputParams.setHint(hint);
			inputParams.setOkButtonTextId(R.string.finish);
			inputParams.setTitleId(R.string.desc);
			
			SettingInputActivity.startActivity(this, inputParams);
			inputTarget = InputTarget.Desc;
		} else if (view == itemTags) {
			TagEditActivity.startActivity(this, dream.getTags());
			inputTarget = InputTarget.Tags;
		} else if (view == btnDelete) {
			deleteDream();
		} else if (view.getId() == R.id.btnOk && confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
			doDreamDelete();
		} else if (view.getId() == R.id.btnCancel && confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	private void deleteDream() {
		// The dialog wires its OK and Cancel buttons to this activity, so the choice is handled by
		// the id checks in onClick.
		confirmDialog = new MessageDialog(this, R.layout.confirm_dialog, new MenuDialog.DialogCallback() {
			@Override
			public void initChildren(DialogFragment fragment, Dialog dialog) {
				((TextView)dialog.findViewById(R.id.header)).setText(R.string.delete_dream);
				((TextView)dialog.findViewById(R.id.content)).setText(R.string.delete_dream_confirm);
				dialog.findViewById(R.id.btnOk).setOnClickListener(DreamEditActivity.this);
				dialog.findViewById(R.id.btnCancel).setOnClickListener(DreamEditActivity.this);
			}
			
			@Override
			public void afterCreated(DialogFragment fragment, Dialog dialog) {
				
			}
		});
		
		confirmDialog.show();
	}

	private void doDreamDelete() {
		// Only the token and the dream id are sent; no fail listener is given, so only success is
		// handled here.
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_delete, "dreamDelete");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dream.getId()));
		ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, new ApiAction.OnSuccessListener<Object>() {
			@Override
			public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
				ToastUtil.showSuccessToast(DreamEditActivity.this, R.string.dream_deleted_success);
				
				// The broadcasts are tagged with the home screen's class name as their source.
				Feed feed = Feed.createFeed(dream);
				Intent intent = new Intent(TenYearsConst.BroadcastAction.FeedDeleted.name());
				intent.putExtra("feed", feed);
				intent.putExtra("broadcast_source", DreamHomeActivity.class.getName());
				sendBroadcast(intent);
				
				intent = new Intent(TenYearsConst.BroadcastAction.DreamDeleted.name());
				intent.putExtra("dream", dream);
				intent.putExtra("broadcast_source", DreamHomeActivity.class.getName());
				sendBroadcast(intent);
				finish();
			}
		}, null);
		action.execute(new TypeReference<ApiResponse<Object>>(){});
	}
	
	@Override
	public void dataChanged(Dream dream) {
		this.dream = dream;
		fillValues();
	}
	
	/**
	 * Back behaves like the system back key, which also ends in finish and its slide-out
	 * animation.
	 */
	public void onBackClick(View view) {
		onBackPressed();
	}
	
	/**
	 * Marks which field the shared input request is editing.
	 */
	private static enum InputTarget {
		Name, Desc, Tags,
	}
}
