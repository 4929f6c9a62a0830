/*
 * Binds a list of dream groups to rows that show a cover image and a title, reusing inflated rows
 * through a tagged holder. Clicks go only through the cover image, to an optional
 * OnGroupClickListener that reports the group, its position and the clicked view.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.DreamGroup;

public class DiscoveryDreamGroupAdapter extends BaseAdapter {

    private Activity activity;
    private List<DreamGroup> groupList;
    private OnGroupClickListener onGroupClickListener;

    public DiscoveryDreamGroupAdapter(Activity activity, List<DreamGroup> groupList) {
        this.activity = activity;
        this.groupList = groupList;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int i) {
        return groupList.get(i);
    }

    /**
     * The id is simply the position, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated and its holder is stored as the tag; a recycled row gets its
        // holder back from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.discovery_dream_group_item, viewGroup, false);
            viewHolder.imgGroupCover = (RoundImageView) convertView.findViewById(R.id.imgGroupCover);
            viewHolder.txtGroupName = (TextView) convertView.findViewById(R.id.txtGroupName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.refreshUI(i);

        return convertView;
    }

    public OnGroupClickListener getOnGroupClickListener() {
        return onGroupClickListener;
    }

    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        this.onGroupClickListener = onGroupClickListener;
    }

    private class ViewHolder {
        private RoundImageView imgGroupCover;
        private TextView txtGroupName;

        /**
         * The listener field is read at bind time, so setting a listener only affects rows bound
         * afterwards, for example after notifyDataSetChanged. Clearing the click handler when
         * there is no listener stops a recycled cover from firing the handler of its previous
         * group.
         */
        private void refreshUI(final int position) {
            final DreamGroup group = (DreamGroup) getItem(position);
            txtGroupName.setText(group.getTitle());
            ResourceUtil.loadImage(imgGroupCover, group.getImage(), 0, 0);
            if (onGroupClickListener != null) {
                imgGroupCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onGroupClickListener.onGroupClick(group, position, v);
                    }
                });
            } else {
                imgGroupCover.setOnClickListener(null);
            }
        }
    }

    /**
     * Callback for a tap on a group cover; position is the adapter index that was bound.
     */
    public interface OnGroupClickListener {
        void onGroupClick(DreamGroup group, int position, View view);
    }
}
