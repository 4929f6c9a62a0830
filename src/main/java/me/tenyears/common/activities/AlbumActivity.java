/*
 * Lets the user pick one picture or several from the device album, or take a new one with the
 * camera, and returns the chosen paths as the activity result. onCreate reads the picture limit
 * and crop ratio from the launching intent, then loadPictures fills the grid with every album
 * picture and groups them by bucket name into a sorted directory map that backs a sliding
 * directory list used to filter the grid. A single pick returns one path at once, or goes to the
 * crop screen first when a crop ratio is set. In multi mode the checked items live in an
 * insertion-ordered set; the preview screen's changes are merged back into it in onActivityResult.
 * Whenever the whole album is shown, the grid list holds a null at index 0 as the camera tile, and
 * the adapter and preview code allow for that slot.
 */
package me.tenyears.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.tenyears.common.R;
import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RoundImageView;

public class AlbumActivity extends Activity {

	private static final String KEY_CROPPED_RATIO = "cropped_ratio";

	/**
	 * Starts the picker for a result with REQUEST_CODE_PICTURE_CHOSEN. A null cls falls back to
	 * this class, so a subclass can pass itself instead. A croppedRatio of 0 or less means no
	 * cropping, and a maxPictureCount above 1 turns on multi-select.
	 */
	public static void startActivity(Activity currentActivity,
			int maxPictureCount, float croppedRatio, Class<?> cls) {
		if (cls == null) {
			cls = AlbumActivity.class;
		}
		Intent intent = new Intent(currentActivity, cls);
		intent.putExtra("max_picture_count", maxPictureCount);
		intent.putExtra(KEY_CROPPED_RATIO, croppedRatio);

		currentActivity.startActivityForResult(intent, CommonConst.REQUEST_CODE_PICTURE_CHOSEN);
	}

	/**
	 * Width/height ratio for cropping; only a value above 0 sends single picks to the crop screen.
	 */
	private float croppedRatio;

	/**
	 * Read from the intent with a default of 1. Any value above 1 enables the checkboxes, the
	 * finish and preview buttons, pictureMap and selectedItems.
	 */
	protected int maxPictureCount;
	/**
	 * Kept next to selectedItems, and overwritten by the count the preview screen returns when it
	 * sends one.
	 */
	protected int selectedCount;

	/**
	 * Blocks showOrHideDirList while a show or hide animation runs, so a second tap during the
	 * animation is ignored.
	 */
	private boolean animationFinished;

	private GridView gridView;
	private Button btnSwitchDir;
	private Button btnFinish;
	private Button btnPreview;
	private View overlayView;

	private ViewGroup dirListParent;
	private ListView dirListView;

	private String countFormat;
	private String previewCountFormat;
	private String finishCountFormat;

	private List<AlbumItem> allPictures;
	/**
	 * What the grid shows; refreshGrid rebuilds it, and it may begin with a null camera tile.
	 */
	private List<AlbumItem> pictures;
	private AlbumAdapter albumAdapter;

	/**
	 * Maps each path to the grid's own AlbumItem, so an item that comes back from the preview
	 * screen can be matched to it by path. Built only in multi mode.
	 */
	private Map<String, AlbumItem> pictureMap;
	private LinkedHashSet<AlbumItem> selectedItems;
	/**
	 * The TreeMap keeps bucket names in sorted order, and dirs holds those keys in the same order,
	 * so directory row p (for p > 0) reads dirs[p - 1].
	 */
	private TreeMap<String, List<AlbumItem>> dirMap;
	private Object[] dirs;
	/**
	 * Square cell size in pixels, computed on the first cell inflation; 0 means it is not known
	 * yet.
	 */
	private int itemHeight;

	/**
	 * Saved and restored through the instance state bundle, so the camera output path survives if
	 * this activity is recreated while the camera app is open.
	 */
	private Uri pictureTakenUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		if (savedInstanceState != null) {
			pictureTakenUri = savedInstanceState.getParcelable("picture_taken_uri");
		}

		CommonUtil.setStatusBarColorIfSupported(this, 0xFF22292C);

		countFormat = ResourceUtil.getString(this,
				R.string.album_picture_count_format);
		Intent intent = getIntent();
		maxPictureCount = intent.getIntExtra("max_picture_count", 1);
		croppedRatio = intent.getFloatExtra(KEY_CROPPED_RATIO, 0);

		// Starts as true so the first toggle of the directory list can run.
		animationFinished = true;
		gridView = (GridView) findViewById(R.id.gridView);
		btnSwitchDir = (Button) findViewById(R.id.btnSwitchDir);
		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnPreview = (Button) findViewById(R.id.btnPreview);
		overlayView = findViewById(R.id.overlayView);
		dirListParent = (ViewGroup) findViewById(R.id.dirListParent);
		dirListView = (ListView) findViewById(R.id.dirListView);

		// Created before loading because refreshGrid clears and refills this list.
		pictures = new ArrayList<>();

		// If the hook returns false nothing is loaded here, and the grid has no adapter until
		// loadPictures is called.
		if (checkPermissionBeforeLoadPictures()) {
			loadPictures();
		}
	}

	/**
	 * The order matters: refreshGrid runs while albumAdapter is still null, so it only fills the
	 * list without notifying; buildDirMap must fill dirs before resetUI attaches the DirAdapter;
	 * the grid adapter is set last, once pictures is ready.
	 */
	protected void loadPictures() {
		allPictures = ResourceUtil.getAlbumPictures(this);
		// The path map, the selection set and the count formats exist only in multi mode.
		if (maxPictureCount > 1) {
			pictureMap = new HashMap<>();
			selectedItems = new LinkedHashSet<>();

			previewCountFormat = ResourceUtil.getString(this,
					R.string.album_preview_format);
			finishCountFormat = ResourceUtil.getString(this,
					R.string.album_finish_format);

			for (AlbumItem item : allPictures) {
				pictureMap.put(item.getPath(), item);
			}
		}

		// 默认展示全部图片
		refreshGrid(allPictures, true);
		buildDirMap();
		resetUI();
		gridView.setAdapter(albumAdapter = new AlbumAdapter());
	}

	@Override
	protected void onPause() {
		// Hides the directory list and overlay at once, with no animation, when the activity
		// leaves the foreground.
		if (dirListParent.getVisibility() == View.VISIBLE) {
			dirListParent.setVisibility(View.INVISIBLE);
			overlayView.setVisibility(View.INVISIBLE);
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("picture_taken_uri", pictureTakenUri);
	}

	protected int getContentViewResId() {
		return R.layout.activity_album;
	}

	/**
	 * Copies items into pictures. With isAll a null is put first as the camera tile, so 3 pictures
	 * become a list of 4 with the tile at index 0. The scroll back to the top is posted so that it
	 * runs after notifyDataSetChanged has been handled.
	 */
	private void refreshGrid(List<AlbumItem> items, boolean isAll) {
		pictures.clear();
		pictures.addAll(items);
		if (isAll) {
			// 添加图片拍摄按钮
			pictures.add(0, null);
		}
		if (albumAdapter != null) {
			albumAdapter.notifyDataSetChanged();
			gridView.post(new Runnable() {

				@Override
				public void run() {
					gridView.setSelection(0);
				}
			});
		}
	}

	/**
	 * Groups allPictures by bucket display name. Each list keeps the order of allPictures, and the
	 * directory names come out in natural String order.
	 */
	private void buildDirMap() {
		dirMap = new TreeMap<>();
		for (AlbumItem item : allPictures) {
			String dir = item.getBucketDisplayName();
			List<AlbumItem> list = dirMap.get(dir);
			if (list == null) {
				list = new ArrayList<>();
				dirMap.put(dir, list);
			}
			list.add(item);
		}
		dirs = dirMap.keySet().toArray();
	}

	private void resetUI() {
		// With an empty album the switch button is disabled, and neither the DirAdapter nor the
		// overlay click listener is set up.
		if (allPictures.isEmpty()) {
			btnSwitchDir.setEnabled(false);
		} else {
			// 设置切换目录按钮图标
			Drawable icon = ResourceUtil.getDrawable(this,
					R.drawable.album_switch_dir_icon);
			// The icon is 11dp square. setCompoundDrawables draws using the drawable's own bounds,
			// so the bounds must be set first.
			int iconWidth = CommonUtil.dp2pxInt(this, 11);
			icon.setBounds(0, 0, iconWidth, iconWidth);
			btnSwitchDir.setCompoundDrawables(null, null, icon, null);

			dirListView.setAdapter(new DirAdapter());
			overlayView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOrHideDirList();
				}
			});
		}
		if (maxPictureCount > 1) {
			btnFinish.setVisibility(View.VISIBLE);
			btnPreview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The current visibility of dirListParent decides the direction. When showing, both views
	 * become visible before their in-animations start. When hiding, the overlay disappears at
	 * once, but the list stays visible until its out-animation ends and the listener hides it.
	 */
	private void showOrHideDirList() {
		if (animationFinished) {
			animationFinished = false;
			// A final holder lets the animation listener know whether this run is a hide.
			final BooleanProperty hide = new BooleanProperty(false);
			Animation dirAnimation;
			Animation overlayAnimation;

			// 判断是显示目录列表还是隐藏目录列表
			if (dirListParent.getVisibility() != View.VISIBLE) {
				dirAnimation = AnimationUtils.loadAnimation(this,
						R.anim.album_dir_in);
				overlayAnimation = AnimationUtils.loadAnimation(this,
						R.anim.album_overlay_in);
				dirListParent.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.VISIBLE);
			} else {
				hide.setValue(true);
				dirAnimation = AnimationUtils.loadAnimation(this,
						R.anim.album_dir_out);
				overlayAnimation = AnimationUtils.loadAnimation(this,
						R.anim.album_overlay_out);
				overlayView.setVisibility(View.INVISIBLE);
			}

			dirAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (hide.getValue()) {
						dirListParent.setVisibility(View.INVISIBLE);
					}
					animationFinished = true;
				}
			});

			dirListView.startAnimation(dirAnimation);
			overlayView.startAnimation(overlayAnimation);
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open directory list first, and only leaves the screen when the list is
		// already hidden.
		if (dirListParent.getVisibility() == View.VISIBLE) {
			showOrHideDirList();
		} else {
			super.onBackPressed();
		}
	}

	public void onSwitchDirClick(View view) {
		showOrHideDirList();
	}

	public void onPreviewClick(View v) {
		// Previews only the checked pictures, starting at the first one.
		preview(true, 0);
	}

	public void onFinishClick(View v) {
		// Null means return every selected picture, not one camera path.
		onMultiPictureChosen(null);
	}

	/**
	 * Single mode: returns the path as a String under "picture_path". When a crop ratio is set it
	 * goes to the crop screen instead, and that screen's result is forwarded in onActivityResult.
	 */
	private void onPictureChosen(String picturePath) {
		if (croppedRatio > 0) {
			startCropActivity(picturePath, croppedRatio);
		} else {
			Intent data = new Intent();
			data.putExtra("picture_path", picturePath);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Multi mode: returns a String[] under the same "picture_path" key. A camera shot becomes a
	 * one-element array; otherwise the paths are in the order they were checked, since
	 * LinkedHashSet keeps insertion order.
	 */
	private void onMultiPictureChosen(String picturePath) {
		String[] pictureArray;
		if (picturePath != null) {
			pictureArray = new String[] { picturePath };
		} else {
			pictureArray = new String[selectedItems.size()];

			int i = 0;
			for (AlbumItem item : selectedItems) {
				pictureArray[i++] = item.getPath();
			}
		}

		Intent data = new Intent();
		data.putExtra("picture_path", pictureArray);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * With 2 of 9 selected, the finish label is formatted with "2" and "9" and the preview label
	 * with "2". At 0 both buttons are disabled and get their plain labels back.
	 */
	private void onSelectedCountChanged() {
		boolean enable = (selectedCount > 0);
		btnFinish.setEnabled(enable);
		btnPreview.setEnabled(enable);
		if (enable) {
			String countStr = String.valueOf(selectedCount);
			btnFinish.setText(MessageFormat.format(finishCountFormat, countStr,
					String.valueOf(maxPictureCount)));
			btnPreview.setText(MessageFormat.format(previewCountFormat,
					countStr));
		} else {
			btnFinish.setText(R.string.album_finish);
			btnPreview.setText(R.string.album_preview);
		}
	}

	/**
	 * Previewing the whole grid drops the camera tile and shifts the index to match: a tap at grid
	 * position 5 opens the preview at index 4. A directory view has no tile, so the index stays
	 * the same.
	 */
	private void preview(boolean selectedOnly, int index) {
		ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
		if (selectedOnly) {
			items.addAll(selectedItems);
		} else {
			items.addAll(pictures);
			if (items.get(0) == null) {
				items.remove(0);
				index--;
			}
		}
		startPreviewActivity(items, index);
	}

	/**
	 * Overridable hook that passes the current selectedCount and limit to the preview screen.
	 */
	protected void startPreviewActivity(ArrayList<AlbumItem> items, int index) {
		PicturePreviewActivity.startActivity(this, items, index,
				maxPictureCount, selectedCount, 0, null);
	}

	protected void startCropActivity(String picturePath, float croppedRatio) {
		PictureCropActivity.startActivity(this, picturePath, croppedRatio, null);
	}

	/**
	 * The output URI is stored in the field before the camera starts, because onActivityResult
	 * reads its path. EXTRA_OUTPUT tells the camera app where to write the JPEG, under a name
	 * built from the current date.
	 */
	protected void takePicture() {
		pictureTakenUri = StorageUtil.getPictureRootPath("10Years/Pictures");
		pictureTakenUri = Uri.withAppendedPath(
				pictureTakenUri,
				"10Years_"
						+ CommonConst.PICTURE_NAME_DATEFORMAT.format(new Date())
						+ ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureTakenUri);
		startActivityForResult(intent, CommonConst.REQUEST_CODE_PICTURE_TAKEN);
	}

	/**
	 * Permission hooks for subclasses; returning false skips taking a picture or loading the
	 * album.
	 */
	protected boolean checkPermissionBeforeTakePicture() {
		return true;
	}

	protected boolean checkPermissionBeforeLoadPictures() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The crop result is passed on unchanged to this activity's own caller.
		case CommonConst.REQUEST_CODE_IMAGE_CROPPED:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case CommonConst.REQUEST_CODE_PICTURE_TAKEN:
			if (resultCode == RESULT_OK) {
				// The shot is returned through the same single or multi path as a grid pick.
				// scanPicture then runs on the new file even though finish() or the crop screen
				// has already been triggered.
				String path = pictureTakenUri.getPath();
				if (maxPictureCount > 1) {
					onMultiPictureChosen(path);
				} else {
					onPictureChosen(path);
				}
				StorageUtil.scanPicture(this, path);
			}
			break;
		// Merges checked-state changes made on the preview screen, whether or not the user
		// finished there.
		case CommonConst.REQUEST_CODE_PICTURE_PREVIEW:
			// 多图选择
			Object[] changedItems;
			if (data == null) {
				changedItems = null;
			} else {
				changedItems = (Object[]) data
						.getSerializableExtra("selected_changed_items");
			}
			if (changedItems != null && changedItems.length > 0) {
				// 预览界面中选中状态改变的项
				int count = data.getIntExtra("selected_count", -1);
				for (Object changedItem : changedItems) {
					AlbumItem item = (AlbumItem) changedItem;
					boolean checked = item.isChecked();
					// Looks up the grid's own item by path, so the checked state and set
					// membership apply to the instances the adapter draws.
					item = pictureMap.get(item.getPath());
					item.setChecked(checked);
					if (checked) {
						selectedItems.add(item);
					} else {
						selectedItems.remove(item);
					}
				}
				if (count >= 0) {
					this.selectedCount = count;
				}
				// Returning without finishing only refreshes the buttons and the grid. A RESULT_OK
				// finishes at once with the merged selection, even when nothing changed.
				if (resultCode != RESULT_OK) {
					onSelectedCountChanged();
					albumAdapter.notifyDataSetChanged();
				}
			}
			if (resultCode == RESULT_OK) {
				// 直接点击完成
				onMultiPictureChosen(null);
			}
			break;
		}

	}

	/**
	 * Grid adapter over pictures; positions are list indexes, and a null entry is the camera tile.
	 */
	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.album_item, null);
				holder = new ViewHolder();
				holder.takePictureButtonParent = (ViewGroup) convertView
						.findViewById(R.id.takePictureButtonParent);
				holder.btnTakePicture = (ImageButton) convertView
						.findViewById(R.id.btnTakePicture);
				holder.btnSelect = (CheckBox) convertView
						.findViewById(R.id.btnSelect);
				holder.imageView = (RoundImageView) convertView
						.findViewById(R.id.imageView);
				holder.imageView.setBackgroundColor(0xFF000000);

				// Computed once, as (screen width - (columns - 1) * spacing) / columns. With 1080
				// px, 4 columns and 4 px spacing: (1080 - 12) / 4 = 267 px, used as the cell
				// height.
				if (itemHeight == 0) {
					int numColumns = gridView.getNumColumns();
					int horizontalSpacing = CompatibilityUtil
							.getHorizontalSpacing(gridView, CommonUtil.dp2pxInt(
									AlbumActivity.this, 2));
					int width = (CommonUtil.getScreenWidth(AlbumActivity.this) - (numColumns - 1)
							* horizontalSpacing)
							/ numColumns;
					itemHeight = width;
				}
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			boolean takePicture = (pictures.get(position) == null);

			holder.takePictureButtonParent
					.setVisibility(takePicture ? View.VISIBLE : View.GONE);
			holder.imageView.setVisibility(takePicture ? View.GONE
					: View.VISIBLE);
			// The checkbox is hidden on the camera tile and in single mode.
			holder.btnSelect
					.setVisibility((takePicture || maxPictureCount <= 1) ? View.GONE
							: View.VISIBLE);

			// Cells are recycled, so the listeners are set again on every bind to capture the
			// current position.
			if (takePicture) {
				View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkPermissionBeforeTakePicture()) {
							takePicture();
						}
					}
				};
				holder.takePictureButtonParent.setOnClickListener(clickListener);
				holder.btnTakePicture.setOnClickListener(clickListener);
			} else {
				holder.imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Multi mode opens the preview at this cell; single mode returns the path
						// right away.
						if (maxPictureCount > 1) {
							// 预览大图界面。
							preview(false, position);
						} else {
							// 单图选择
							onPictureChosen(pictures.get(position).getPath());
						}
					}
				});
			}

			holder.refreshUI(position);
			return convertView;
		}

		private class ViewHolder {
			private ViewGroup takePictureButtonParent;
			private ImageButton btnTakePicture;
			private CheckBox btnSelect;
			private RoundImageView imageView;

			/**
			 * Thumbnails are decoded at itemHeight / 1.5, so a 267 px cell loads at 178 px.
			 */
			private void refreshUI(int position) {
				final AlbumItem item = pictures.get(position);
				if (item != null) {
					if (itemHeight > 0) {
						int size = (int) (itemHeight / 1.5f);
						ResourceUtil.loadImage(imageView, new File(
								item.getPath()), size, size, true,
								R.drawable.album_placeholder_small);
					}

					if (maxPictureCount > 1) {
						imageView
								.setOverlayDrawable(item.isChecked() ? new ColorDrawable(
										0x66000000) : null);
						// The listener is removed before setChecked, so binding a recycled
						// checkbox does not fire the listener of the item it showed before.
						btnSelect.setOnCheckedChangeListener(null);
						btnSelect.setChecked(item.isChecked());
						btnSelect
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										item.setChecked(isChecked);
										if (isChecked) {
											// 选中图片
											if (selectedCount < maxPictureCount) {
												selectedCount++;
												selectedItems.add(item);
												onSelectedCountChanged();
											} else {
												// 超过最大选择数，取消选中，并提示
												item.setChecked(false);
												btnSelect
														.setOnCheckedChangeListener(null);
												btnSelect.setChecked(false);
												btnSelect
														.setOnCheckedChangeListener(this);
												String hint = ResourceUtil
														.getString(
																AlbumActivity.this,
																R.string.album_picture_choose_limit_hint);
												hint = MessageFormat.format(
														hint,
														String.valueOf(maxPictureCount));
												ToastUtil.showBottomToast(
														AlbumActivity.this, hint);
											}
										} else {
											// 取消选中图片
											selectedCount--;
											selectedItems.remove(item);
											onSelectedCountChanged();
										}
										// Checked thumbnails get a translucent black overlay.
										imageView
												.setOverlayDrawable(item.isChecked() ? new ColorDrawable(
														0x66000000) : null);
									}
								});
					}
				}
			}
		}
	}

	/**
	 * Row 0 is "all pictures" and row p maps to dirs[p - 1]. currentIndex is the selected row and
	 * starts at 0.
	 */
	private class DirAdapter extends BaseAdapter {

		private int currentIndex;

		@Override
		public int getCount() {
			// The extra row is the "all pictures" entry.
			return dirs.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return position > 0 ? dirMap.get(dirs[position - 1]) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.album_dir_item, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				holder.checkMark = (ImageView) convertView
						.findViewById(R.id.checkMark);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.txtCount = (TextView) convertView
						.findViewById(R.id.txtCount);
				holder.overlayView = convertView
						.findViewById(R.id.overlayView);
				int height = CommonUtil.dp2pxInt(AlbumActivity.this, 92);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.refreshUI(position);
			return convertView;
		}

		private class ViewHolder {
			private ImageView checkMark;
			private TextView txtName;
			private TextView txtCount;
			private ImageView imageView;
			private View overlayView;

			private void refreshUI(final int position) {
				String name;
				final List<AlbumItem> newItems;
				if (position == 0) {
					name = ResourceUtil.getString(AlbumActivity.this,
							R.string.all_pictures);
					newItems = allPictures;
				} else {
					name = dirs[position - 1].toString();
					newItems = dirMap.get(name);
				}

				// The first picture serves as the cover. Each list holds at least one item,
				// because this adapter is only attached when the album is not empty.
				AlbumItem item = newItems.get(0);
				int count = newItems.size();
				if (item == null) {
					item = newItems.get(1);
					count--;
				}

				ResourceUtil
						.loadImage(imageView, new File(item.getPath()), 0, 0,
								true);
				txtName.setText(name);
				txtCount.setText(MessageFormat.format(countFormat,
						String.valueOf(count)));
				checkMark.setVisibility(position == currentIndex ? View.VISIBLE
						: View.INVISIBLE);
				// The click records the row, copies its name onto the switch button and redraws
				// the check marks. The grid refresh and the closing animation are posted to run
				// afterwards; only row 0 passes isAll, so the camera tile comes back only for the
				// full album.
				overlayView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						currentIndex = position;
						btnSwitchDir.setText(txtName.getText());
						notifyDataSetChanged();
						dirListView.post(new Runnable() {

							@Override
							public void run() {
								refreshGrid(newItems, position == 0);
								showOrHideDirList();
							}
						});
					}
				});
			}
		}
	}

}
