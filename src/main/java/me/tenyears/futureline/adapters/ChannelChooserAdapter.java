/*
 * Grid adapter that shows each Channel as an image with its title in a fixed-height cell, and
 * reports a tap on the image to an OnChannelChosenListener. The cell height is computed once, from
 * the grid's column count, spacing and padding, when the first row is inflated, and then reused
 * for every row.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Channel;

public class ChannelChooserAdapter extends BaseAdapter {

	private OnChannelChosenListener onChannelChosenListener;
	private Activity activity;
	private List<Channel> channelList;
	/**
	 * Zero means the height has not been computed yet.
	 */
	private int itemHeight;

	public ChannelChooserAdapter(Activity activity, List<Channel> channelList, OnChannelChosenListener onChannelChosenListener) {
		this.activity = activity;
		this.channelList = channelList;
		this.onChannelChosenListener = onChannelChosenListener;
	}

	@Override
	public int getCount() {
		return channelList.size();
	}

	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.channel_choose_item, parent, false);
			viewHolder.imgChannel = (RoundImageView) convertView.findViewById(R.id.imgChannel);
			viewHolder.txtChannelName = (TextView) convertView.findViewById(R.id.txtChannelName);
			if (itemHeight == 0) {
				// We need consider the horizontal spaces between grid view
				// items and grid view's paddings. Goal is to make the item's
				// width equals to height.
				GridView gridView = (GridView) parent;
				int numColumns = gridView.getNumColumns();
				// The 10dp value is passed to CompatibilityUtil as a default spacing.
				int horizontalSpacing = CompatibilityUtil.getHorizontalSpacing(gridView, CommonUtil.dp2pxInt(activity, 10));
				int horizontalSpaceTotalWidth = (numColumns - 1) * horizontalSpacing;
				int gridViewTakenWidth = horizontalSpaceTotalWidth + gridView.getPaddingLeft() + gridView.getPaddingRight();
				// Example: a 1080px screen, 3 columns, 30px spacing and 30px padding on each side
				// take 60 + 60 = 120px, so each cell is (1080 - 120)/3 = 320px.
				float itemWidth = (CommonUtil.getScreenWidth(activity) - gridViewTakenWidth) / (float) numColumns;
				itemHeight = (int) itemWidth;
			}
			// Width follows the grid column, and the height is fixed so the cell is close to
			// square.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.refreshUI((Channel) getItem(position));

		return convertView;
	}

	private class ViewHolder {
		private RoundImageView imgChannel;
		private TextView txtChannelName;

		private void refreshUI(final Channel channel) {
			// The click listener is set or cleared on every bind so a recycled cell never reports
			// the channel it showed before.
			if (onChannelChosenListener != null)
				imgChannel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onChannelChosenListener.onChannelChosen(channel);
					}
				});
			else
				imgChannel.setOnClickListener(null);
			txtChannelName.setText(channel.getTitle());
			ResourceUtil.loadImage(imgChannel, channel.findImage(false), 0, 0);
		}
	}

	public interface OnChannelChosenListener {
		void onChannelChosen(Channel channel);
	}
}
