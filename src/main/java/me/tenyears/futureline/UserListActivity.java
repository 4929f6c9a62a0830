/*
 * Displays a fixed list of users passed in through the intent, with no network loading.
 * startActivity puts the ArrayList into the intent as a Serializable extra along with a title, and
 * onCreate reads both back. When the list is present, onCreate binds it through MemberAdapter, and
 * tapping a row opens PersonalActivity for the user at that position. Rows are inflated from
 * simple_user_item and recycled through ViewHolder tags.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.User;

public class UserListActivity extends TenYearsActivity {
	
	/**
	 * Read from the intent in onCreate and shared by the adapter and the click listener; it is
	 * null if the extra is missing.
	 */
	private ArrayList<User> userList;
	
	public static void startActivity(Activity currentActivity, ArrayList<User> userList, String title) {
		Intent intent = new Intent(currentActivity, UserListActivity.class);
		intent.putExtra("user_list", userList);
		intent.putExtra("title", title);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		final SwipeRefreshListView refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		final ListView listView = refreshView.getListView();
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// The pull-down refresh gesture is turned off, since this list is never reloaded.
		refreshView.setTopRefreshEnabled(false);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		((TextView) findViewById(R.id.title)).setText(title);
		
		userList = (ArrayList<User>) intent.getSerializableExtra("user_list");
		
		// Without the extra, the list view gets no adapter and no click listener and stays empty.
		if (userList != null) {
			listView.setAdapter(new MemberAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row position indexes userList directly, which holds because
					// MemberAdapter maps each position to the same index in that list.
					PersonalActivity.startActivity(UserListActivity.this, userList.get(position).getId());
				}
			});
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	private class MemberAdapter extends BaseAdapter {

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
			// A new row is inflated only when no view can be reused. Its child views are looked up
			// once and kept in the tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(UserListActivity.this).inflate(R.layout.simple_user_item, parent, false);
				holder.imgUser = (RoundImageView) convertView.findViewById(R.id.imgUser);
				holder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
				holder.txtMotto = (TextView) convertView.findViewById(R.id.txtMotto);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.refreshUI((User) getItem(position));
			return convertView;
		}
	}

	private class ViewHolder {

		private RoundImageView imgUser;
		private TextView txtUser;
		private TextView txtMotto;

		private void refreshUI(User user) {
			txtUser.setText(user.getUsername());
			ResourceUtil.loadImage(imgUser, user.getAvatar(), 0, 0);
			String motto = user.getMotto();
			txtMotto.setText(motto);
			// Users with a null or empty motto get the motto line hidden. VISIBLE has to be set
			// explicitly because a recycled row may have been hidden for an earlier user.
			txtMotto.setVisibility(TextUtils.isEmpty(motto) ? View.GONE : View.VISIBLE);
		}
	}

}
