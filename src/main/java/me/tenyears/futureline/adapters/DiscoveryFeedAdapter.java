/*
 * Shows a list of feeds, each row with the author's avatar and name, the content text, like and
 * reply counts, a like icon and a background image. Rows are inflated once and reused through a
 * tagged holder, and refreshUI rebinds every view for the current feed. A tap anywhere on the row
 * goes to an optional OnFeedClickListener.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;

public class DiscoveryFeedAdapter extends BaseAdapter {

    private Activity activity;
    private List<Feed> feedList;
    private OnFeedClickListener onFeedClickListener;

    public DiscoveryFeedAdapter(Activity activity, List<Feed> feedList) {
        this.activity = activity;
        this.feedList = feedList;
    }

    @Override
    public int getCount() {
        return feedList.size();
    }

    @Override
    public Object getItem(int position) {
        return feedList.get(position);
    }

    /**
     * Position doubles as the id, so ids change if the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.discovery_feed_item, parent, false);
            viewHolder.imgDreamerHeader = (ImageView) convertView.findViewById(R.id.imgDreamerHeader);
            viewHolder.imgBg = (ImageView) convertView.findViewById(R.id.imgBg);
            viewHolder.btnLike = (ImageView) convertView.findViewById(R.id.btnLike);
            viewHolder.txtDreamerName = (TextView) convertView.findViewById(R.id.txtDreamerName);
            viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            viewHolder.txtLikedNum = (TextView) convertView.findViewById(R.id.txtLikedNum);
            viewHolder.txtReplyNum = (TextView) convertView.findViewById(R.id.txtReplyNum);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The holder is bound with both the row view and the feed, because the row-wide click
        // handler is attached to the row itself.
        Feed feed = (Feed) getItem(i);
        viewHolder.refreshUI(convertView, feed);

        return convertView;
    }

    public OnFeedClickListener getOnFeedClickListener() {
        return onFeedClickListener;
    }

    public void setOnFeedClickListener(OnFeedClickListener onFeedClickListener) {
        this.onFeedClickListener = onFeedClickListener;
    }

    private class ViewHolder {

        private ImageView imgDreamerHeader;

        private ImageView imgBg;

        private ImageView btnLike;

        private TextView txtDreamerName;

        private TextView txtContent;

        private TextView txtLikedNum;

        private TextView txtReplyNum;

        private void refreshUI(View convertView, final Feed feed) {
            // The click handler is reset on every bind so that a recycled row never reports the
            // feed it showed before.
            if (onFeedClickListener != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFeedClickListener.onFeedClick(feed);
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }
            // user and stats are used without null checks, so every feed must carry both.
            User user = feed.getUser();
            Stats stats = feed.getStats();
            RootObject feedData = feed.getData();
            String image = null;
            // A Mood uses its first image URL: ["a", "b"] shows "a", while a null or empty array
            // leaves image null. Any other payload uses the feed's own image.
            if (feedData instanceof Mood) {
                String[] images = ((Mood) feedData).getImageUrls();
                if (images != null && images.length > 0) {
                    image = images[0];
                }
            } else {
                image = feed.getImage();
            }
            txtDreamerName.setText(user.getUsername());
            txtContent.setText(feed.getContent());
            txtLikedNum.setText(String.valueOf(stats.getNLikes()));
            txtReplyNum.setText(String.valueOf(stats.getNReplies()));
            // The feed's payload must implement Likeable, since it is cast here to choose between
            // the liked and the unliked icon.
            btnLike.setImageResource(((Likeable) feed.getData()).isLiked() ?
                    R.drawable.icon_liked : R.drawable.icon_like);
            ResourceUtil.loadImage(imgDreamerHeader, user.getAvatar(), 0, 0);
            ResourceUtil.loadImage(imgBg, image, R.drawable.common_placeholder, R.drawable.common_placeholder);
        }
    }

    /**
     * Receives the feed bound to a row when that row is tapped.
     */
    public interface OnFeedClickListener {
        void onFeedClick(Feed feed);
    }

}
