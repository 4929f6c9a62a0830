/*
 * Shows a swipeable full-screen gallery of album pictures passed in through an Intent, optionally
 * letting the user toggle each picture's selection up to a limit and returning what changed.
 * startActivity packs the list and limits into extras and starts this screen for a result;
 * onCreate reads them back, decides whether selection is enabled, and wires the pager, title and
 * select checkbox. The inner adapter inflates one zoomable image per page and tags it with its
 * position so viewOriginal can find it. onCheckedChanged keeps selectedCount and the map of
 * toggled items in step, and setResult turns that map into the result on finish or back.
 */
package me.tenyears.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import me.tenyears.common.R;
import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.TouchImageView;
import me.tenyears.common.views.ViewPager;

public class PicturePreviewActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	public interface OnImageLongClickListener {

		boolean onImageLongClick(ImageView view);
	}

	/**
	 * Keys shared by startActivity and onCreate; the max and selected count extras use literal
	 * keys instead, which must stay identical in both places.
	 */
	private static final String KEY_PICTURES = "pictures",
			KEY_START_INDEX = "start_index", KEY_MAX_ZOOM = "max_zoom";

	private ViewPager viewPager;
	private ViewGroup topBar, bottomBar;
	private CheckBox btnSelect;
	private TextView btnViewOriginal, titleView;
	private Button btnFinish;
	private OnImageLongClickListener onImageLongClickListener;

	private ArrayList<AlbumItem> pictures;
	/**
	 * Holds, keyed by path and in toggle order, only items whose checked state was flipped an odd
	 * number of times here; it is created only when selectable is true.
	 */
	private LinkedHashMap<String, AlbumItem> selectedChangedItems;
	/**
	 * selectedCount starts from the caller's count of already selected pictures, not only those in
	 * this list, so it is compared against maxPictureCount as a running total.
	 */
	private int pictureCount, selectedCount, maxPictureCount;
	private float maxZoom;
	private String finishCountFormat;

	/**
	 * animationFinished blocks overlapping bar animations; selectable is decided once in onCreate
	 * and never changes afterwards.
	 */
	private boolean animationFinished, selectable;

	public static void startActivity(Activity currentActivity,
			ArrayList<AlbumItem> pictures, int startIndex, int maxPictureCount,
			int selectedCount, float maxZoom, Class<?> activityClass) {

		final Class<?> cls = activityClass == null ? PicturePreviewActivity.class
				: activityClass;
		Intent intent = new Intent(currentActivity, cls);
		intent.putExtra(KEY_PICTURES, pictures);
		intent.putExtra(KEY_START_INDEX, startIndex);
		intent.putExtra("max_picture_count", maxPictureCount);
		intent.putExtra("selected_count", selectedCount);
		// A zoom of 1 or less is not sent, so onCreate falls back to 3.0; passing 1 therefore
		// gives a maximum zoom of 3.
		if (maxZoom > 1) {
			intent.putExtra(KEY_MAX_ZOOM, maxZoom);
		}
		currentActivity.startActivityForResult(intent,
				CommonConst.REQUEST_CODE_PICTURE_PREVIEW);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		CommonUtil.hideStatusBarIfSupported(this);
		/* find all views */
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		topBar = (ViewGroup) findViewById(R.id.topBar);
		bottomBar = (ViewGroup) findViewById(R.id.bottomBar);
		btnViewOriginal = (TextView) findViewById(R.id.btnViewOriginal);
		titleView = (TextView) findViewById(R.id.titleView);

		Intent intent = getIntent();
		// pictures must be present and startIndex in range, because size() and get(startIndex) are
		// called without checks.
		pictures = (ArrayList<AlbumItem>) intent.getSerializableExtra(KEY_PICTURES);
		pictureCount = pictures.size();
		int startIndex = intent.getIntExtra(KEY_START_INDEX, 0);
		maxPictureCount = intent.getIntExtra("max_picture_count",
				0);
		selectedCount = intent.getIntExtra("selected_count", 0);
		maxZoom = intent.getFloatExtra(KEY_MAX_ZOOM,
				3.0F);
		// Example: 5 pictures, 2 already selected, limit 9 gives true; a single picture, a limit
		// of 0, or 10 selected against a limit of 9 gives false.
		selectable = pictureCount > 1 && selectedCount >= 0
				&& maxPictureCount > 0 && maxPictureCount >= selectedCount;
		animationFinished = true;

		// With one picture there is no page counter to show, and a tap on the image closes the
		// screen instead of toggling bars.
		if (pictureCount <= 1) {
			// set title bar GONE
			topBar.setVisibility(View.GONE);
		} else {
			CommonUtil.resetTopViewHeight(this, topBar);

			titleView
					.setText((startIndex + 1) + "/" + pictureCount);
		}

		if (selectable) {
			bottomBar.setVisibility(View.VISIBLE);
			finishCountFormat = ResourceUtil.getString(this,
					R.string.album_finish_format);
			selectedChangedItems = new LinkedHashMap<String, AlbumItem>();
			btnFinish = (Button) findViewById(R.id.btnFinish);
			btnSelect = (CheckBox) findViewById(R.id.btnSelect);

			Drawable selectIcon = ResourceUtil.getDrawable(this,
					R.drawable.album_preview_select_icon);
			int drawableSize = CommonUtil.dp2pxInt(this, 20);
			selectIcon.setBounds(0, 0, drawableSize, drawableSize);
			btnSelect.setCompoundDrawables(selectIcon, null, null, null);

			// The initial state is set before the listener is attached so it is not counted as a
			// user toggle.
			btnSelect.setChecked(pictures.get(startIndex).isChecked());
			btnSelect.setOnCheckedChangeListener(this);
			btnFinish.setVisibility(View.VISIBLE);
			// Must run after btnFinish and finishCountFormat are assigned above, since it uses
			// both.
			onSelectedCountChanged();
		}

		viewPager.setAdapter(new PicturePreviewAdapter());
		viewPager.setCurrentItem(startIndex);
		// The view-original button is shown only while the current picture's original has not been
		// loaded.
		btnViewOriginal.setVisibility(pictures.get(startIndex).originalLoaded() ? View.GONE
				: View.VISIBLE);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				titleView
						.setText((position + 1) + "/" + pictureCount);
				btnViewOriginal.setVisibility(pictures.get(position)
						.originalLoaded() ? View.GONE : View.VISIBLE);

				if (selectable) {
					// The listener is detached while syncing the checkbox to the new page,
					// otherwise onCheckedChanged would treat the sync as a toggle and change
					// selectedCount.
					btnSelect.setOnCheckedChangeListener(null);
					btnSelect.setChecked(pictures.get(position).isChecked());
					btnSelect
							.setOnCheckedChangeListener(PicturePreviewActivity.this);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// 查看大图
		btnViewOriginal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewOriginal();
			}
		});
	}

	protected int getContentViewResId() {
		return R.layout.activity_picture_preview;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Applies to the page currently shown; this runs only when selectable, since the listener
		// is attached only in that case.
		AlbumItem item = pictures.get(viewPager.getCurrentItem());
		String path = item.getPath();
		boolean selectedChanged = false;
		item.setChecked(isChecked);
		if (isChecked) {
			// Example: limit 3 with 3 selected; checking a fourth reverts the item and the box,
			// with the listener detached so the revert does not fire again and decrement the
			// count, then shows the limit hint.
			if (selectedCount < maxPictureCount) {
				++selectedCount;
				selectedChanged = true;
			} else {
				item.setChecked(false);
				btnSelect.setOnCheckedChangeListener(null);
				btnSelect.setChecked(false);
				btnSelect.setOnCheckedChangeListener(this);
				// show hint
				String hint = ResourceUtil.getString(this,
						R.string.album_picture_choose_limit_hint);
				hint = MessageFormat.format(hint, String.valueOf(maxPictureCount));
				ToastUtil.showBottomToast(this, hint);
			}
		} else {
			--selectedCount;
			selectedChanged = true;
		}
		if (selectedChanged) {
			// Checking and later unchecking the same path removes its entry, so items that end in
			// their starting state are not reported.
			if (selectedChangedItems.containsKey(path)) {
				selectedChangedItems.remove(path);
			} else {
				selectedChangedItems.put(path, item);
			}
			onSelectedCountChanged();
		}
	}

	private void viewOriginal() {
		final int currentItem = viewPager.getCurrentItem();
		AlbumItem item = pictures.get(currentItem);
		// The item's path is replaced by the returned value, so later loads and any result item
		// carry the new path.
		item.setPath(ResourceUtil.appendZoomTagToImageUrl(this, item.getPath(), true));
		// Finds the page image through the Integer position tag set in instantiateItem.
		ImageView imageView = (ImageView) viewPager.findViewWithTag(currentItem);
		ResourceUtil.loadImage(
				imageView,
				item.getPath(),
				-1,
				0,
				false,
				false,
				false,
				new Callback.EmptyCallback() {
					@Override
					public void onSuccess() {
						// The toast appears only if the user is still on the same page when
						// loading completes.
						if (currentItem == viewPager.getCurrentItem()) {
							ToastUtil.showBottomToast(PicturePreviewActivity.this,
									R.string.original_image_loaded);
						}
					}
				});
		btnViewOriginal.setVisibility(View.GONE);
	}

	private void onSelectedCountChanged() {
		// With nothing selected the finish button is disabled and shows plain text; otherwise the
		// format gets the selected count as argument 0 and the limit as argument 1.
		boolean hasSelected = selectedCount > 0;
		btnFinish.setEnabled(hasSelected);
		if (hasSelected) {
			String selectedCountStr = String.valueOf(selectedCount);
			btnFinish.setText(MessageFormat.format(finishCountFormat,
					selectedCountStr, String.valueOf(maxPictureCount)));
		} else {
			btnFinish.setText(R.string.album_finish);
		}
	}

	private void showOrHideBar() {
		// Taps during an animation are ignored; the flag is reset only when the top bar animation
		// ends, which is always started.
		if (animationFinished) {
			animationFinished = false;
			Animation topBarAnim = null, bottomBarAnim = null;
			// Visibility is changed before the animation starts so the bar keeps its new state
			// after the animation ends; the bottom bar follows only when selectable.
			if (topBar.getVisibility() == View.VISIBLE) {
				topBar.setVisibility(View.INVISIBLE);
				topBarAnim = AnimationUtils.loadAnimation(this,
						R.anim.picture_preview_top_bar_out);
				if (selectable) {
					bottomBar.setVisibility(View.INVISIBLE);
					bottomBarAnim = AnimationUtils.loadAnimation(this,
							R.anim.picture_preview_bottom_bar_out);
				}
			} else {
				topBar.setVisibility(View.VISIBLE);
				topBarAnim = AnimationUtils.loadAnimation(this,
						R.anim.picture_preview_top_bar_in);
				if (selectable) {
					bottomBar.setVisibility(View.VISIBLE);
					bottomBarAnim = AnimationUtils.loadAnimation(this,
							R.anim.picture_preview_bottom_bar_in);
				}
			}
			topBarAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animationFinished = true;
				}
			});
			topBar.startAnimation(topBarAnim);
			if (bottomBarAnim != null) {
				bottomBar.startAnimation(bottomBarAnim);
			}
		}
	}

	/**
	 * Does nothing when not selectable, leaving the activity result untouched. Result data is
	 * built only on confirm with at least one changed item; cancel returns RESULT_CANCELED with no
	 * data.
	 */
	private void setResult(boolean cancel) {
		if (selectable) {
			Intent data = null;
			if (!cancel && !selectedChangedItems.isEmpty()) {
				data = new Intent();
				AlbumItem[] resultItems = new AlbumItem[selectedChangedItems
						.size()];
				selectedChangedItems.values().toArray(resultItems);
				data.putExtra("selected_changed_items", resultItems);
				data.putExtra("selected_count", selectedCount);
			}
			setResult(cancel ? RESULT_CANCELED : RESULT_OK, data);
		}
	}

	public void onFinishClick(View view) {
		// The result must be set before finish() so the caller receives it.
		setResult(false);
		finish();
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back always reports a cancel, discarding toggles made on this screen from the result.
		setResult(true);
		super.onBackPressed();
	}

	public OnImageLongClickListener getOnImageLongClickListener() {
		return onImageLongClickListener;
	}

	public void setOnImageLongClickListener(
			OnImageLongClickListener onImageLongClickListener) {
		this.onImageLongClickListener = onImageLongClickListener;
	}

	private class PicturePreviewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pictureCount;
		}

		@Override
		@SuppressLint("InflateParams")
		public View instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			// Inflated without a parent and then added to the container manually below.
			View view = inflater.inflate(R.layout.picture_preview_item, null);
			final TouchImageView imageView = (TouchImageView) view
					.findViewById(R.id.imageView);
			final AlbumItem item = pictures.get(position);
			imageView.setMaxZoom(maxZoom);
			// The position tag lets viewOriginal locate this image later.
			imageView.setTag(position);
			container.addView(view);
			// Network items are loaded by path string, local items as a File built from the same
			// path.
			if (item.isFromNetwork()) {
				ResourceUtil.loadImage(imageView, item.getPath(), -1, 0,
						false);
			} else {
				ResourceUtil.loadImage(imageView, new File(pictures.get(position).getPath()), -1, 0,
						false);
			}

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pictureCount > 1) {
						showOrHideBar();
					} else {
						onBackPressed();
					}
				}
			});

			imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The long click is consumed only when a listener is set and it returns true.
					return onImageLongClickListener != null
							&& onImageLongClickListener.onImageLongClick(imageView);
				}
			});

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added, matching it by the returned
			// object.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
