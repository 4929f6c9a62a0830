/*
 * Turns a list of DreamGroup beans into list rows, with an optional fixed "create group" row at
 * position 0. When that row is on, getCount adds one and getItem and getView shift positions down
 * by one to index into the list. getView inflates each row once, stores its child views in a
 * ViewHolder tag, and ViewHolder.refreshUI fills in image, title, text, member and post counts and
 * join state. Click listeners start the create, join or group-home activities by casting the
 * stored context to Activity, so the adapter must be built with an Activity.
 */
package me.tenyears.futureline.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.DreamGroupCreateActivity;
import me.tenyears.futureline.DreamGroupHomeActivity;
import me.tenyears.futureline.DreamGroupJoinActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Adapter of a list view of dream groups.
 */
public class DreamGroupAdapter extends BaseAdapter {

    private List<DreamGroup> dreamGroups;
    private Context          context;
    private boolean          showCreateButton;
    private View             viewCreateGroup;
    /**
     * MessageFormat pattern read once; refreshUI passes a count as {0} and a label string as {1},
     * then parses the result as HTML.
     */
    private final String     STAT_FORMAT;

    @SuppressLint("InflateParams")
    public DreamGroupAdapter(Context context, List<DreamGroup> dreamGroups, boolean showCreateButton) {
        this.context = context;
        this.dreamGroups = dreamGroups;
        this.showCreateButton = showCreateButton;
        this.STAT_FORMAT = ResourceUtil.getString(context, R.string.dream_stat_format_single);

        if (showCreateButton) {
            // Inflated with no parent, so the layout params are set by hand further down; this one
            // view is reused for position 0 on every getView call.
            viewCreateGroup = LayoutInflater.from(context).inflate(R.layout.create_dream_group_button, null);
            final Button btnCreate = (Button) viewCreateGroup.findViewById(R.id.btnCreate);
            final OnClickListener createGroupListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The cast needs the context passed to the constructor to be an Activity.
                    DreamGroupCreateActivity.startActivity((Activity) context);
                }
            };

            Drawable drawable = ResourceUtil.getDrawable(context, R.drawable.icon_dream_group_add);
            int size = CommonUtil.dp2pxInt(context, 14);
            // setCompoundDrawables draws with the bounds as set, so the icon shows as a 14dp
            // square rather than its intrinsic size.
            drawable.setBounds(0, 0, size, size);
            btnCreate.setCompoundDrawables(drawable, null, null, null);

            // Because the view had no parent at inflation, it needs explicit list layout params:
            // full width and 46dp high.
            viewCreateGroup.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtil
                    .dp2pxInt(context, 46)));
            // The row and the button share one listener, so a tap anywhere on the row opens the
            // create screen.
            viewCreateGroup.setOnClickListener(createGroupListener);
            btnCreate.setOnClickListener(createGroupListener);
        }
    }

    @Override
    public int getCount() {
        int count = dreamGroups.size();
        if (showCreateButton) {
            // For example, 3 groups with the button shown gives a count of 4.
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {

        if (showCreateButton) {
            position--;
        }

        // With the button shown, position 0 becomes -1 and yields null, and position 1 maps to the
        // first group.
        return position >= 0 ? dreamGroups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the raw adapter position, so it includes the create-row offset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (showCreateButton) {
            if (position == 0) {
                return viewCreateGroup;
            } else {
                // From here on, position indexes dreamGroups directly.
                position--;
            }
        }

        final ViewHolder holder;

        // A recycled view may be the create-group row, which has no ViewHolder tag, so it is
        // handled like a missing view and a new row is inflated.
        if (convertView == null || convertView == viewCreateGroup) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.dream_group_item, parent, false);

            holder.imgBg = (ImageView) convertView.findViewById(R.id.imgBg);
            holder.statusView = convertView.findViewById(R.id.statusView);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            holder.btnJoin = convertView.findViewById(R.id.btnJoin);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
            holder.userNumber = (TextView) convertView.findViewById(R.id.userNumber);
            holder.feedNumber = (TextView) convertView.findViewById(R.id.feedNumber);

            // Set list item height to 50% of the list view's inner width.
            int widthMax = CommonUtil.getScreenWidth((Activity) context) - parent.getPaddingLeft()
                    - parent.getPaddingRight();
            // Worked example: screen width 1080 with no list padding gives widthMax 1080; a row
            // bottom padding of 20 gives a height of 560.
            int heightMax = (int) (widthMax * 0.5f + convertView.getPaddingBottom());
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightMax));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.refreshUI(position);

        return convertView;
    }

    private class ViewHolder {
        private ImageView imgBg;
        private View      statusView;
        private TextView  txtName;
        private TextView  userNumber;
        private TextView  feedNumber;
        private TextView  txtDesc;
        private TextView  txtStatus;
        private View      btnJoin;

        private void refreshUI(int position) {

            final DreamGroup dreamGroup = dreamGroups.get(position);
            final Stats stats = dreamGroup.getStats();

            ResourceUtil.loadImage(imgBg, dreamGroup.getImage(), 0, 0);

            txtName.setText(dreamGroup.getTitle());
            txtDesc.setText(dreamGroup.getText());
            // Without stats both count texts are cleared, so a recycled row never shows another
            // group's numbers.
            if (stats != null) {
                userNumber.setText(Html.fromHtml(MessageFormat.format(STAT_FORMAT, stats.getNMembers(), ResourceUtil
                        .getString(context, R.string.member))));
                feedNumber.setText(Html.fromHtml(MessageFormat.format(STAT_FORMAT, stats.getNPosts(), ResourceUtil
                        .getString(context, R.string.feed))));
            } else {
                userNumber.setText("");
                feedNumber.setText("");
            }

            // Join is offered only when the user has neither joined nor applied; the status view
            // and the button share one listener.
            if (!dreamGroup.isJoined() && !dreamGroup.isApplying()) {
                OnClickListener joinListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The token is checked at click time; with none, a warning toast is shown
                        // instead of the join screen.
                        if (RuntimeInfo.getToken(context) == null) {
                            ToastUtil.showWarningToast(context, R.string.login_first);
                        } else {
                            DreamGroupJoinActivity.startActivity((Activity) context, dreamGroup);
                        }
                    }
                };
                
                btnJoin.setOnClickListener(joinListener);
                statusView.setOnClickListener(joinListener);
                statusView.setBackgroundResource(R.drawable.white_border_button_bg);
                btnJoin.setVisibility(View.VISIBLE);
                txtStatus.setVisibility(View.GONE);
            } else {
                // A group created by the user shows no status label; otherwise it reads joined or
                // applying.
                if (dreamGroup.isCreatedByMe(context)) {
                    txtStatus.setVisibility(View.GONE);
                } else {
                    txtStatus.setText(dreamGroup.isJoined() ? R.string.joined : R.string.applying);
                    txtStatus.setVisibility(View.VISIBLE);
                }
                btnJoin.setVisibility(View.GONE);
                // Clearing the listener and background undoes the join styling a recycled row may
                // still carry.
                statusView.setOnClickListener(null);
                statusView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Rebound on each refresh so the listener opens the group now shown in this row.
            imgBg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DreamGroupHomeActivity.startActivity((Activity) context, dreamGroup);
                }
            });
        }
    }
}
