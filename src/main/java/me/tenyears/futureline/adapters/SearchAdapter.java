/*
 * Shows search results where dataList holds either Dream or User objects, as chosen by the
 * SearchType fixed at construction. One row layout is adjusted per type when it is inflated: dream
 * rows get a small logo beside the title, while user rows move the avatar to the left, place the
 * name to its right and hide the title. refreshUI casts each item by type, so the list's contents
 * must match the type. Pixel sizes are converted from dp once in the constructor.
 */
package me.tenyears.futureline.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.SearchActivity.SearchType;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.TenYearsUtil;

public class SearchAdapter extends BaseAdapter {

    private Activity activity;
    private List<Object> dataList;
    private SearchType type;
    private int sepTranslationX;
    private int dreamImageSize;
    private int dreamImageTop;

    public SearchAdapter(Activity activity, List<Object> dataList, SearchType type) {
        this.activity = activity;
        this.dataList = dataList;
        this.type = type;

        this.dreamImageSize = CommonUtil.dp2pxInt(activity, 14);
        // The negative top offset lifts the logo by half a dp relative to the title text.
        this.dreamImageTop = -CommonUtil.dp2pxInt(activity, 0.5f);
        this.sepTranslationX = CommonUtil.dp2pxInt(activity, 15);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.search_result_item, parent, false);

            holder = new ViewHolder();
            holder.imgUser = (RoundImageView) convertView.findViewById(R.id.imgUser);
            holder.txtDreamName = (TextView) convertView.findViewById(R.id.txtDreamName);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.bottomSep = convertView.findViewById(R.id.bottomSep);

            holder.imgUser.setCircle(true);
            // The type never changes, so per-type setup is done only at inflation and recycled
            // views keep it.
            if (type == SearchType.Dream) {
                holder.txtDreamName.setCompoundDrawables(createDreamDrawable(), null, null, null);
            } else if (type == SearchType.User) {
                resetForUser(holder);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // The last row's separator spans the full width; every other row's is shifted 15dp right,
        // e.g. with 5 results only position 4 gets 0.
        holder.bottomSep.setTranslationX(position == getCount() - 1 ? 0 : sepTranslationX);
        holder.refreshUI(position);

        return convertView;
    }

    private class ViewHolder {

        private RoundImageView imgUser;
        private TextView txtDreamName;
        private TextView txtUserName;
        private View bottomSep;

        private void refreshUI(int position) {
            // For any other type user stays null, so the name is cleared and loadImage receives a
            // null path.
            User user = null;

            if (type == SearchType.Dream) {
                // A dream without a user is handled by the null checks below.
                Dream dream = (Dream) getItem(position);
                user = dream.getUser();
                txtDreamName.setText(dream.getTitle());

            } else if (type == SearchType.User) {
                user = (User) getItem(position);
            }

            String headerImage = (user == null) ? null : user.getAvatar();
            txtUserName.setText((user != null) ? user.getUsername() : null);
            ResourceUtil.loadImage(imgUser, headerImage, 0, 0);
        }

    }

    private Drawable createDreamDrawable() {
        Drawable drawable = ResourceUtil.getDrawable(activity, R.drawable.logo_white);
        // setCompoundDrawables draws with the bounds already set, so the logo gets a
        // dreamImageSize square starting at dreamImageTop.
        drawable.setBounds(0, dreamImageTop, 0 + dreamImageSize, dreamImageTop + dreamImageSize);
        return drawable;
    }

    @SuppressLint("RtlHardcoded")
    private void resetForUser(ViewHolder holder) {

        RelativeLayout.LayoutParams lpUserName = (RelativeLayout.LayoutParams) holder.txtUserName.getLayoutParams();
        RelativeLayout.LayoutParams lpImgUser = (RelativeLayout.LayoutParams) holder.imgUser.getLayoutParams();
        RelativeLayout.LayoutParams lpDreamName = (RelativeLayout.LayoutParams) holder.txtDreamName.getLayoutParams();

        // ALIGN_PARENT_RIGHT is removed first; with both parent-edge rules the avatar would
        // stretch between the edges.
        CompatibilityUtil.removeRelativeLayoutRule(lpImgUser, RelativeLayout.ALIGN_PARENT_RIGHT);
        lpImgUser.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The title is hidden in user mode, so its left margin is reused to indent the avatar.
        lpImgUser.leftMargin = lpDreamName.leftMargin;
        lpImgUser.rightMargin = 0;

        // LEFT_OF is removed so the name can be anchored RIGHT_OF the avatar without conflicting
        // rules.
        CompatibilityUtil.removeRelativeLayoutRule(lpUserName, RelativeLayout.LEFT_OF);
        lpUserName.addRule(RelativeLayout.RIGHT_OF, holder.imgUser.getId());
        lpUserName.leftMargin = (int) TenYearsUtil.dp2px(activity, 5);

        holder.txtUserName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        holder.txtDreamName.setVisibility(View.GONE);
    }

}
