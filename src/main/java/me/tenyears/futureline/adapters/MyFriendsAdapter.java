/*
 * Backs a list of friend rows showing avatar, name, current and future descriptions and a follow
 * checkbox. Toggling the checkbox sends a follow request through ApiAction. On success the list's
 * own User object is updated in place, a toast is shown, the list is redrawn, a follow-change
 * message is sent, and the refreshed user is broadcast as UserUpdated. On failure or an empty
 * response the list is only redrawn, so each row's checkbox is set again from the relationship it
 * still holds.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class MyFriendsAdapter extends BaseAdapter {

    private Activity activity;
    private List<User> userList;

    public MyFriendsAdapter(Activity activity, List<User> userList) {
        this.activity = activity;
        this.userList = userList;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with false applies the XML layout params without attaching the row.
            convertView = LayoutInflater.from(activity).inflate(R.layout.contact_item, parent, false);
            convertView.setTag(holder);
            holder.viewMessage = convertView.findViewById(R.id.viewMessage);
            holder.imgUserHeader = (RoundImageView) convertView.findViewById(R.id.imgUserHeader);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.txtDreamNow = (TextView) convertView.findViewById(R.id.txtDreamNow);

            holder.imgUserHeader.setCircle(true);
            // Every row uses the same layout, so these visibility changes are made once at
            // inflation and survive recycling.
            holder.viewMessage.setVisibility(View.VISIBLE);
            holder.btnFollow = (CheckBox) convertView.findViewById(R.id.btnFollow);
            holder.txtDreamWanna = (TextView) convertView.findViewById(R.id.txtDreamWanna);

            holder.btnFollow.setVisibility(View.VISIBLE);
            holder.txtDreamWanna.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.imgNow).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.imgFuture).setVisibility(View.VISIBLE);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = (User) getItem(position);
        holder.refreshUI(user);

        return convertView;
    }

    private class ViewHolder {
        private View viewMessage;
        private RoundImageView imgUserHeader;
        private TextView txtUserName;
        private TextView txtDreamNow;
        private CheckBox btnFollow;
        private TextView txtDreamWanna;

        private void refreshUI(final User user) {
            Relationship relationship = user.getRelationship();
            viewMessage.setBackgroundResource(R.drawable.contact_item_bg_white);
            ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
            txtUserName.setText(user.getUsername());
            txtDreamNow.setText(user.getCurrentDesc());
            txtDreamWanna.setText(user.getFutureDesc());

            // The drawable marks mutual following; only the checked state tracks isFollowing.
            btnFollow.setButtonDrawable(relationship.isBothFollow() ? R.drawable.contact_follow_button_bg_both :
                    R.drawable.contact_follow_button_bg);
            // Removing the listener before setChecked keeps the binding of a recycled row from
            // triggering doFollow.
            btnFollow.setOnCheckedChangeListener(null);
            btnFollow.setChecked(relationship.isFollowing());
            btnFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is ignored; the request is sent on every toggle, and the state
                    // shown afterwards comes from the server's response or, on failure, from the
                    // unchanged model.
                    doFollow(user);
                }
            });

        }

        private void doFollow(final User user) {

            // Builds the "friendFollow" action from R.xml.action_follow and fills its arguments in
            // order: session token, then the target user's id as a string.
            ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_follow, "friendFollow");
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(user.getId()));
            ApiAction<Relationship> action = new ApiAction<Relationship>(activity, actionProperty, new ApiAction.OnSuccessListener<Relationship>() {

                @Override
                public void onSuccess(ApiAction<Relationship> action, ApiResponse<Relationship> response) {
                    Relationship relationship = response.getData();
                    // Only isFollowing is copied into the list's user; other relationship fields
                    // keep their previous values.
                    user.getRelationship().setIsFollowing(relationship.isFollowing());
                    int resourceId = relationship.isFollowing() ? R.string.yor_followed_one : R.string.yor_cancel_followed_one;
                    // MessageFormat fills argument 0 of the chosen string resource with the
                    // username.
                    String info = MessageFormat.format(ResourceUtil.getString(activity, resourceId), user.getUsername());
                    ToastUtil.showTopToast(activity, info);
                    // Redraws rows so the checkbox is rebound from the updated model.
                    notifyDataSetChanged();

                    TenYearsUtil.sendMessageAfterFollowChanged(activity, relationship.isFollowing());
                    // Fetches the user by id; the callback's user parameter shadows the list item,
                    // so the broadcast carries the fetched object along with the sending
                    // activity's class name under broadcast_source.
                    RuntimeInfo.getUser(activity, new RuntimeInfo.UserGotCallback() {
                        @Override
                        public void callback(User user) {
                            Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
                            broadcastData.putExtra("user", user);
                            broadcastData.putExtra("broadcast_source", activity.getClass().getName());
                            activity.sendBroadcast(broadcastData);
                        }
                    }, user.getId());
                }

            }, new ApiAction.OnFailListener<Relationship>() {

                @Override
                public void onFail(ApiAction<Relationship> action) {
                    // Redrawing rebinds the checkbox from the unchanged relationship, undoing the
                    // toggle on screen.
                    notifyDataSetChanged();
                }

                @Override
                public void onEmpty(ApiAction<Relationship> action) {
                    notifyDataSetChanged();
                }

            });
            // The anonymous TypeReference subclass keeps the full generic type so fastjson can
            // parse the body as ApiResponse<Relationship>.
            action.execute(new TypeReference<ApiResponse<Relationship>>() {
            });
        }

    }
}
