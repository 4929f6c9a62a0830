/*
 * Shows User avatars as adapter items, where a null entry in members stands for a "total" tile.
 * That tile shows the size of allMembers on a circle background and opens a user list of all
 * members; other entries load the user's avatar and open that user's personal page. allMembers has
 * to be set through setAllMembers before a null entry is drawn. The protected createTotalDrawable,
 * getTotalBackground and getTitle let subclasses change how the total tile looks and the list
 * title it opens.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.graphics.TextDrawable;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.UserListActivity;
import me.tenyears.futureline.beans.User;

public class DreamGroupMemberAdapter extends BaseAdapter {

    /**
     * Items to draw; a null element becomes the total tile.
     */
    private List<User> members;
    protected Activity activity;
    /**
     * Full member list; its size is shown on the total tile and a copy is handed to the list
     * screen.
     */
    private List<User> allMembers;

    public DreamGroupMemberAdapter(Activity activity, List<User> members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<User> getAllMembers() {
        return allMembers;
    }

    public void setAllMembers(List<User> allMembers) {
        this.allMembers = allMembers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.feed_liker_item, parent, false);

            holder = new ViewHolder();
            holder.imgMember = (ImageView) convertView.findViewById(R.id.imgLiker);
            // Saved from the freshly inflated view so it can be put back when a view that showed
            // the total tile is reused for a user.
            holder.defaultBackground = holder.imgMember.getBackground();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.refreshUI(position, convertView);

        return convertView;
    }

    @SuppressWarnings("deprecation")
    protected Drawable createTotalDrawable(int total) {
        // Oval text drawable with a transparent fill so the background resource shows through; a
        // total of 25 draws "25" in white at 12dp.
        final TextDrawable txtDrawable = new TextDrawable(TextDrawable.ShapeType.Oval, 0f);
        txtDrawable.setTextColor(ResourceUtil.getColor(activity, R.color.white));
        txtDrawable.setTextSize(CommonUtil.dp2pxInt(activity, 12));
        txtDrawable.setText(String.valueOf(total));
        txtDrawable.setColor(Color.TRANSPARENT);
        return txtDrawable;
    }

    protected int getTotalBackground() {
        return R.drawable.blue_circle;
    }

    protected String getTitle() {
        return ResourceUtil.getString(activity, R.string.dream_group_members);
    }

    private class ViewHolder {
        private ImageView imgMember;
        private Drawable defaultBackground;

        @SuppressWarnings("deprecation")
        private void refreshUI(int position, View convertView) {

            final User user = members.get(position);

            if (user == null) {
                imgMember.setBackgroundResource(getTotalBackground());
                // Reads allMembers, so setAllMembers must have been called whenever members holds
                // a null entry.
                imgMember.setImageDrawable(createTotalDrawable(allMembers.size()));

                imgMember.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A new ArrayList is passed, so the list screen gets its own list rather
                        // than this adapter's.
                        UserListActivity.startActivity(activity, new ArrayList<User>(allMembers), getTitle());
                    }
                });

            } else {
                // Restores the saved background, since this view may last have shown the total
                // tile with its circle background.
                imgMember.setBackgroundDrawable(defaultBackground);
                ResourceUtil.loadImage(imgMember, user.getAvatar(), 0, 0);
                imgMember.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PersonalActivity.startActivity(activity, user.getId());
                    }
                });
            }
        }
    }
}
