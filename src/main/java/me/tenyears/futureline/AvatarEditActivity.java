/*
 * Lets the current user edit an avatar made of up to four characters of text, a text color, and a
 * background that is either a solid color or a cropped album picture. The radio group picks what
 * is being edited, and the pager below it is rebuilt to match. The text button shows only the
 * color picker; the background button also shows a picture chooser fed by album pictures, which
 * load once storage access is allowed. Both choosers share the album adapter, and the color picker
 * also shares the name field, header image and radio group. On OK, the screen state is copied into
 * the avatar. If the adapter holds an image path, the cropped picture is uploaded first and its
 * result becomes the background URL. Then the set-avatar call runs, and on success it updates the
 * cached user, broadcasts the change and closes the screen.
 */
package me.tenyears.futureline;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.EnterFilter;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.PagerSlidingTabStrip;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.adapters.AvatarEditAlbumAdapter;
import me.tenyears.futureline.beans.Avatar;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.fragments.ColorPickerFragment;
import me.tenyears.futureline.fragments.PictureChooserFragment;
import me.tenyears.futureline.permissions.AvatarEditActivityPermissionsDispatcher;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.AvatarRadioButton;
import me.tenyears.futureline.views.GlassView;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class AvatarEditActivity extends TenYearsFragmentActivity implements ImageUploadTask.OnUploadFinishedListener, View.OnClickListener{

	private InputMethodManager imManager;
	private GlassView glassView;
	private RoundImageView imgUserHeader;
	private EditText txtName;
	private RadioGroup buttonGroup;
	private ColorPickerFragment colorChooser;
	private User user;
	private Avatar currentAvatar;
	private View contentView;
	/**
	 * Shared with albumAdapter as its backing list; only loadPictures adds to it.
	 */
	private List<AlbumItem> pictrues;
	private AvatarEditAlbumAdapter albumAdapter;
	/**
	 * Owned by this screen: replaced bitmaps are recycled in onActivityResult, and the last one is
	 * recycled after finish.
	 */
	private Bitmap avatarBitmap;
	private String avatarImagePath;
	private Rect  avatarImageCropRect;
	private TextView txtTitle;
	
	/**
	 * Passes the avatar under the "avatar" key that onCreate reads back; finish plays the reverse
	 * slide.
	 */
	public static void startActivity(Activity currentActivity, Avatar avatar){
		Intent intent = new Intent(currentActivity, AvatarEditActivity.class);
		intent.putExtra("avatar", avatar);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored, since the pager's choosers below are always built
		// afresh around this screen's views.
		super.onCreate(null);
		CommonUtil.hideStatusBarIfSupported(this);
	    setContentView(R.layout.activity_avatar_edit);
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		user = RuntimeInfo.getCurrentUser(this);
		// Must be present, since fillValuesToUI and resetAvatarFromUI dereference it without a
		// null check.
		currentAvatar = (Avatar)getIntent().getSerializableExtra("avatar");
		glassView = (GlassView) findViewById(R.id.glassView);
		buttonGroup = (RadioGroup) findViewById(R.id.buttonGroup);
		imgUserHeader = (RoundImageView) findViewById(R.id.imgUserHeader);
		txtName = (EditText) findViewById(R.id.txtName);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		contentView = CommonUtil.getContentView(this);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		final PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pictrues = new ArrayList<AlbumItem>();
		albumAdapter = new AvatarEditAlbumAdapter(pictrues);
		final PictureChooserFragment pictureChooser = PictureChooserFragment.newInstance(albumAdapter);
		colorChooser = ColorPickerFragment.newInstance(albumAdapter, txtName, imgUserHeader, buttonGroup);
		
		// Caps the name at four characters, so a three-character name plus the padding space added
		// by resetAvatarText still fits.
		txtName.setFilters(new InputFilter[]{new EnterFilter(), new InputFilter.LengthFilter(4)});
		imgUserHeader.setCircle(true);
		// Checked before the change listener is attached, so no listener fires; the next line sets
		// the text-mode pager directly.
		buttonGroup.check(buttonGroup.getChildAt(0).getId());
		viewPager.setAdapter(new BgPagerAdapter(fragmentManager, new Integer[]{R.string.color}, new Fragment[]{colorChooser}));
		tabStrip.setViewPager(viewPager);
		resetTabs(tabStrip);
		checkPermissionBeforeLoadPictures();
		((ViewGroup.MarginLayoutParams)findViewById(R.id.contentView).getLayoutParams()).topMargin = CommonUtil.getStatusBarHeightKitkatOrHigh(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
		contentView.setOnClickListener(this);
		// Gaining focus strips the display padding and shows the keyboard for editing.
		txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					resetAvatarText(true);
				}
			}
		});
		buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each switch replaces the whole adapter, and tabStrip.notifyDataSetChanged is
				// needed so the strip rebuilds its tabs from the new titles; colorChooser is
				// reused in both modes.
				switch(checkedId){
				case R.id.buttonGroupTextBtn:
					viewPager.setAdapter(new BgPagerAdapter(fragmentManager, new Integer[]{R.string.color}, new Fragment[]{colorChooser}));
					tabStrip.notifyDataSetChanged();
					break;
				case R.id.buttonGroupBgBtn:
					Integer[] titles = new Integer[]{R.string.color, R.string.picture};
					Fragment[] fragments = new Fragment[]{colorChooser, pictureChooser};
					viewPager.setAdapter(new BgPagerAdapter(fragmentManager, titles, fragments));
					tabStrip.notifyDataSetChanged();
					break;
				}
			}
		});
		// Posted so the values are filled only after onCreate returns and the views are attached.
		contentView.post(new Runnable() {
			
			@Override
			public void run() {
				  fillValuesToUI();
			}
		});
	}
	
	private void fillValuesToUI(){
		String bgImage = CommonUtil.checkURL(currentAvatar.getBgImage());
		int bgColor = ResourceUtil.toIntColor(currentAvatar.getBgColor());
		int fontColor = ResourceUtil.toIntColor(currentAvatar.getColor());
		// With a usable image URL the header loads the picture and the background swatch shows a
		// fixed gray; otherwise the header becomes a solid ColorDrawable of bgColor.
		if(CommonUtil.checkURL(bgImage) != null){
			ResourceUtil.loadImage(imgUserHeader, bgImage, 0, 0);
			bgColor = ResourceUtil.getColor(this, R.color.all_9);
		}else{
			imgUserHeader.setImageDrawable(new ColorDrawable(bgColor));
		}
		((AvatarRadioButton)buttonGroup.getChildAt(0)).setDrawableColor(fontColor);
		((AvatarRadioButton)buttonGroup.getChildAt(1)).setDrawableColor(bgColor);
		txtName.setTextColor(fontColor);
		txtName.setText(currentAvatar.getText());
		// Applies the display formatting, for example padding a three-character name.
		resetAvatarText(false);
		
	}
	
	/**
	 * Copies the UI into currentAvatar. Text is normalized with toDBC and stripped of spaces,
	 * which removes the display padding. A ColorDrawable header means a solid background, so its
	 * color is stored and the image cleared; any other drawable clears bgColor and leaves bgImage
	 * for the upload to fill.
	 */
	private void resetAvatarFromUI(){
		currentAvatar.setText(CommonUtil.toDBC(txtName.getText().toString()).replaceAll(" ", ""));
		currentAvatar.setColor(ResourceUtil.toStringColor(txtName.getCurrentTextColor(), false));
		Drawable drawable = imgUserHeader.getDrawable();
		if(drawable instanceof ColorDrawable){
			int bgColor = ((ColorDrawable)drawable).getColor();
			currentAvatar.setBgColor(ResourceUtil.toStringColor(bgColor, false));
			currentAvatar.setBgImage("");
		}else{
			currentAvatar.setBgColor(null);
		}
	}
	
	/**
	 * Sizes are converted to pixels and truncated by the cast; at density 2, the 2.5dp indicator
	 * becomes 5px.
	 */
	private void resetTabs(PagerSlidingTabStrip tabs) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));
		tabs.setIndicatorColor(ResourceUtil.getColor(this, R.color.main_blue));
		tabs.setSelectedTextColor(ResourceUtil.getColor(this, R.color.main_blue));
	}
	
	/**
	 * Runtime permission requests exist only from Android M, so older versions load straight away.
	 */
	private void checkPermissionBeforeLoadPictures(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			loadPictures();
		}else{
			AvatarEditActivityPermissionsDispatcher.showGalleryWithCheck(this);
		}
	}
	
	/**
	 * Appends to the shared list, so each call adds the album pictures again.
	 */
	public void loadPictures(){
		pictrues.addAll(ResourceUtil.getAlbumPictures(this));
		albumAdapter.notifyDataSetChanged();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
	public void showGallery(){
		loadPictures();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE})
	public void showRationaleForGallery(PermissionRequest request){
		request.proceed();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
	public void onGalleryDenied(String[] permissions){
		// After a denial this returns false only when further prompts are suppressed, so the
		// explanatory dialog appears only then.
		if(!PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)){
			String title = ResourceUtil.getString(this, R.string.no_permission_operation);
			String message = ResourceUtil.getString(this, R.string.no_sd_permission_avatar);
			MessageDialog.showDefaultMessageDialog(this, title, message, null);
		}
	}
	
	@TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the result to showGallery or onGalleryDenied.
        AvatarEditActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
		// Recycling is delayed 500 ms so the header can still draw the bitmap while the exit
		// animation runs.
		if(avatarBitmap != null && !avatarBitmap.isRecycled()){
			CommonUtil.postDelayedInHandler(new Runnable() {
				public void run() {
					avatarBitmap.recycle();
				}
			}, 500);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CommonConst.REQUEST_CODE_IMAGE_CROPPED){
			if(resultCode == RESULT_OK){
				// The cropped bitmap arrives through RuntimeCache under this key, not inside the
				// intent, and removeData takes it out of the cache.
				String key = data.getStringExtra("DataKey");
				Bitmap temp = avatarBitmap;
				avatarBitmap = (Bitmap) RuntimeCache.removeData(key);
				imgUserHeader.setImageBitmap(avatarBitmap);
				avatarImagePath = data.getStringExtra("picture_path");
				avatarImageCropRect = data.getParcelableExtra("crop_rect");
				// The old bitmap is recycled only after the view has the new one, so the view
				// never holds a recycled bitmap.
				if(temp != null && !temp.isRecycled()){
					temp.recycle();
				}
			}else{ 
				// Cropping was cancelled, so the choice is handed back to the adapter through
				// checkPrevious.
				albumAdapter.checkPrevious();
			}
		}
	}
	
	public void onBackClick(View view){
		onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Clicks on the name field are ignored so editing continues. Any other click formats the
		// text and hides the keyboard.
		if(view == txtName){
			return;
		}
		resetAvatarText(false);
		if(view.getId() == R.id.btnOk){
			resetAvatarFromUI();
			// An empty image path means no new picture was chosen, so the avatar is saved without
			// an upload.
			if(TextUtils.isEmpty(albumAdapter.getImagePath())){
				doEdit();
			}else{
				uploadImage();
			}
				
		}
	}
	
	/**
	 * Normalizes the text with toDBC and strips spaces. With showCursor it shows that plain text
	 * for editing; otherwise it pads and converts to SBC for display. For example, "AB C" becomes
	 * "ABC", and in display mode that becomes "ABC " before toSBC. Only three-character names are
	 * padded.
	 */
	public void resetAvatarText(boolean showCursor){
		String avatarText = CommonUtil.toDBC(txtName.getText().toString()).replaceAll(" ", "");
		if(showCursor){
			txtName.setText(avatarText);
			txtName.requestFocus();
			hideOrShowSoftInput(txtName);
		}else{
			StringBuilder sb = new StringBuilder(avatarText);
			int len = sb.length();
			switch(len){
			case 3:
				sb.insert(3, " ");
			break;
			}
			txtName.setText(CommonUtil.toSBC(sb.toString()));
			// Moving focus to the title takes it off the name field, so refocusing the field later
			// fires the focus listener again.
			txtTitle.requestFocus();
			hideOrShowSoftInput(null);
		} 
	}

	
	private void doEdit(){
		ActionProperty action_property = new ActionProperty(this, R.xml.action_avatar_set);
		// Arguments go in this order: token, text, color, background color, background image.
		action_property.fillArgumentValues(RuntimeInfo.getToken(this), currentAvatar.getText(), currentAvatar.getColor(), currentAvatar.getBgColor(),currentAvatar.getBgImage());
		ApiAction<User> setAvatarApiAction= new ApiAction<User>(this, action_property, new ApiAction.OnSuccessListener<User>() { 
			@Override
			public void onSuccess(ApiAction<User> apiAction, ApiResponse<User> apiResponse) { 
				User newUser = apiResponse.getData();
				String avatarUrl  = null;
				if(newUser != null){
					avatarUrl = newUser.getAvatar();
				}
				// The save counts only when the server returns an avatar URL and a cached user
				// exists; otherwise the overlay stops and the screen stays open.
				if(avatarUrl != null && user != null){
					AvatarEditActivity context = AvatarEditActivity.this;
					user.setAvatar(avatarUrl);
					// Clears the image cache so an avatar stored at the same URL is loaded fresh.
					ResourceUtil.clearInnerPicassoCache(context);
					RuntimeInfo.updateUser(context, user);
					ToastUtil.showSuccessToast(context, R.string.personal_setting_success);
					// The broadcast carries the updated user and this class name as its source.
					Intent intent = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
					intent.putExtra("user", user);
					intent.putExtra("broadcast_source", AvatarEditActivity.class.getName());
					sendBroadcast(intent);
					context.finish();
				}else{
					glassView.stop();
				}
			}
		}, new ApiAction.OnFailListener<User>() { 
			@Override
			public void onFail(ApiAction<User> apiAction) { 
				glassView.stop();
				 
			}
			
			@Override
			public void onEmpty(ApiAction<User> apiAction) {
				glassView.stop();
			}
		});
		setAvatarApiAction.execute(new TypeReference<ApiResponse<User>>(){});
	}

	/**
	 * 上传图片
	 */
	private void uploadImage(){
		// Any Throwable while starting the upload turns into a warning toast.
		try {
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			ImageUploadTask uploadTask = new ImageUploadTask(this);
			uploadTask.setCropRect(avatarImageCropRect);
			uploadTask.execute(avatarImagePath);
		} catch (Throwable e){
			ToastUtil.showWarningToast(this, R.string.decode_image_failed);
		}
	}
	
	@Override
	public void onUploadFinished(String result, boolean isCancel) {
		 if(!isCancel){
			 // The upload result is appended to a fixed image host prefix to form the background
			 // URL, and the save then runs with it.
			 currentAvatar.setBgImage("http://images.example" + result);
			 doEdit();
		 }else{
			glassView.stop();
			ToastUtil.showWarningToast(AvatarEditActivity.this, R.string.upload_image_failed);
		}	
	}
	
	/**
	 * A null view hides the keyboard through the content view's window token; otherwise the
	 * keyboard is forced open for that view.
	 */
	private void hideOrShowSoftInput(View view){
		if(view == null){
			imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		}else{
			imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Pairs titles and fragments by position, so both arrays must be the same length; getCount
	 * follows the fragment array.
	 */
	private class BgPagerAdapter extends FragmentPagerAdapter
	{
		private List<Integer> titleResids;
		private List<Fragment> fragments;
		
		public BgPagerAdapter(FragmentManager fm, Integer[] titleResidArray, Fragment[] fragmentArray){
			super(fm);
			this.titleResids = Arrays.asList(titleResidArray);
			this.fragments = Arrays.asList(fragmentArray);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ResourceUtil.getString(AvatarEditActivity.this, titleResids.get(position));
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		

		@Override
		public Fragment getItem(int index) { 
			  return fragments.get(index);
		} 
		
	}
}
