/*
 * Shows dreams as cards with an image, title, time span, a status badge, a summary, a follow check
 * box and counters for posts, likes and followers. It builds on DiscoveryAdapter. getView inflates
 * a card, has preGetView fill the shared follow and counter views, looks up the card-specific
 * views, and then binds through refreshUI. Toggling the follow box goes through onFollowChanged
 * and then doFollow. The base class then redraws, and refreshUI restores the box from the dream's
 * state.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

public class DreamCardAdapter extends DiscoveryAdapter {

    private List<Dream> dreamCards;
    /**
     * Localized labels are read once here and reused in every bind.
     */
    private final String INFINITY, FEED, ADMIRE, FOLLOWER;

    /**
     * The context must be an Activity, because it is cast for the base constructor.
     */
    public DreamCardAdapter(Context context, List<Dream> dreamCards) {
        super((Activity) context);
        this.dreamCards = dreamCards;

        INFINITY = ResourceUtil.getString(context, R.string.infinity);
        FEED = ResourceUtil.getString(context, R.string.feed);
        ADMIRE = ResourceUtil.getString(context, R.string.admire);
        FOLLOWER = ResourceUtil.getString(context, R.string.follower);
    }

    @Override
    public int getCount() {
        return dreamCards.size();
    }

    @Override
    public Object getItem(int i) {
        return dreamCards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.dream_card, viewGroup, false);
            // Runs before the card's own lookups and before the tag is set, so the holder is
            // complete before its first refreshUI.
            preGetView(convertView, viewHolder);
            viewHolder.imgDream = (ImageView) convertView.findViewById(R.id.imgDream);
            viewHolder.dreamTitle = (TextView) convertView.findViewById(R.id.dreamTitle);
            viewHolder.dreamTime = (TextView) convertView.findViewById(R.id.dreamTime);
            viewHolder.dreamStatus = (TextView) convertView.findViewById(R.id.dreamStatus);
            viewHolder.dreamSummary = (TextView) convertView.findViewById(R.id.dreamSummary);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.refreshUI((Dream) getItem(i), convertView);

        return convertView;
    }

    private class ViewHolder extends DiscoveryViewHolder<Dream> {
                       // dream image
                       private ImageView imgDream;
                          // dream title
                          private TextView dreamTitle,
                       // dream time
                       dreamTime,
                       // dream status
                       dreamStatus,
                       // dream summary
                       dreamSummary;

        /**
         * Each call rewrites every view, including listeners, because the holder may still show
         * another dream.
         */
        @Override
        protected void refreshUI(final Dream dream, final View convertView) {
            String summary = dream.getText();
            // A summary that is null or only whitespace hides the view: "  " gives GONE, while
            // "hi" gives VISIBLE.
            if (summary == null || summary.trim().isEmpty()) {
                dreamSummary.setVisibility(View.GONE);
            } else {
                dreamSummary.setVisibility(View.VISIBLE);
            }

            ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
            dreamTitle.setText(dream.getTitle());
            dreamSummary.setText(summary);
            dreamTime.setText(TenYearsUtil.getDreamTimeInterval(activity, dream));
            dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(activity, dream.getStatus(), true));

            // rounded status background in the result color
            TenYearsConst.FutureResult result = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
            int color = result.getColor();
            // 10 dp is used for all four corners. RoundRectShape takes an x and a y radius per
            // corner, hence eight values, and no inner rectangle, so the shape is filled solid.
            float radius = CommonUtil.dp2pxInt(activity, 10);
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable statusBg = new ShapeDrawable(new RoundRectShape(radii, null, null));
            statusBg.getPaint().setColor(color);
            CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, statusBg);

            // The listener is detached before setChecked, so that restoring a recycled row's state
            // does not count as a user toggle and send a follow request. It is then attached again
            // for real taps.
            btnFollow.setOnCheckedChangeListener(null);
            btnFollow.setChecked(dream.isFollowing());
            btnFollow.setText(dream.isFollowing() ? R.string.followed : R.string.follow);
            btnFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a logged-in toggle reaches doFollow. When that request ends, the base
                    // class redraws, and this method rebinds the box from dream.isFollowing().
                    if (onFollowChanged(buttonView, isChecked)) {
                        doFollow(dream);
                    }
                }
            });

            // A tap on the card opens the dream's home screen, passing this dream and true.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DreamHomeActivity.startActivity(activity, dream, true);
                }
            });

            Stats dreamStats = dream.getStats();

            // With null stats the counters are cleared.
            if (dreamStats != null) {
                int nFollowers = dreamStats.getNFollowers();
                String nFollowersStr;
                // A negative follower count shows the infinity label: -1 shows INFINITY, and 12
                // shows "12".
                if (nFollowers < 0) {
                    nFollowersStr = INFINITY;
                } else {
                    nFollowersStr = String.valueOf(nFollowers);
                }
                // Each counter fills statFormat with a value and its label and is parsed as HTML.
                // The follower count is passed as text, so that it can hold the infinity label.
                String feedStr = MessageFormat.format(statFormat, dreamStats.getNPosts(), FEED);
                String admireStr = MessageFormat.format(statFormat, dreamStats.getNLikes(), ADMIRE);
                String followerStr = MessageFormat.format(statFormat, nFollowersStr, FOLLOWER);
                feedNumber.setText(Html.fromHtml(feedStr));
                admireNumber.setText(Html.fromHtml(admireStr));
                followerNumber.setText(Html.fromHtml(followerStr));
            } else {
                feedNumber.setText("");
                admireNumber.setText("");
                followerNumber.setText("");
            }
        }
    }

}
