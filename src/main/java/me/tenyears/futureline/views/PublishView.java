/*
 * Composes and publishes either a dream or, when setViewType(true) runs before the posted init, a
 * feed entry, over a background chosen from swipeable textures, a live camera preview or a still
 * photo. currentBgType tracks that background; switchBg, switchToPhoto, onPictureTaken and
 * onAlbumActivityResult move between the states and keep button visibility and the publish
 * button's tag in step. Publishing is a chain: checkInput validates, publish starts the glass
 * overlay, uploadImage renders the background to a bitmap and uploads it, onUploadFinished calls
 * publishDream or publishFeed, and the API result arrives in onSuccess or onFail. On success the
 * new item's detail is fetched and broadcast while the activity finishes. Public hooks let the
 * host supply the GlassView, pass in chooser and album results and back presses, and open or close
 * the camera.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.Calendar;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.UploadImageTask;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CameraControler;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.CameraTextureView;
import me.tenyears.common.views.GlassView;
import me.tenyears.futureline.AlbumActivity;
import me.tenyears.futureline.ChannelChooserActivity;
import me.tenyears.futureline.DreamChooserActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.DateChooserDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class PublishView extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener, Camera.PictureCallback,
		DateChooserDialog.OnDateChosenListener, UploadImageTask.OnUploadFinishedListener,
		ApiAction.OnSuccessListener<RootObject>, ApiAction.OnFailListener<RootObject> {
	
	/**
	 * Tag set on btnFlashSwitch so the next onCheckedChanged skips the camera call; it is compared
	 * with ==, which matches because the same constant object is both set and checked.
	 */
	private static final String KEY_NO_ACTION = "NoAction";

	/**
	 * Stored as btnPublish's tag: Preview makes a tap take a photo, Publish makes it validate and
	 * publish.
	 */
	private enum ActionType {
		Publish, Preview
	}
	
	/**
	 * Texture shows textureSwitcher, Camera shows the live preview in cameraParent, Photo shows
	 * previewBitmap in photoView.
	 */
	private enum BackgroundType {
		Texture, Camera, Photo
	}
	
	/**
	 * switchBg moves Texture or Photo to Camera and Camera back to Texture; switchToPhoto sets
	 * Photo.
	 */
	private BackgroundType currentBgType = BackgroundType.Texture;

	private GlassView glassView;
	private View focusView;
	private TextureSwitcher textureSwitcher;
	private EditText txtDreamName;
	private ImageView imgChooser, imgAlbum, photoView;
	private TextView txtChooser, txtTaskTime;
	private ImageButton btnPublishBgSwitch, btnFlipCamera;
	private CheckBox btnFlashSwitch, btnPrivateSwitch, btnFeedTypeSwitch;
	private EditText txtDreamDesc;
	private Button btnChooseTime, btnAddTag, btnPublish;
	private CameraTextureView cameraView;
	private TagEditView tagParent;
	private ViewGroup cameraParent, actionParent, chooserParent, inputView, publishTop;
	private DateChooserDialog dateChooserDialog;
	private InputMethodManager imManager;
	private Animation scaleIn, scaleOut;
	/**
	 * Touch-down coordinates, compared on ACTION_UP in onTouch to detect a swipe.
	 */
	private float startX, startY;
	/**
	 * Scroll offsets of the touched text view at touch-down; if they differ at ACTION_UP the
	 * gesture scrolled the text and does not switch the texture or color.
	 */
	private int textLastScrollX, textLastScrollY;
	/**
	 * previewBitmap is the captured or album photo, albumThumbnails the image on the album button,
	 * publishedBitmap the last bitmap handed to the upload; each is recycled when replaced or in
	 * recycleBitmaps.
	 */
	private Bitmap previewBitmap, albumThumbnails, publishedBitmap;
	/**
	 * Read by init, so it only changes the layout if set before the posted init runs.
	 */
	private boolean isFeedView;
	private Channel channel;
	private Dream dream;
	/**
	 * dreamDeadline stays null until a date is chosen, and checkInput rejects a dream without it;
	 * taskDeadline starts three days ahead in feed mode.
	 */
	private Calendar dreamDeadline, taskDeadline;
	private TextureSwitcher.OnInterruptTouchListener onInterruptTouchListener;
	/**
	 * Non-null while an upload runs; cleared in onUploadFinished and cancelled in onBackPressed.
	 */
	private UploadImageTask uploadTask;
	private TextView txtTips;
	
	public PublishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to Activity, so this view only works when inflated by an Activity.
		imManager = (InputMethodManager)((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the layout moves focus off the text fields and hides the
				// keyboard; returning false lets the event continue to children and other
				// handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					focusView.requestFocus();
					imManager.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				return false;
			}
		});
		// init is posted instead of called here, so its child lookups and its isFeedView check run
		// after the constructor, giving setViewType a chance to run first.
		post(new Runnable() {
			public void run() {
				init();
			}
		});
	}
	
	private void init() {
		Context context = getContext();
		textureSwitcher = (TextureSwitcher) findViewById(R.id.textureSwitcher);
		cameraView = (CameraTextureView) findViewById(R.id.cameraView);
		photoView = (ImageView) findViewById(R.id.photoView);
		imgAlbum = (ImageView) findViewById(R.id.imgAlbum);
		imgChooser = (ImageView) findViewById(R.id.imgChooser);
		txtTaskTime = (TextView) findViewById(R.id.txtTaskTime);
		txtDreamName = (EditText) findViewById(R.id.txtDreamName);
		txtDreamDesc = (EditText) findViewById(R.id.txtDesc);
		btnChooseTime = (Button) findViewById(R.id.btnChooseTime);
		btnAddTag = (Button) findViewById(R.id.btnAddTag);
		btnPublish = (Button) findViewById(R.id.btnPublish);
		btnPublishBgSwitch = (ImageButton) findViewById(R.id.btnPublishBgSwitch);
		btnFlipCamera = (ImageButton) findViewById(R.id.btnFlipCamera);
		btnFlashSwitch = (CheckBox) findViewById(R.id.btnFlashSwitch);
		btnPrivateSwitch = (CheckBox) findViewById(R.id.btnPrivateSwitch);
		btnFeedTypeSwitch = (CheckBox) findViewById(R.id.btnFeedTypeSwitch);
		publishTop = (ViewGroup) findViewById(R.id.publishTop);
		inputView = (ViewGroup) findViewById(R.id.inputView);
		actionParent = (ViewGroup) findViewById(R.id.actionParent);
		chooserParent = (ViewGroup)findViewById(R.id.chooserParent);
		cameraParent = (ViewGroup) findViewById(R.id.cameraParent);
		txtChooser = (TextView)findViewById(R.id.txtChooser);
		tagParent = (TagEditView)findViewById(R.id.tagParent);
		txtTips = (TextView) findViewById(R.id.txtTips);
		focusView = findViewById(R.id.focusView);
		
		// The view starts in texture mode, so the button publishes rather than previews.
		btnPublish.setTag(ActionType.Publish);
		textureSwitcher.setDefaultColorIndex(isFeedView ? 2 : 0);
		btnPublishBgSwitch.setOnClickListener(this);
		btnFlipCamera.setOnClickListener(this);
		btnFlashSwitch.setOnCheckedChangeListener(this);
		btnPrivateSwitch.setOnCheckedChangeListener(this);
		btnFeedTypeSwitch.setOnCheckedChangeListener(this);
		btnPublish.setOnClickListener(this);
		imgAlbum.setOnClickListener(this);
		btnAddTag.setOnClickListener(this);
		btnChooseTime.setOnClickListener(this);
		chooserParent.setOnClickListener(this);
		
		// Each of these views routes touches to onTouch, which turns swipes into texture or color
		// changes while the texture background is visible.
		photoView.setOnTouchListener(this);
		cameraParent.setOnTouchListener(this);
		textureSwitcher.setOnTouchListener(this);
		txtDreamName.setOnTouchListener(this);
		txtDreamDesc.setOnTouchListener(this);
		btnChooseTime.setOnTouchListener(this);
		btnAddTag.setOnTouchListener(this);
		
		// Caps the name at 24 and the description at 240 as ByteLengthFilter counts them;
		// switchToFeed replaces the description cap with 330.
		txtDreamName.setFilters(new InputFilter[] { new ByteLengthFilter(context, 24) });
		txtDreamDesc.setFilters(new InputFilter[] { new ByteLengthFilter(context, 240) });
		
		if (isFeedView) {
			switchToFeed();
		} else {
			// The description's max height is the parent's inner height minus 98dp, e.g. a 600px
			// parent with 20px padding top and bottom at density 3 gives 600 - 20 - 20 - 294 =
			// 266px.
			View parent = (View)txtDreamDesc.getParent();
			int padding = (int)TenYearsUtil.dp2px(context, 98);
			txtDreamDesc.setMaxHeight(parent.getHeight() - parent.getPaddingBottom() - parent.getPaddingTop() - padding);
		}
	}
	
	/**
	 * Feed mode hides the dream-only name, date and tag controls, shows the feed type toggle and
	 * tips, and makes txtTaskTime clickable to pick the task date, defaulting to today plus three
	 * days.
	 */
	private void switchToFeed() {
		taskDeadline = Calendar.getInstance();
		taskDeadline.add(Calendar.DAY_OF_YEAR, 3);
		txtDreamName.setVisibility(GONE);
		btnChooseTime.setVisibility(GONE);
		btnAddTag.setVisibility(GONE);
		tagParent.setVisibility(GONE);
		btnFeedTypeSwitch.setVisibility(VISIBLE);
		txtTips.setVisibility(VISIBLE);
		txtTaskTime.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(taskDeadline.getTime()));
		txtTaskTime.setOnClickListener(this);
		txtDreamDesc.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		txtDreamDesc.setGravity(Gravity.CENTER);
		imgChooser.setPadding(CommonUtil.dp2pxInt(getContext(), 8), CommonUtil.dp2pxInt(getContext(), 5.5f), 
				0, CommonUtil.dp2pxInt(getContext(), 7.5f));
		imgChooser.setImageResource(R.drawable.logo_white);
		txtChooser.setText(R.string.choose_dream);
		btnPrivateSwitch.setVisibility(GONE);
		btnPublish.setBackgroundResource(R.drawable.publish_feed_button_bg);
		txtDreamDesc.setHint(R.string.publish_feed_hint);
		txtDreamDesc.setMaxLines(Integer.MAX_VALUE);
		txtDreamDesc.setFilters(new InputFilter[] { new ByteLengthFilter(getContext(), 330) });
	}
	
	/**
	 * Only toggles between camera and non-camera: entering Camera needs OpenGL ES 2 (otherwise a
	 * toast and no state change), and leaving Camera always lands on Texture, even if a photo was
	 * shown before.
	 */
	private void switchBg() {
		Context context = getContext();
		if (currentBgType == BackgroundType.Texture || currentBgType == BackgroundType.Photo) {
			if (!CommonUtil.supportsOpenGLES2(context)) {
				ToastUtil.showTopToast(context, R.string.camera_preview_not_supported);
				return;
			}
			currentBgType = BackgroundType.Camera;
			showOrHideAlbumButton(true);
			btnPublishBgSwitch.setImageResource(R.drawable.capture_wenli_bg);
			// The flip button appears only when a front camera exists; the flash switch always
			// appears in camera mode.
			if (CameraControler.getInstance().hasFrontCamera()) {
				btnFlipCamera.setVisibility(View.VISIBLE);
			}
			btnFlashSwitch.setVisibility(View.VISIBLE);
			cameraParent.setVisibility(View.VISIBLE);
			textureSwitcher.setVisibility(View.GONE);
			photoView.setVisibility(View.GONE);
			btnPublish.setText(ResourceUtil.getString(context, R.string.preview));
			btnPublish.setTag(ActionType.Preview);
			openCamera();
		} else if (currentBgType == BackgroundType.Camera) {
			currentBgType = BackgroundType.Texture;
			showOrHideAlbumButton(false);
			btnPublishBgSwitch.setImageResource(R.drawable.capture_camera_bg);
			btnFlipCamera.setVisibility(View.GONE);
			btnFlashSwitch.setVisibility(View.GONE);
			textureSwitcher.setVisibility(View.VISIBLE);
			cameraParent.setVisibility(View.GONE);
			btnPublish.setText(ResourceUtil.getString(context, R.string.publish));
			btnPublish.setTag(ActionType.Publish);
			closeCameraForce();
		}
	}
	
	/**
	 * Each animation is loaded the first time it is needed and then reused.
	 */
	private void showOrHideAlbumButton(final boolean show) {
		Context context = getContext();
		if (show && scaleIn == null) {
			scaleIn = AnimationUtils.loadAnimation(context, R.anim.scale_in);
		} else if (!show && scaleOut == null) {
			scaleOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);
		}
		// The DCIM thumbnail is loaded only on the first show; the "Inited" tag marks that, and if
		// no thumbnail is found the button keeps its default image.
		if (show && imgAlbum.getTag() == null) {
			albumThumbnails = ResourceUtil.getDCIMLatestThumbnails(context);
			if (albumThumbnails != null) {
				imgAlbum.setImageBitmap(albumThumbnails);
			}
			imgAlbum.setTag("Inited");
		}
		imgAlbum.post(new Runnable() {
			public void run() {
				Animation anim = show ? scaleIn : scaleOut;
				imgAlbum.startAnimation(anim);
				imgAlbum.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * Closes the camera regardless of state; the publish button returns to publishing because a
	 * photo needs no preview step.
	 */
	private void switchToPhoto() {
		currentBgType = BackgroundType.Photo;
		btnPublishBgSwitch.setImageResource(R.drawable.capture_img_close_bg);
		btnFlipCamera.setVisibility(View.GONE);
		btnFlashSwitch.setVisibility(View.GONE);
		cameraParent.setVisibility(View.GONE);
		photoView.setVisibility(View.VISIBLE);
		btnPublish.setText(ResourceUtil.getString(getContext(), R.string.publish));
		btnPublish.setTag(ActionType.Publish);
		closeCameraForce();
	}
	
	/**
	 * One dialog is created lazily and reused, with this view as its listener; each call
	 * preselects the given date.
	 */
	private void showDateChooseDialog(Calendar selectedDate) {
		Activity activity = (Activity) getContext();
		if (dateChooserDialog == null) {
			dateChooserDialog = new DateChooserDialog(activity, null);
			dateChooserDialog.setOnDateChosenListener(this);
		}
		dateChooserDialog.selectDate(selectedDate);
		dateChooserDialog.show();
	}
	
	private void showOrHideTaskTime(boolean show) {
		Animation alphaAnim;
		if (show) {
			txtTaskTime.setVisibility(VISIBLE);
			alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_short);
		} else {
			txtTaskTime.setVisibility(GONE);
			alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_short);
		}
		// The slide distance is half of txtTaskTime's height plus its vertical margins, e.g.
		// height 40 with margins 8 and 12 gives 30px; showing slides the description down from
		// 30px above, hiding slides it up from 30px below.
		ViewGroup.MarginLayoutParams params = (MarginLayoutParams) txtTaskTime.getLayoutParams();
		float dis = (params.height + params.topMargin + params.bottomMargin) / 2f;
		if (show) dis = -dis;
		TranslateAnimation moveAnim = new TranslateAnimation(0, 0, dis, 0);
		moveAnim.setDuration(200);
		txtTaskTime.startAnimation(alphaAnim);
		txtDreamDesc.startAnimation(moveAnim);
	}
	
	private void showChooser(Class<?> cls, int reqCode) {
		Bitmap[] bitmaps = null;
		int[] xs = null, ys = null;
		// In camera mode the screenshot gets three extra bitmaps, all at x 0: the camera frame and
		// input area at y = publishTop's height, and the action area at that height plus
		// actionParent's y, e.g. 120 and 900 give ys {120, 120, 1020}.
		if (currentBgType == BackgroundType.Camera) {
			Bitmap camera = cameraView.getBitmap(cameraView.getWidth(), cameraView.getHeight());
			Bitmap input = ResourceUtil.createScreenCapture(inputView);
			Bitmap action = ResourceUtil.createScreenCapture(actionParent);
			xs = new int[] {0,0,0};
			int publishTopY = publishTop.getHeight();
			int actionParentY = publishTopY + (int)actionParent.getY();
			ys = new int[] { publishTopY, publishTopY, actionParentY };
			bitmaps = new Bitmap[] { camera, input, action };
		}
		Activity activity = (Activity) getContext();
		View contentView = CommonUtil.getContentView(activity);
		Bitmap fullScreen = CommonUtil.screenshot(contentView, bitmaps, xs, ys);
		// The screenshot travels through RuntimeCache under this key. The chooser receives only the
		// key, in the "DataKey" extra.
		String key = getClass().getName() + "_" + reqCode;
		Intent intent = new Intent(activity, cls);
		RuntimeCache.addData(key, fullScreen);
		intent.putExtra("DataKey", key);
		activity.startActivityForResult(intent, reqCode);
		activity.overridePendingTransition(R.anim.fade_in_short, 0);
	}
	
	/**
	 * A photo background is captured from photoView as displayed; a texture uses textureSwitcher's
	 * bitmap plus a "from" path naming the current texture image.
	 */
	private void uploadImage() {
		Bitmap oldBitmap = publishedBitmap;
		String from = null;
		Bitmap bitmap;
		if (currentBgType == BackgroundType.Photo) {
			bitmap = ResourceUtil.createScreenCapture(photoView);
		} else {
			bitmap = textureSwitcher.getBitmap();
			from = "/public/textures/" + textureSwitcher.getCurrentImageName();
		}
		// The previous published bitmap is recycled only once a new one exists, so a failed render
		// keeps it and shows a toast.
		if (bitmap != null) {
			if (oldBitmap != null && !oldBitmap.isRecycled()) {
				oldBitmap.recycle();
			}
			publishedBitmap = bitmap;
			uploadTask = new UploadImageTask(this, from);
			uploadTask.execute(publishedBitmap);
		} else {
			ToastUtil.showTopToast(getContext(), R.string.mix_photo_error);
		}
	}
	
	/**
	 * The overlay started here is stopped by publishFinished, on upload failure or when the API
	 * call returns.
	 */
	private void publish() {
		glassView.start(ResourceUtil.getString(getContext(), R.string.publishing));
		uploadImage();
	}
	
	/**
	 * checkInput has already ensured channel and dreamDeadline are non-null; the image URL is the
	 * uploaded path prefixed with a fixed base address.
	 */
	private void publishDream(String fullUrl) {
		Activity activity = (Activity)getContext();
		String url = "http://media-cdn.example" + fullUrl;
		String dreamName = txtDreamName.getText().toString();
		String dreamDesc = txtDreamDesc.getText().toString();
		// Milliseconds to whole seconds, e.g. 1700000000123 becomes 1700000000.
		long deadline = dreamDeadline.getTimeInMillis() / 1000;
		int channelId = channel.getId();
		String tag = tagParent.getTags();
		String isPrivate = btnPrivateSwitch.isChecked() ? "1" : "0";
		ActionProperty property = new ActionProperty(activity, R.xml.action_dream_add);
		// Values go in this fixed order: token, name, description, image URL, deadline seconds,
		// channel id, tags, and "1" for private or "0" for public.
		property.fillArgumentValues(new String[]{
				RuntimeInfo.getToken(activity), dreamName, dreamDesc, url, 
				String.valueOf(deadline), String.valueOf(channelId), tag, isPrivate});
		ApiAction<RootObject> action = new ApiAction<RootObject>(activity, property, this, this);
		action.execute(new TypeReference<ApiResponse<RootObject>>(){});
	}

	/**
	 * checkInput has already ensured dream is non-null; the task deadline argument is null for a
	 * plain feed post.
	 */
	private void publishFeed(String fullUrl) {
		Activity activity = (Activity)getContext();
		String url = "http://media-cdn.example" + fullUrl;
		String dreamDesc = txtDreamDesc.getText().toString();
		int dreamId = dream.getId();
		ActionProperty property = new ActionProperty(activity, R.xml.action_mood_add);
		property.fillArgumentValues(new String[]{
				RuntimeInfo.getToken(activity), String.valueOf(dreamId), dreamDesc, url, getTaskDeadline()});
		ApiAction<RootObject> action = new ApiAction<RootObject>(activity, property, this, this);
		action.execute(new TypeReference<ApiResponse<RootObject>>(){});
	}
	
	/**
	 * Returns the task deadline in seconds only while txtTaskTime is visible, i.e. while the feed
	 * type switch is checked; otherwise null.
	 */
	private String getTaskDeadline() {
		String taskDeadlineStr = null;
		if (txtTaskTime.getVisibility() == View.VISIBLE) {
			taskDeadlineStr = String.valueOf(taskDeadline.getTimeInMillis() / 1000);
		}
		return taskDeadlineStr;
	}
	
	private void publishFinished() {
		glassView.stop();
	}
	
	/**
	 * The first failing rule wins: for a dream, channel then name then deadline; for a feed, the
	 * dream; then the description for both. An infoId of 0 means valid, since string resource ids
	 * are positive.
	 */
	private boolean checkInput() {
		int infoId = 0;
		if (!isFeedView) {
			if (channel == null) {
				infoId = R.string.dream_must_has_channel;
			} else if (txtDreamName.getText().length() == 0) {
				infoId = R.string.dream_must_has_name;
			} else if (dreamDeadline == null) {
				infoId = R.string.dream_must_has_realize_time;
			}
		} else {
			if (dream == null) {
				infoId = R.string.feed_must_has_dream;
			}
		}
		if (infoId == 0 && txtDreamDesc.getText().length() == 0) {
			infoId = isFeedView ? R.string.feed_must_has_desc : R.string.dream_must_has_desc;
		}
		if (infoId > 0) {
			ToastUtil.showTopToast(getContext(), infoId);
		}
		return infoId == 0;
	}
	
	/**
	 * The old bitmap is recycled only after photoView shows the new preview, so it is never drawn
	 * after recycling; without a preview it falls back to switchBg.
	 */
	private void resetPhotoOrOpenCamera(Bitmap old) {
		if (previewBitmap != null) {
			photoView.setImageBitmap(previewBitmap);
			if (old != null) old.recycle();
		} else {
			switchBg();
		}
	}
	
	/**
	 * On any result other than OK the previous channel choice is kept.
	 */
	public void onChannelChooserActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			channel = (Channel) data.getSerializableExtra("channel");
			txtChooser.setText(channel.getTitle());
		}
	}
	
	public void onDreamChooserActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			dream = (Dream) data.getSerializableExtra("dream");
			txtChooser.setText(dream.getTitle());
		}
	}

	/**
	 * The album returns only a cache key; removeData takes the bitmap out of RuntimeCache so it is
	 * not held there.
	 */
	public void onAlbumActivityResult(int resultCode, Intent data) {
		Bitmap old = null, bitmap = null;
		if (resultCode == Activity.RESULT_OK) {
			String key = data.getStringExtra("DataKey");
			bitmap = (Bitmap) RuntimeCache.removeData(key);
			if (bitmap != null) {
				old = previewBitmap;
				previewBitmap = bitmap;
			} else {
				ToastUtil.showTopToast(getContext(), R.string.mix_photo_error);
			}
		}
		// On success the photo replaces the camera; on cancel or a missing bitmap the camera is
		// resumed, which works because the album button only paused it without changing
		// currentBgType.
		if (bitmap != null) {
			switchToPhoto();
			resetPhotoOrOpenCamera(old);
		} else {
			openCamera();
		}
	}
	
	public void onBackPressed() {
		if (uploadTask != null) {
			// Drops the reference after cancelling so a later publish starts a new task.
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}

	@Override
	public void onUploadFinished(String url, boolean isCanceled) {
		uploadTask = null;
		if (url != null) {
			if (isFeedView) {
				publishFeed(url);
			} else {
				publishDream(url);
			}
		} else {
			if (!isCanceled) {
				ToastUtil.showTopToast(getContext(), R.string.upload_image_failed);
			}
			publishFinished();
		}
	}
	
	@Override
	public boolean onDateChosen(int year, int monthOfYear, int dayOfMonth) {
		boolean canDismiss = true;
		Calendar calendar = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
        // monthOfYear is 1-based and Calendar months are 0-based, so 3 becomes 2, which is March;
        // the chosen day keeps the current time of day.
        calendar.set(year, (monthOfYear-1), dayOfMonth);
        // Clears the hour, minute and second on today, so a past date fails while a date on today
        // normally passes; returning false keeps the dialog open.
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < today.getTimeInMillis()) {
        	canDismiss = false;
        	ToastUtil.showTopToast(getContext(), R.string.realize_date_incorrect);
        } else if (isFeedView) {
            txtTaskTime.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(calendar.getTime()));
            taskDeadline = calendar;
        } else {
            btnChooseTime.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(calendar.getTime()));
            dreamDeadline = calendar;
        }
		return canDismiss;
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap bitmap = null;
		try {
		    // Throwable is caught so an out-of-memory error while decoding shows a toast instead
		    // of crashing.
		    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Throwable e) {
			ToastUtil.showTopToast(getContext(), R.string.create_photo_failed);
		}
		if (bitmap != null) {
			int screenWidth = CommonUtil.getScreenWidth((Activity)getContext());
			int photoWidth = bitmap.getWidth();
			int photoHeight = bitmap.getHeight();
			int photoSize = Math.min(photoWidth, photoHeight);
			// The photo is scaled down only when its shorter side exceeds the screen width, e.g.
			// 3264x2448 on a 1080px screen gives scale 0.441 and about 1440x1080.
			float scale = screenWidth / (float)photoSize;
			Matrix matrix = new Matrix();
			Bitmap dest = bitmap;
			if (scale < 1) {
				matrix.setScale(scale, scale);
				dest = Bitmap.createBitmap(bitmap, 0, 0, photoWidth, photoHeight, matrix, true);
				bitmap.recycle();
				photoWidth = dest.getWidth();
				photoHeight = dest.getHeight();
				photoSize = Math.min(photoWidth, photoHeight);
			}
			matrix = new Matrix();
			// Rotates by the camera orientation around the centre; a 90 degree turn of 1440x1080
			// gives 1080x1440, and photoSize stays valid because the shorter side is unchanged.
			matrix.setRotate(cameraView.getOrientation(), photoWidth / 2f, photoHeight / 2f);
			Bitmap rotate = Bitmap.createBitmap(dest,  0, 0, photoWidth, photoHeight, matrix, true);
			// createBitmap may return its source, so each intermediate is recycled only when a new
			// bitmap was made.
			if (rotate != dest) dest.recycle();
			// Crops a square of side photoSize from the top-left corner, e.g. 1080x1080 from
			// 1080x1440.
			dest = Bitmap.createBitmap(rotate, 0, 0, photoSize, photoSize);
			if (dest != rotate) rotate.recycle();
			Bitmap old = previewBitmap;
			previewBitmap = dest;
			resetPhotoOrOpenCamera(old);
			switchToPhoto();
		}
	}

	@Override
	public void onClick(View v) {
		// Every click first clears focus and hides the keyboard.
		focusView.requestFocus();
		imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		if (v == btnPublishBgSwitch) {
			switchBg();
		} else if (v == btnFlipCamera) {
			// The new camera's flash state may differ from the checkbox; when it does, the tag
			// makes the resulting onCheckedChanged sync the box without commanding the flash.
			cameraView.switchCamera();
			boolean flashOn = cameraView.isFlashOn();
			if (btnFlashSwitch.isChecked() != flashOn) btnFlashSwitch.setTag(KEY_NO_ACTION);
			btnFlashSwitch.setChecked(flashOn);
		} else if (v == btnPublish) { 
			if (btnPublish.getTag() == ActionType.Preview) {
				// The captured picture arrives in onPictureTaken.
				cameraView.takePhoto(this);
			} else if (checkInput()) {
				publish();
			}
		} else if (v == imgAlbum) {
			AlbumActivity.startActivity((Activity)getContext());
			// The camera is paused while the album is open; onAlbumActivityResult resumes it or
			// switches to the picked photo.
			closeCameraForce();
		} else if (v == btnAddTag) {
			btnAddTag.setVisibility(View.GONE);
			tagParent.setVisibility(View.VISIBLE);
			tagParent.addTag(true);
		} else if (v == btnChooseTime) {
			showDateChooseDialog(dreamDeadline);
		} else if (v == txtTaskTime) {
			showDateChooseDialog(taskDeadline);
		} else if (v == chooserParent) {
			if (isFeedView) {
				// The request codes 3 and 2 also form the RuntimeCache key in showChooser.
				showChooser(DreamChooserActivity.class, 3);
			} else {
				showChooser(ChannelChooserActivity.class, 2);
			}
		}
	}

	@Override
	public void onFail(ApiAction<RootObject> action) {
		publishFinished();
		ToastUtil.showTopToast(getContext(), R.string.publish_failed);
	}

	@Override
	public void onEmpty(ApiAction<RootObject> action) {
		// An empty response is handled as a failure.
		onFail(action);
	}

	@Override
	public void onSuccess(ApiAction<RootObject> action,
			ApiResponse<RootObject> response) {
		Activity activity = (Activity)getContext();
		publishFinished();
		ToastUtil.showTopToast(getContext(), R.string.publish_success);
		loadDetailAndSendMessage(response.getData().getId());
		activity.finish();
	}
	
	/**
	 * Fetches the new item's detail with the moodDetail or dreamDetail action and a matching
	 * response type, then broadcasts FeedAdded with a "feed" extra built by Feed.createFeed, or
	 * DreamAdded with the dream itself as "dream".
	 */
	private void loadDetailAndSendMessage(int newId) {
		final Context context = getContext();
		ActionProperty property = new ActionProperty(context, R.xml.action_feed_detail, 
				isFeedView ? "moodDetail" : "dreamDetail");
		TypeReference tp = isFeedView ? new TypeReference<ApiResponse<Mood>>(){} :
			new TypeReference<ApiResponse<Dream>>(){};
		property.fillArgumentValues(new String[]{RuntimeInfo.getToken(context), String.valueOf(newId)});
		ApiAction<RootObject> action = new ApiAction<RootObject>(context, property, new ApiAction.OnSuccessListener<RootObject>() {
			@Override
			public void onSuccess(ApiAction<RootObject> action,
					ApiResponse<RootObject> response) {
				RootObject data = response.getData();
				Serializable feed;
				if (isFeedView) {
					feed = Feed.createFeed(data);
				} else {
					feed = data;
				}
				Intent intent = new Intent(isFeedView ? TenYearsConst.BroadcastAction.FeedAdded.name()
						: TenYearsConst.BroadcastAction.DreamAdded.name());
				intent.putExtra(isFeedView ? "feed" : "dream", feed);
				// The sender's class name travels in "broadcast_source" with the item.
				intent.putExtra("broadcast_source", context.getClass().getName());
				context.sendBroadcast(intent);
			}
		}, null);
		// No fail listener is given and error info is off, so a failed detail load shows nothing
		// and sends no broadcast.
		action.setShowErrorInfo(false);
		action.execute(tp);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == btnFlashSwitch) {
			// The skip tag is consumed once; if the camera refuses the flash change, the checkbox
			// is reverted, which re-enters this method with the old value and asks the camera for
			// the old state.
			if (buttonView.getTag() == KEY_NO_ACTION) {
				buttonView.setTag(null);
			} else if (!cameraView.switchFlash(isChecked)) {
				buttonView.setChecked(!isChecked);
			}
		} else if (buttonView == btnPrivateSwitch) {
			buttonView.setText(isChecked ? R.string.text_private : R.string.text_public);
		} else if (buttonView == btnFeedTypeSwitch) {
			// Checked means a task post: the hint changes and the task date is shown; the tips
			// fade out on the first toggle and stay hidden.
			txtDreamDesc.setHint(isChecked ? R.string.publish_task_hint : R.string.publish_feed_hint);
			showOrHideTaskTime(isChecked);
			if (txtTips.getVisibility() == VISIBLE) {
				Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_short);
				txtTips.startAnimation(out);
				txtTips.setVisibility(GONE);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isHandled = false;
		int action = event.getAction();
		// The interrupt listener is told true on touch-down and false on touch-up for every routed
		// view, whatever the background.
		if (onInterruptTouchListener != null) {
			if (action == MotionEvent.ACTION_DOWN) {
				onInterruptTouchListener.onInterruptTouch(true);
			} else if (action == MotionEvent.ACTION_UP) {
				onInterruptTouchListener.onInterruptTouch(false);
			}
		}
		if (textureSwitcher.getVisibility() == View.VISIBLE) {
			TextView textView = v instanceof TextView ? (TextView)v : null;
			boolean doScroll = false;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (textView != null) {
					textLastScrollX = textView.getScrollX();
					textLastScrollY = textView.getScrollY();
					textView.setSelected(true);
				}
				startX = event.getX();
				startY = event.getY();
				focusView.requestFocus();
				imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			case MotionEvent.ACTION_UP:
				float endX = event.getX();
				float endY = event.getY();
				float offsetX = Math.abs(endX - startX);
				float offsetY = Math.abs(endY - startY);
				float threshold = TenYearsUtil.dp2px(getContext(), 30);
				// Horizontal swipe switches the color, vertical swipe switches the texture,
				// unless the touched text view scrolled in that direction.
				if (offsetX > threshold || offsetY > threshold) {
					if (offsetX >= offsetY && (textView == null || (textView != null && textView.getScrollX() == textLastScrollX))) {
						isHandled = true;
						doScroll = true;
						if (textView != null) textView.setSelected(false);
						textureSwitcher.getNextColor(endX > startX);
					} else if (offsetX < offsetY && (textView == null || (textView != null && textView.getScrollY() == textLastScrollY))) {
						isHandled = true;
						doScroll = true;
						if (textView != null) textView.setSelected(false);
						textureSwitcher.getNextTexture(endY > startY);
					}
					if (doScroll) textureSwitcher.setImageBitmap();
				}
				break;
			}
			// Non-text views always consume the event so they receive ACTION_UP; text views
			// consume it only for a handled swipe and otherwise keep their normal editing and
			// scrolling. Outside texture mode nothing is consumed.
			if (isHandled || textView == null) {
				isHandled = true;
			}
		}
		return isHandled;
	}
	
	public void openCamera() {
		focusView.requestFocus();
		// Only resumes in camera mode; the checkbox listener is detached while syncing to the real
		// flash state, so syncing does not call switchFlash.
		if (currentBgType == BackgroundType.Camera) {
			cameraView.onResume();
			btnFlashSwitch.setOnCheckedChangeListener(null);
			btnFlashSwitch.setChecked(cameraView.isFlashOn());
			btnFlashSwitch.setOnCheckedChangeListener(this);
		}
	}
	
	/**
	 * Pauses the camera regardless of currentBgType, unlike closeCamera, which pauses only in
	 * camera mode.
	 */
	private void closeCameraForce() {
		cameraView.onPause();
	}
	
	public void closeCamera() {
		if (currentBgType == BackgroundType.Camera) {
			cameraView.onPause();
		}
	}
	
	/**
	 * Fields are nulled after recycling, so repeated calls skip bitmaps already freed.
	 */
	public void recycleBitmaps() {
		textureSwitcher.recycleBitmap();
		if (albumThumbnails != null) {
			albumThumbnails.recycle();
			albumThumbnails = null;
		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if (publishedBitmap != null) {
			publishedBitmap.recycle();
			publishedBitmap = null;
		}
	}
	
	/**
	 * Must run before the posted init to change the layout; isFeedView is also read later by
	 * checkInput, onDateChosen and the publish chain.
	 */
	public void setViewType(boolean isFeedView) {
		this.isFeedView = isFeedView;
	}
	
	public TextureSwitcher.OnInterruptTouchListener getOnInterruptTouchListener() {
		return onInterruptTouchListener;
	}

	public void setOnInterruptTouchListener(
			TextureSwitcher.OnInterruptTouchListener onInterruptTouchListener) {
		this.onInterruptTouchListener = onInterruptTouchListener;
	}

	public GlassView getGlassView() {
		return glassView;
	}

	/**
	 * publish and publishFinished use this GlassView directly, so it must be set before
	 * publishing.
	 */
	public void setGlassView(GlassView glassView) {
		this.glassView = glassView;
	}
}
