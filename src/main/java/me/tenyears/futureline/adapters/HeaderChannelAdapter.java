/*
 * Binds a list of channels to grid or list cells, each showing a background image and a title. A
 * shared boolean property decides, each time a cell is bound, which image each channel supplies
 * and whether its title is hidden. Cells are recycled through a holder stored in the view tag.
 * When a click listener is registered, a tap on a cell's image reports the channel, its position
 * and the tapped view.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Channel;

public class HeaderChannelAdapter extends BaseAdapter {

    private List<Channel> channelList;
    private Activity activity;
    private BooleanProperty showAd;
    private OnChannelClickListener onChannelClickListener;

    /**
     * The list is kept by reference, not copied, so changes made by the caller show up after
     * notifyDataSetChanged. The property is read again on every bind, not once here.
     */
    public HeaderChannelAdapter(Activity activity, List<Channel> topicList, BooleanProperty showAd) {
        this.activity = activity;
        this.channelList = topicList;
        this.showAd = showAd;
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
        // The id is just the position, so ids are not stable across changes to the list.
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;

        // A new cell is inflated only when there is no recycled view to reuse. The holder is
        // stored in the tag so later binds skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.channel_item, parent, false);

            holder.imgChannelItemBg = (RoundImageView) convertView.findViewById(R.id.imgChannelItemBg);
            holder.txtChannelName = (TextView) convertView.findViewById(R.id.txtChannelName);

            convertView.setTag(holder);
        }else
            holder = (ViewHolder)convertView.getTag();

        holder.refreshUI(position);
        return convertView;
    }

    private class ViewHolder {
        private RoundImageView imgChannelItemBg;
        private TextView txtChannelName;

        private void refreshUI(final int position) {
            final Channel channel = (Channel) getItem(position);
            // The title is cleared only when showAd is true and the channel's isShowTitle is
            // false. For example, with showAd true and isShowTitle false the text is null, but
            // with showAd false the title always shows.
            txtChannelName.setText(showAd.getValue() && !channel.isShowTitle() ? null : channel.getTitle());
            ResourceUtil.loadImage(imgChannelItemBg, channel.findImage(showAd.getValue()), 0, 0);

            // The listener is set or cleared on every bind, so a recycled cell never keeps the
            // click target of the channel it showed before.
            if (onChannelClickListener != null)
                imgChannelItemBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onChannelClickListener.onChannelClick(channel, position, view);
                    }
                });
            else
                imgChannelItemBg.setOnClickListener(null);
        }
    }

    public OnChannelClickListener getOnChannelClickListener() {
        return onChannelClickListener;
    }

    public void setOnChannelClickListener(OnChannelClickListener onChannelClickListener) {
        this.onChannelClickListener = onChannelClickListener;
    }

    /**
     * Callback for a tapped channel. The view passed in is the cell's background image.
     */
    public interface OnChannelClickListener {
        void onChannelClick(Channel channel, int position, View view);
    }
}
