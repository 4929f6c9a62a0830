/*
 * Shows a list of users with avatar, name, an optional motto and an optional follow toggle, and
 * sends follow or unfollow requests for them. getView inflates a row once, lets initViews collect
 * its child views into a ViewHolder, and binds data through refreshUI on every call. Subclasses
 * can swap the layout, the holder and the view lookup through getLayoutResid, createViewHolder and
 * initViews. A follow change goes from the checkbox listener through the login check in
 * onFollowChanged to doFollow. doFollow writes the server's answer into the user's Relationship,
 * refreshes the list and broadcasts the updated user.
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

public class FriendsAdapter extends BaseAdapter {
	protected Activity activity;
	protected List<User> userList;
	/**
	 * Defaults to false, so no row shows the top separator until setShowFirstTopSep(true) is
	 * called.
	 */
	private boolean showFirstTopSep;
	private boolean showFollowButton;
	
	public FriendsAdapter(Activity activity, List<User> userList) {
		this.activity = activity;
		this.userList = userList;
		
		// Follow buttons are shown unless a caller turns them off.
		this.showFollowButton = true;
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
			holder = this.createViewHolder();
			LayoutInflater lf = LayoutInflater.from(activity);
			convertView = lf.inflate(this.getLayoutResid(), parent, false);
			
			this.initViews(convertView, holder);
			
			// The follow area is hidden only when a row is first inflated, so showFollowButton
			// must be set before rows are created; rows that already exist keep their visibility.
			if (!this.showFollowButton && holder.followButtonParent != null) {
				holder.followButtonParent.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// With showFirstTopSep on, only position 0 shows the separator; GONE resets recycled rows.
		holder.topSep.setVisibility(this.showFirstTopSep && position == 0 ? View.VISIBLE : View.GONE);
		holder.refreshUI(position);
		return convertView;
	}
	
	/**
	 * Subclasses override this to inflate a different row layout, which must still contain the ids
	 * that initViews looks up unless that is overridden as well.
	 */
	protected int getLayoutResid() {
		return R.layout.user_item;
	}
	
	protected ViewHolder createViewHolder() {
		return new ViewHolder();
	}
	
	protected void initViews(View convertView, ViewHolder holder) {
		holder.topSep = convertView.findViewById(R.id.topSep);

		holder.imgUserHeader = (RoundImageView)convertView.findViewById(R.id.imgUserHeader);
		holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
		
		holder.followButtonParent = (ViewGroup)convertView.findViewById(R.id.followButtonParent);
		holder.btnFollow = (CheckBox)convertView.findViewById(R.id.btnFollow);
		
		// The motto view is looked up only when the runtime class is exactly FriendsAdapter, so
		// subclasses leave txtMotto null and refreshUI skips it.
		if (FriendsAdapter.class == this.getClass()) {
			holder.txtMotto = (TextView)convertView.findViewById(R.id.txtMotto);
		}
	}
	
	public boolean isShowFirstTopSep() {
		return showFirstTopSep;
	}

	public void setShowFirstTopSep(boolean showFirstTopSep) {
		this.showFirstTopSep = showFirstTopSep;
	}
	
	public boolean isShowFollowButton() {
		return showFollowButton;
	}

	public void setShowFollowButton(boolean showFollowButton) {
		this.showFollowButton = showFollowButton;
	}

	protected class ViewHolder {
		// 分割符
		private View topSep;
		
		// 用户资料
		protected RoundImageView imgUserHeader;
		protected TextView txtUserName;
		// 格言仅本类可见
		private TextView txtMotto;
		
		// 关注
		protected ViewGroup followButtonParent;
		private CheckBox btnFollow;
		
		/**
		 * 显示条目的各元素
		 * @param position
		 */
		protected void refreshUI(int position) {
			final User user = (User)getItem(position);
			// relationship is read only when follow buttons are shown, so in that case every user
			// must carry a non-null Relationship.
			Relationship relationship = user.getRelationship();
			
			ResourceUtil.loadImage(this.imgUserHeader, user.getAvatar(), 0, 0);
			this.txtUserName.setText(user.getUsername());
			if (this.txtMotto != null) {
				this.txtMotto.setText(user.getMotto());
			}
			
			if (FriendsAdapter.this.showFollowButton) {
				// 先移除监听，避免 setChecked 触发回调
				this.btnFollow.setOnCheckedChangeListener(null);
				this.btnFollow.setChecked(relationship.isFollowing());
				this.btnFollow.setText(relationship.isFollowing() ? R.string.followed : R.string.follow);
				// The listener captures this row's user, so a recycled view follows the user it
				// currently shows.
				this.btnFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (onFollowChanged(buttonView, isChecked)) {
							doFollow(user);
						}					
					}
				});
				
				// Tapping the surrounding area toggles the box, which fires the listener above
				// just as a direct tap does.
				this.followButtonParent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnFollow.toggle();
					}
				});
			}
		}
		
		/**
		 * When logged out, the box is set back and false stops the request; when logged in, the
		 * label switches at once, before the server answers.
		 */
		private boolean onFollowChanged(CompoundButton buttonView, boolean isFollow) {
			boolean ret = true;
			if (RuntimeInfo.getLoginAccount(activity) == null) {
				buttonView.setChecked(!isFollow);
				ToastUtil.showWarningToast(activity, R.string.login_first);
				ret = false;
			} else {
				buttonView.setText(isFollow ? R.string.followed : R.string.follow);
			}
			
			return ret;
		}
		
		private void doFollow(final User user) {
			String methodName = "friendFollow";
			// The request uses the action_follow definition under the method name friendFollow,
			// with the token and then the user id as arguments.
			ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_follow, methodName);
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(user.getId()));
			
			ApiAction<Relationship> action = new ApiAction<Relationship>(activity, actionProperty,
					new ApiAction.OnSuccessListener<Relationship>() {
						@Override
						public void onSuccess(ApiAction<Relationship> action,
								ApiResponse<Relationship> response) {
							Relationship relationship = response.getData();
							// Only the following flag is copied into the user's existing
							// Relationship, which is what refreshUI reads on the next redraw.
							user.getRelationship().setIsFollowing(relationship.isFollowing());
							
							int infoId = relationship.isFollowing() ? R.string.yor_followed_one : R.string.yor_cancel_followed_one;
							String info = MessageFormat.format(ResourceUtil.getString(activity, infoId), user.getUsername());
							ToastUtil.showSuccessToast(activity, info);
							notifyDataSetChanged();
							
							TenYearsUtil.sendMessageAfterFollowChanged(activity, relationship.isFollowing());
							
							// Fetches the user again by id and broadcasts UserUpdated carrying
							// that fetched user, together with the sending activity's class name.
							RuntimeInfo.getUser(activity, new RuntimeInfo.UserGotCallback() {
								@Override
								public void callback(User u) {
									Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.UserUpdated.name());
									broadcastData.putExtra("user", u);
									broadcastData.putExtra("broadcast_source", activity.getClass().getName());	// 标记广播来源
									activity.sendBroadcast(broadcastData);
								}
							}, user.getId());
						}
					}, 
					new ApiAction.OnFailListener<Relationship>() {
						@Override
						public void onFail(ApiAction<Relationship> action) {
							// The user's Relationship is untouched on failure or an empty
							// response, so the refresh redraws the box and label from the old
							// state and undoes the early label change.
							notifyDataSetChanged();
						}
						
						@Override
						public void onEmpty(ApiAction<Relationship> action) {
							notifyDataSetChanged();
						}
					});
			
			action.execute(new TypeReference<ApiResponse<Relationship>>(){});
		}
	}
}
