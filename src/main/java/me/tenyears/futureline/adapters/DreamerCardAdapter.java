/*
 * Renders User beans as dreamer cards on top of DiscoveryAdapter, which supplies the activity,
 * statFormat, the follow button, the stat text views and the follow helpers. getView inflates a
 * card and calls preGetView on the new view before binding this class's own views, then refreshUI
 * fills in avatar, background, name, both descriptions, follow state and stats for the user.
 * usedForDreamer answers true to the parent's hook. Every label and format string is read from
 * resources once, in the constructor.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;

public class DreamerCardAdapter extends DiscoveryAdapter {

    private List<User>   dreamerCards;
    /**
     * Message patterns that take the HTML-encoded current or future description as {0}.
     */
    private String       currentDescFormat;
    private String       futureDescFormat;
    /**
     * Labels read once and passed as {1} to statFormat, or, for INFINITY, used in place of the
     * follower count.
     */
    final private String INFINITY;
    final private String DREAM;
    final private String ADMIRE;
    final private String FOLLOWER_NICK;

    public DreamerCardAdapter(Context context, List<User> dreamerCards) {
        // The cast needs the context to be an Activity.
        super((Activity) context);

        this.dreamerCards = dreamerCards;
        this.currentDescFormat = ResourceUtil.getString(context, R.string.current_desc_format);
        this.futureDescFormat = ResourceUtil.getString(context, R.string.future_desc_format);
        INFINITY = ResourceUtil.getString(context, R.string.infinity);
        DREAM = ResourceUtil.getString(context, R.string.dream);
        ADMIRE = ResourceUtil.getString(context, R.string.admire);
        FOLLOWER_NICK = ResourceUtil.getString(context, R.string.follower_nick);
    }

    @Override
    public int getCount() {
        return dreamerCards.size();
    }

    @Override
    public Object getItem(int position) {
        return dreamerCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.dreamer_card, parent, false);

            // Lets the parent bind its inherited holder fields from the same view before this
            // class binds its own; refreshUI uses both sets.
            preGetView(convertView, holder);

            holder.imgDreamerHeader = (ImageView) convertView.findViewById(R.id.imgDreamerHeader);
            holder.imgDreamerBg = (ImageView) convertView.findViewById(R.id.imgDreamerBg);
            holder.txtDreamerName = (TextView) convertView.findViewById(R.id.txtDreamerName);
            holder.txtCurrentDesc = (TextView) convertView.findViewById(R.id.txtCurrentDesc);
            holder.txtFutureDesc = (TextView) convertView.findViewById(R.id.txtFutureDesc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns the User at this position, so the cast always holds.
        holder.refreshUI((User) getItem(position), convertView);

        return convertView;
    }

    @Override
    protected boolean usedForDreamer() {
        return true;
    }

    private class ViewHolder extends DiscoveryAdapter.DiscoveryViewHolder<User> {
        private ImageView imgDreamerHeader;
        private ImageView imgDreamerBg;
        private TextView  txtDreamerName;
        private TextView  txtCurrentDesc;
        private TextView  txtFutureDesc;

        @Override
        protected void refreshUI(final User dreamer, View convertView) {

            ResourceUtil.loadImage(imgDreamerHeader, dreamer.getAvatar(), 0, 0);
            ResourceUtil.loadImage(imgDreamerBg, dreamer.getImage(), 0, 0);

            txtDreamerName.setText(dreamer.getUsername());
            // Each format takes the HTML-encoded description as {0}; the result is parsed as HTML.
            txtCurrentDesc.setText(Html.fromHtml(MessageFormat.format(currentDescFormat, TextUtils.htmlEncode(String.valueOf(dreamer.getCurrentDesc())))));
            txtFutureDesc.setText(Html.fromHtml(MessageFormat.format(futureDescFormat, TextUtils.htmlEncode(String.valueOf(dreamer.getFutureDesc())))));

            // The listener is removed before setChecked, so restoring the state of a recycled card
            // does not fire a follow request for it.
            btnFollow.setOnCheckedChangeListener(null);
            btnFollow.setChecked(dreamer.getRelationship().isFollowing());
            btnFollow.setText(dreamer.getRelationship().isFollowing() ? R.string.followed : R.string.follow);
            btnFollow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // doFollow runs only when onFollowChanged returns true for the new checked
                    // state.
                    if (onFollowChanged(buttonView, isChecked)) {
                        doFollow(dreamer);
                    }
                }
            });

            // A tap anywhere on the card opens the dreamer's personal page.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PersonalActivity.startActivity(activity, dreamer.getId());
                }
            });

            // Stats
            Stats dreamerStats = dreamer.getStats();
            // With no stats, the three stat texts are cleared.
            if (dreamerStats != null) {
                int nFollowers = dreamerStats.getNFollowers();
                // A negative follower count is shown as the infinity label; for example, -1 shows
                // INFINITY and 12 shows "12".
                String nFollowersStr = nFollowers < 0 ? INFINITY : String.valueOf(nFollowers);
                // statFormat takes the count as {0} and the label as {1}, and each result is
                // parsed as HTML.
                String feedStr = MessageFormat.format(statFormat, dreamerStats.getNDreams(), DREAM);
                String admireStr = MessageFormat.format(statFormat, dreamerStats.getNLikes(), ADMIRE);
                String followerStr = MessageFormat.format(statFormat, nFollowersStr, FOLLOWER_NICK);

                feedNumber.setText(Html.fromHtml(feedStr));
                admireNumber.setText(Html.fromHtml(admireStr));
                followerNumber.setText(Html.fromHtml(followerStr));
            } else {
                // Cleared so a reused card does not keep the previous dreamer's numbers.
                feedNumber.setText("");
                admireNumber.setText("");
                followerNumber.setText("");
            }

        }

    }
}
