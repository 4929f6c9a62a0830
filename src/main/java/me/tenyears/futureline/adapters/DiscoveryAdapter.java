/*
 * Base adapter for lists whose rows carry a follow check box and stat counters. Subclasses call
 * preGetView on each freshly inflated row to fill the shared holder fields. Their check listener
 * calls onFollowChanged, which blocks the action when nobody is logged in. When it allows the
 * action, they call doFollow, which sends the follow request. On success the handler writes the
 * server's follow state and follower count back into the bean, redraws the list, broadcasts the
 * updated bean and shows a toast. On failure or an empty reply it only redraws, so rows rebind
 * from the unchanged bean.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.Statsable;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public abstract class DiscoveryAdapter extends BaseAdapter {

    protected Activity activity;
    /**
     * Filled from a string resource once per adapter; subclasses pass it to MessageFormat with a
     * count and a label, then render the result as HTML.
     */
    protected String statFormat;

    public DiscoveryAdapter(Activity activity) {
        this.activity = activity;
        /* 第一个参数 是统计数字（点赞数、跟进数），第二个参数 是字段 */
        this.statFormat = ResourceUtil.getString(activity, R.string.dream_stat_format_single_gray);
    }

    /**
     * Call this once, right after inflating a new row and before refreshUI, because the holder's
     * shared view fields stay null until it runs. The click on the parent toggles the check box,
     * so it fires the same check listener the subclass installs on btnFollow.
     */
    protected void preGetView(View convertView, final DiscoveryViewHolder<?> holder) {
        holder.followButtonParent = (ViewGroup) convertView.findViewById(R.id.followButtonParent);
        holder.btnFollow = (CheckBox) convertView.findViewById(R.id.btnFollow);
        holder.feedNumber = (TextView) convertView.findViewById(R.id.feedNumber);
        holder.admireNumber = (TextView) convertView.findViewById(R.id.admireNumber);
        holder.followerNumber = (TextView) convertView.findViewById(R.id.followerNumber);
        // 点击按钮所在的父布局 也切换 关注按钮
        holder.followButtonParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.btnFollow.toggle();
            }
        });
    }

    /**
     * Returns whether the caller should go on to doFollow. With no login account it flips the box
     * back to its previous state and warns. For example, a tap that checks an unchecked box ends
     * up unchecked and returns false. Otherwise only the label is updated here, to match the new
     * checked state.
     */
    protected boolean onFollowChanged(CompoundButton buttonView, boolean isChecked) {
        boolean operationExecutable = true;
        if (RuntimeInfo.getLoginAccount(activity) == null) {
            // 如果未登录，取消选中
            buttonView.setChecked(!isChecked);
            ToastUtil.showWarningToast(activity, R.string.login_first);
            operationExecutable = false;
        } else {
            buttonView.setText(isChecked ? R.string.followed : R.string.follow);
        }
        return operationExecutable;
    }

    /**
     * The API key depends on the bean type: a User uses "friendFollow" and anything else uses
     * "dreamFollow". The arguments are the login token followed by the bean id. The source must
     * also implement Statsable, because the success handler casts it to read its stats.
     */
    protected void doFollow(final RootObject actionSource) {
        TypeReference<?> typeReference = new TypeReference<ApiResponse<Relationship>>() {
        };
        String apiKey;

        if (actionSource instanceof User) {
            apiKey = "friendFollow";
        } else {
            apiKey = "dreamFollow";
        }
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_follow, apiKey);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(actionSource.getId()));

        ApiAction<Relationship> action = new ApiAction<Relationship>(activity, actionProperty, new ApiAction.OnSuccessListener<Relationship>() {
            @Override
            public void onSuccess(ApiAction<Relationship> action, ApiResponse<Relationship> response) {
                // The follow state comes from the server's Relationship, not from the check box,
                // so the bean ends up with whatever state the server reports.
                Relationship relationship = response.getData();
                boolean isFollowed = relationship.isFollowing();
                Intent broadcastData = null;
                Stats stats = ((Statsable) actionSource).getStats();
                // Beans without stats skip the counter update, but their follow flag and broadcast
                // are still handled below.
                if (stats != null) {
                    int oldFollowers = stats.getNFollowers();
                    int newFollowers = TenYearsUtil.calculateFollowersAfterChanged(isFollowed, oldFollowers);
                    stats.setNFollowers(newFollowers);
                }

                String info = null;

                if (actionSource instanceof User) {
                    User user = (User) actionSource;
                    // Assumes the user already holds a Relationship object, which is updated in
                    // place.
                    user.getRelationship().setIsFollowing(isFollowed);
                    broadcastData = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
                    broadcastData.putExtra("user", user);

                    TenYearsUtil.sendMessageAfterFollowChanged(activity, isFollowed);

                    int infoId = isFollowed ? R.string.yor_followed_one : R.string.yor_cancel_followed_one;
                    info = MessageFormat.format(ResourceUtil.getString(activity, infoId), user.getUsername());
                } else if (actionSource instanceof Dream) {
                    Dream dream = (Dream) actionSource;
                    dream.setIsFollowing(isFollowed);

                    broadcastData = new Intent(TenYearsConst.BroadcastAction.DreamUpdated.name());
                    broadcastData.putExtra("dream", dream);

                    int i = isFollowed ? R.string.yor_followed_dream : R.string.yor_cancel_followed_dream;
                    info = MessageFormat.format(ResourceUtil.getString(activity, i), dream.getTitle());
                }
                // broadcastData stays null only when the source is neither a User nor a Dream; in
                // that case there is no redraw and no broadcast.
                if (broadcastData != null) {
                    notifyDataSetChanged();
                    // The extra records which activity sent the update, so receivers can tell this
                    // screen's own broadcasts apart.
                    broadcastData.putExtra("broadcast_source", activity.getClass().getName());
                    activity.sendBroadcast(broadcastData);
                }

                if (info != null) {
                    ToastUtil.showSuccessToast(activity, info);
                }
            }
        }, new ApiAction.OnFailListener<Relationship>() {
                    // Failure and empty replies leave the bean untouched. Redrawing then makes
                    // rows that bind their check state from the bean undo the optimistic toggle,
                    // as DreamCardAdapter does.
                    @Override
                    public void onFail(ApiAction<Relationship> action) {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onEmpty(ApiAction<Relationship> action) {
                        notifyDataSetChanged();
                    }
                }
        );
        action.execute(typeReference);
    }

    /**
     * Defaults to false; subclasses can override it.
     */
    protected boolean usedForDreamer() {
        return false;
    }

    /**
     * E is the item type a subclass binds. The shared fields are filled by preGetView, and
     * refreshUI must rebind every view on each call, because holders are reused across rows.
     */
    protected abstract class DiscoveryViewHolder<E> {
        // 这些控件 在 preGetView 里面 初始化
        protected ViewGroup followButtonParent;
        protected CheckBox btnFollow;
        protected TextView feedNumber;
        protected TextView admireNumber;
        protected TextView followerNumber;

        protected abstract void refreshUI(E data, final View convertView);
    }
}
