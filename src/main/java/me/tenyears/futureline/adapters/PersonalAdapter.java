/*
 * A list adapter that shows dreams as timeline rows. Each row has a deadline date, a title, a
 * status badge colored by status, an image and an optional summary. Rows report themselves
 * disabled, so the only interaction is the click listener bound on contentView when hasAction is
 * true. The optional user fills in a dream's missing owner before its home screen opens, and
 * drawLineInItem and the row position are passed to TimelineItem rows.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.TimelineItem;

public class PersonalAdapter extends BaseAdapter {
    protected Activity activity;
    private List<Dream> dreamList;
    /**
     * This user is assigned to a clicked dream that has no owner, so that its home screen can
     * still open.
     */
    private User user;
    /**
     * Starts as true. When false, getView binds no click listener.
     */
    private boolean hasAction;
    private boolean drawLineInItem;

    public PersonalAdapter(Activity activity, List<Dream> dreamList) {
        this.activity = activity;
        this.dreamList = dreamList;
        hasAction = true;
    }

    @Override
    public int getCount() {
        return dreamList.size();
    }

    @Override
    public Object getItem(int position) {
        return dreamList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the dream's id.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is disabled, so the ListView does not treat rows as selectable or clickable.
        // Clicks come only from the contentView listener.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View lookups are done once per inflated row and kept in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.timeline_item, parent, false);
            holder.imgDream = (RoundImageView)convertView.findViewById(R.id.imgDream);
            holder.txtDeadline = (TextView) convertView.findViewById(R.id.txtDeadline);
            holder.dreamTitle = (TextView) convertView.findViewById(R.id.dreamTitle);
            holder.dreamStatus = (TextView) convertView.findViewById(R.id.dreamStatus);
            holder.dreamSummary = (TextView) convertView.findViewById(R.id.dreamSummary);
            holder.contentView = convertView.findViewById(R.id.contentView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Line drawing and position apply only when the inflated root is a TimelineItem.
        if (convertView instanceof TimelineItem) {
            ((TimelineItem) convertView).setDrawLine(drawLineInItem);
            ((TimelineItem) convertView).setPosition(position);
        }
        Dream dream = (Dream) getItem(position);
        holder.refreshUI(dream);
        return convertView;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isHasAction() {
        return hasAction;
    }

    public void setHasAction(boolean hasAction) {
        this.hasAction = hasAction;
    }

    public void setDrawLineInItem(boolean drawLineInItem) {
        this.drawLineInItem = drawLineInItem;
    }

    private class ViewHolder {
        private TextView dreamStatus;
        private TextView txtDeadline;
        private TextView dreamTitle;
        private TextView dreamSummary;
        private RoundImageView imgDream;
        private View contentView;

        private void refreshUI(final Dream dream) {
            Calendar calendar = Calendar.getInstance();
            // The deadline is in seconds. The long literal makes the multiplication use long
            // arithmetic; for example, 1,700,000,000 times 1000 would overflow an int.
            calendar.setTimeInMillis(dream.getDeadline() * 1000L);
            txtDeadline.setText(TenYearsUtil.getLongDateFormat(activity).format(calendar.getTime()));
            dreamTitle.setText(dream.getTitle());
            dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(activity, dream.getStatus(), true));
            TenYearsConst.FutureResult result = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
            int color = result.getColor();
            // The 10dp radius is turned into pixels. The eight values are x/y radius pairs for the
            // four corners, and the null inner arguments give a solid shape filled with the status
            // color.
            float cornerRadius = CommonUtil.dp2pxInt(activity, 10.0F);
            float[] outerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
            drawable.getPaint().setColor(color);
            CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, drawable);
            ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
            String summary = dream.getText();
            // A null, empty or whitespace-only summary hides the summary and rounds all four image
            // corners. Otherwise the trimmed summary is shown, only two corners are rounded, and
            // another background is used.
            if (summary == null || summary.trim().isEmpty()) {
                dreamSummary.setVisibility(View.GONE);
                imgDream.setRoundCorners(true, true, true, true);
                imgDream.setBackgroundResource(R.drawable.default_image_round_rect_bg);
            } else {
                dreamSummary.setText(summary.trim());
                dreamSummary.setVisibility(View.VISIBLE);
                imgDream.setRoundCorners(true, true, false, false);
                imgDream.setBackgroundResource(R.drawable.discovery_cover_bg);
            }
            if (hasAction) {
                // A new listener is bound on each bind so that it captures this row's dream, not
                // the dream a recycled view last showed.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the adapter's user on the dream itself when the dream has no owner.
                        // The home screen opens only when an owner is known.
                        if (user != null && dream.getUser() == null) {
                            dream.setUser(user);
                        }
                        if (dream.getUser() != null) {
                            DreamHomeActivity.startActivity(activity, dream, true);
                        }
                    }
                });
            }
        }
    }
}
