/*
 * Grid adapter for choosing one album image as an avatar. Checking a cell marks that AlbumItem
 * checked, unchecks the previous one, stores it in lastCheckedPosition, starts the crop activity
 * with a 1.0 aspect ratio and resyncs every visible checkbox with the model. The host can call
 * checkPrevious to restore the earlier choice, or setImagePath(null) to clear the selection.
 * Context and gridView are taken from the parent on the first getView unless setGridView supplies
 * the grid.
 */
package me.tenyears.futureline.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TenYearsPictureCropActivity;

public class AvatarEditAlbumAdapter extends BaseAdapter {

	private List<AlbumItem> albumItemList;
	private Context context;
	private GridView gridView;
	/**
	 * Index of the selected item, or -1 when nothing is selected; lastCheckedPosition uses the
	 * same convention.
	 */
	private int checkedPosition;
	private int lastCheckedPosition;
	private String imagePath;

	public AvatarEditAlbumAdapter(List<AlbumItem> albumItemList) {
		this.albumItemList = albumItemList;
		checkedPosition = -1;
		lastCheckedPosition = -1;
	}

	@Override
	public int getCount() {
		return albumItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return albumItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (context == null)
			context = parent.getContext();
		final AlbumItem item = albumItemList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			if (gridView == null) gridView = (GridView) parent;
			Activity ctxActivity = (Activity) parent.getContext();
			convertView = LayoutInflater.from(ctxActivity).inflate(R.layout.avatar_edit_album_item, null);
			holder = new ViewHolder();
			int numColumns = gridView.getNumColumns();
			int horizontalSpacing = CommonUtil.dp2pxInt(ctxActivity, 1.5f);
			// Square cells fill the screen width minus the gaps; for example a 1080px screen, 4
			// columns and 4px spacing give (1080 - 3*4)/4 = 267px.
			int itemWidth = (CommonUtil.getScreenWidth(ctxActivity) - (numColumns - 1) * horizontalSpacing) / numColumns;
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.overlayView = (CheckBox) convertView.findViewById(R.id.overlayView);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is detached before setChecked so rebinding a recycled cell does not run the
		// selection logic.
		holder.overlayView.setOnCheckedChangeListener(null);
		holder.overlayView.setChecked(item.isChecked());
		holder.overlayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton overlayView, boolean newChecked) {
				if (newChecked && position != checkedPosition) {
					if (checkedPosition >= 0)
						albumItemList.get(checkedPosition).setChecked(false);
					albumItemList.get(position).setChecked(true);
					lastCheckedPosition = checkedPosition;
					checkedPosition = position;
					cropImage(item);
					resetCheckedStatus();
				} else if (!newChecked && position == checkedPosition) {
					lastCheckedPosition = position;
					cropImage(item);
					resetCheckedStatus();
				}
			}
		});
		ResourceUtil.loadImage(holder.imageView, new File(item.getPath()), 0, 0, true);
		return convertView;
	}

	/**
	 * Reset all views' check status
	 */
	private void resetCheckedStatus() {
		// Child i of the grid is list position start + i, because getChildAt counts only the
		// visible children.
		int start = gridView.getFirstVisiblePosition();
		int end = gridView.getLastVisiblePosition();
		int i = 0;
		for (int j = start; j <= end; j++) {
			View view = gridView.getChildAt(i);
			Object tag = view.getTag();
			if (tag != null && tag instanceof ViewHolder)
				((ViewHolder) tag).overlayView.setChecked(albumItemList.get(j).isChecked());
			i++;
		}
	}

	private void cropImage(AlbumItem item) {
		imagePath = item.getPath();
		TenYearsPictureCropActivity.startActivity((Activity) context, imagePath, 1.0f);
	}

	public void checkPrevious() {
		// Swaps back to lastCheckedPosition; when that is -1 nothing stays selected afterwards.
		albumItemList.get(checkedPosition).setChecked(false);
		if (lastCheckedPosition >= 0)
			albumItemList.get(lastCheckedPosition).setChecked(true);
		checkedPosition = lastCheckedPosition;
		resetCheckedStatus();
	}

	private class ViewHolder {
		private ImageView imageView;
		private CheckBox overlayView;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		// A null path clears both positions so the next check starts with no previous selection.
		if (imagePath == null) {
			if (checkedPosition >= 0)
				albumItemList.get(checkedPosition).setChecked(false);
			checkedPosition = lastCheckedPosition = -1;
			resetCheckedStatus();
		}
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

}
