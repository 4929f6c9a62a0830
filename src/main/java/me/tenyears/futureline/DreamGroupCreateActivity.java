/*
 * Screen for creating a dream group from a name, a description, a chosen Dream and a cropped cover
 * image. On the create click, the input is checked, the glass overlay starts and the cover is
 * uploaded. The returned image path is prefixed and sent with the form fields to the add action.
 * On success a detail request is fired for the new group, and its result is broadcast. The cover
 * bitmap is state this activity owns: it arrives through RuntimeCache in onActivityResult and is
 * recycled when replaced or on destroy.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.ImageUploadTask;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.RuntimeCache;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

public class DreamGroupCreateActivity extends TenYearsActivity
{
	/**
	 * Opens this screen with a right-to-left slide; finish() plays the opposite pair so the exit
	 * mirrors the entry.
	 */
	public static void startActivity(Activity currentActivity)
	{
		Intent intent = new Intent(currentActivity, DreamGroupCreateActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	private TextView	txtName;
	private TextView	txtDesc;
	private TextView	btnDream;
	private TextView	txtCover;
	private GlassView	glassView;
	private ImageView	imgCover;
	/**
	 * Path and crop rect are assigned only when a new cover bitmap arrives, and they are what the
	 * upload task sends; the bitmap itself serves the preview and the validation check.
	 */
	private String		coverImagePath;
	private Bitmap		coverImage;
	private Rect		coverImageCropRect;
	/**
	 * Stays null until a result carrying a "dream" extra arrives; validateInput blocks submission
	 * while it is null, and createDreamGroup reads its id.
	 */
	private Dream		dream;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_dream_group_create);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(ResourceUtil.getString(this, R.string.create_dream_group));
		
		txtName = (TextView) findViewById(R.id.txtName);
		txtDesc = (TextView) findViewById(R.id.txtDesc);
		btnDream = (TextView) findViewById(R.id.btnDream);
		txtCover = (TextView) findViewById(R.id.txtCover);
		glassView = (GlassView) findViewById(R.id.glassView);
		imgCover = (ImageView) findViewById(R.id.imgCover);
		
		View coverView = findViewById(R.id.coverView);
		ViewGroup.MarginLayoutParams bgLp = (ViewGroup.MarginLayoutParams) coverView.getLayoutParams();
		// Sizes the cover area to half its usable width, e.g. a 1080px screen with 20px side
		// margins gives 1040px wide and 520px high.
		int bgWidth = CommonUtil.getScreenWidth(this) - bgLp.leftMargin - bgLp.rightMargin;
		coverView.getLayoutParams().height = (int) (bgWidth * 0.5F);
		
		Drawable rightDrawable = ResourceUtil.getDrawable(this, R.drawable.manu_arrow);
		int rightDrawableSize = (int) TenYearsUtil.dp2px(this, 15);
		// setCompoundDrawables needs bounds set beforehand, otherwise the arrow would not be
		// drawn.
		rightDrawable.setBounds(0, 0, rightDrawableSize, rightDrawableSize);
		btnDream.setCompoundDrawables(null, null, rightDrawable, null);
		
		// These filter arrays replace any filters set in the layout, capping the name at 24 and
		// the description at 240 as counted by ByteLengthFilter.
		txtName.setFilters(new InputFilter[] { new ByteLengthFilter(this, 24) });
		txtDesc.setFilters(new InputFilter[] { new ByteLengthFilter(this, 240) });
		
		Drawable cameraDrawable = ResourceUtil.getDrawable(this, R.drawable.ic_camera_add);
		cameraDrawable.setBounds(0, 0, CommonUtil.dp2pxInt(this, 47), CommonUtil.dp2pxInt(this, 34));
		txtCover.setCompoundDrawables(null, cameraDrawable, null, null);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	@Override
	protected void onDestroy()
	{
		// The isRecycled check avoids recycling a bitmap twice if it was already released
		// elsewhere.
		if (coverImage != null && !coverImage.isRecycled())
		{
			coverImage.recycle();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are ignored, so any earlier dream or cover choice stays in place.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 2:
					// Assumes data is non-null and carries a Dream under "dream".
					dream = (Dream) data.getSerializableExtra("dream");
					btnDream.setText(dream.getTitle());
					btnDream.setTextColor(ResourceUtil.getColor(this, R.color.black));
					break;
				case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
					// cropped cover image handed over through the runtime cache
					String dataKey = data.getStringExtra("DataKey");
					Bitmap oldCoverImage = coverImage;
					// removeData takes the bitmap out of the shared cache, so this activity now
					// owns it and recycles it in onDestroy() or on the next replacement.
					coverImage = (Bitmap) RuntimeCache.removeData(dataKey);
					if (coverImage != null)
					{
						coverImagePath = data.getStringExtra("picture_path");
						coverImageCropRect = data.getParcelableExtra("crop_rect");
						imgCover.setImageBitmap(coverImage);
						txtCover.setVisibility(View.GONE);
					}
					else
					{
						// Nothing came back from the cache, so the previous image is kept; path
						// and crop rect stay unchanged too, since they are only assigned in the
						// branch above.
						coverImage = oldCoverImage;
					}
					// The old bitmap is recycled only when it was actually replaced; the identity
					// check keeps the bitmap now on screen alive.
					if (oldCoverImage != null && oldCoverImage != coverImage && !oldCoverImage.isRecycled())
					{
						oldCoverImage.recycle();
					}
					break;
				default:
					break;
			}
		}
	}
	
	public void onBackClick(View view)
	{
		onBackPressed();
	}
	
	public void showDreamChooser(View view)
	{
		DreamChooserActivity.startActivity(this, true);
	}
	
	public void showCoverChooser(View view)
	{
		TenYearsAlbumActivity.startActivity(this, 1, 1.3333334F);
	}
	
	public void onCreateClick(View view)
	{
		// The overlay starts before the upload and is stopped by whichever callback ends the
		// upload or API chain.
		if (validateInput())
		{
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			uploadCoverImage();
		}
	}
	
	private boolean validateInput()
	{
		// Checks run in a fixed order and only the first failure is reported, e.g. an empty name
		// with no cover shows just the name hint; 0 means everything passed.
		int hintResId = 0;
		if (CommonUtil.isEmptyCharSequence(txtName.getText()))
		{
			hintResId = R.string.dream_group_name_empty_hint;
		}
		else if (CommonUtil.isEmptyCharSequence(txtDesc.getText()))
		{
			hintResId = R.string.dream_group_desc_empty_hint;
		}
		else if (dream == null)
		{
			hintResId = R.string.dream_group_no_dream_hint;
		}
		else if (coverImage == null)
		{
			hintResId = R.string.dream_group_no_cover_hint;
		}
		
		if (hintResId != 0)
		{
			ToastUtil.showWarningToast(this, hintResId);
		}
		return hintResId == 0;
	}
	
	private void uploadCoverImage()
	{
		ImageUploadTask task = new ImageUploadTask(new ImageUploadTask.OnUploadFinishedListener()
		{
			@Override
			public void onUploadFinished(String imageUrl, boolean isCancelled)
			{
				// A non-null URL continues the chain and leaves the overlay running. On null, a
				// cancel stays silent and any other failure warns; both stop the overlay.
				if (imageUrl != null)
				{
					createDreamGroup("http://images.example" + imageUrl);
				}
				else
				{
					if (!isCancelled)
					{
						ToastUtil.showWarningToast(DreamGroupCreateActivity.this, R.string.upload_image_failed);
					}
					glassView.stop();
				}
			}
		});
		// The crop rect is applied to the file at coverImagePath by the task rather than uploading
		// the in-memory bitmap.
		task.setCropRect(coverImageCropRect);
		task.execute(coverImagePath);
	}
	
	private void createDreamGroup(String coverUrl)
	{
		// Name and description are trimmed at both ends before being sent.
		String name = CommonUtil.trimBoth(txtName.getText().toString());
		String desc = CommonUtil.trimBoth(txtDesc.getText().toString());
		
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_group_add);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), name, desc, coverUrl, "1", String.valueOf(dream.getId()));
		
		ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, new ApiAction.OnSuccessListener<RootObject>()
		{
			@Override
			public void onSuccess(ApiAction<RootObject> action, ApiResponse<RootObject> response)
			{
				glassView.stop();
				ToastUtil.showSuccessToast(DreamGroupCreateActivity.this, R.string.dream_group_created_success);
				// The new group's id from the response feeds the detail request, which is started
				// before finish() closes the screen.
				loadDetailAndSendMessage(response.getData().getId());
				finish();
			}
		}, new ApiAction.OnFailListener<RootObject>()
		{
			@Override
			public void onFail(ApiAction<RootObject> action)
			{
				// Failure and an empty response only stop the overlay, leaving the form filled so
				// the user can try again.
				glassView.stop();
			}
			
			@Override
			public void onEmpty(ApiAction<RootObject> action)
			{
				glassView.stop();
			}
		});
		action.execute(new TypeReference<ApiResponse<RootObject>>() {});
	}
	
	/**
	 * Fetches the full group and broadcasts it under the DreamGroupAdded action name, tagged with
	 * this class name as its source so receivers can tell where it came from.
	 */
	private void loadDetailAndSendMessage(int id)
	{
		ActionProperty prop = new ActionProperty(this, R.xml.action_dream_group_detail);
		prop.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));
		ApiAction<DreamGroup> action = new ApiAction<DreamGroup>(this, prop, new ApiAction.OnSuccessListener<DreamGroup>()
		{
			@Override
			public void onSuccess(ApiAction<DreamGroup> action, ApiResponse<DreamGroup> response)
			{
				DreamGroup dreamGroup = response.getData();
				Intent data = new Intent(TenYearsConst.BroadcastAction.DreamGroupAdded.name());
				data.putExtra("dream_group", dreamGroup);
				data.putExtra("broadcast_source", DreamGroupCreateActivity.class.getName());
				DreamGroupCreateActivity.this.sendBroadcast(data);
			}
		}, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<DreamGroup>>() {});
	}
}
