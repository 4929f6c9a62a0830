/*
 * Adapts DreamGroupMemberAdapter to list a dream's followers by overriding three of its hooks: the
 * drawable for the total count, the title text and the background resource for the total.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.List;

import me.tenyears.common.graphics.TextDrawable;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.User;

public class DreamFollowersAdapter extends DreamGroupMemberAdapter {

    public DreamFollowersAdapter(Activity activity, List<User> memberList) {
        super(activity, memberList);
    }

    /**
     * The count is drawn as white 12 dp text in an oval with a transparent fill, so only the
     * number is drawn by this drawable itself.
     */
    @Override
    protected Drawable createTotalDrawable(int total) {
        TextDrawable totalDrawable = new TextDrawable(TextDrawable.ShapeType.Oval, 0);
        totalDrawable.setTextColor(ResourceUtil.getColor(activity, R.color.white));
        totalDrawable.setTextSize(CommonUtil.dp2pxInt(activity, 12));
        totalDrawable.setText(String.valueOf(total));
        totalDrawable.setColor(Color.TRANSPARENT);
        return totalDrawable;
    }

    @Override
    protected String getTitle() {
        return ResourceUtil.getString(activity, R.string.follower);
    }

    @Override
    protected int getTotalBackground() {
        return R.drawable.white_circle_border;
    }

}
