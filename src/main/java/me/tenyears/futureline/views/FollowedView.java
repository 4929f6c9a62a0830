/*
 * Shows two swipeable list pages for a given user: page 0 lists the users they follow and page 1
 * lists the dreams they follow, switched either by the radio buttons or by swiping. The
 * `switchType` field is shared by the page listener and `onCheckedChanged`, so that a swipe or a
 * button tap does not trigger the other switch a second time. `init(User)` must run before any
 * loading, because it finds the views and stores the user whose id goes into each request. `load`
 * sends a paged request of 20 items starting at the current adapter count, then `refreshList`
 * merges the result and `onLoadFinished` updates the refresh state and the empty view.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.RefreshableListView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.FriendsAdapter;
import me.tenyears.futureline.adapters.SimpleDreamAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

public class FollowedView extends MultiSplitRefreshListView implements RadioGroup.OnCheckedChangeListener,
		SwipeRefreshLayout.OnRefreshListener, SplitRefreshListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
	/**
	 * Cast from the constructor's context, so the view must be inflated with an Activity context
	 * or the constructor throws ClassCastException.
	 */
	private Activity activity;
	private TenYearsConst.SwitchType switchType;
	private RadioGroup buttonGroup;
	private View emptyView, thumbView;
	private ViewGroup emptyContent;
	private TextView txtEmptyTitle, txtEmptyContent;
	private ListView userListView, dreamListView;
	/**
	 * `dreamLoaded` makes the dream page load lazily, on its first selection; the user page is
	 * loaded by whoever calls `load` first.
	 */
	private boolean dreamLoaded, hasMoreUser, hasMoreDream;
	private List<User> userList;
	private List<Dream> dreamList;
	private User user;
	private BaseAdapter userAdapter, dreamAdapter;

	public FollowedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		userList = new ArrayList<User>();
		dreamList = new ArrayList<Dream>();
		getListParent().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// A change caused by a button tap only resets the flag. A swipe marks the switch as
			// `ByPull` before checking the matching button, so `onCheckedChanged` skips calling
			// `showListView` again.
			@Override
			public void onPageSelected(int position) {
				if (switchType == TenYearsConst.SwitchType.ByButton) {
					switchType = TenYearsConst.SwitchType.None;
				} else {
					switchType = TenYearsConst.SwitchType.ByPull;
					((RadioButton) buttonGroup.getChildAt(position)).setChecked(true);
				}
			}
		});
	}

	/**
	 * Must be called once after construction. It looks up the radio group and thumb in the
	 * Activity's layout, so they must already exist there.
	 */
	@SuppressLint("InflateParams")
	public void init(User user) {
		this.user = user;
		emptyView = LayoutInflater.from(activity).inflate(R.layout.followed_empty_view, null);
		userListView = getListViewAt(0);
		dreamListView = getListViewAt(1);
		buttonGroup = (RadioGroup) activity.findViewById(R.id.typeRadioGroup);
		thumbView = activity.findViewById(R.id.thumbView);
		txtEmptyTitle = (TextView) emptyView.findViewById(R.id.txtEmptyTitle);
		txtEmptyContent = (TextView) emptyView.findViewById(R.id.txtEmptyContent);
		emptyContent = (ViewGroup) emptyView.findViewById(R.id.emptyContent);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
		// Centres the thumb within half the screen width; for example, a 1080 px screen gives w =
		// 540, and a 200 px thumb gets a left margin of (540 - 200) / 2 = 170.
		int w = CommonUtil.getScreenWidth(activity) / 2;
		lp.leftMargin = (w - lp.width) / 2;
		buttonGroup.setOnCheckedChangeListener(this);
		initListView();
		setEmptyView(emptyView);
	}

	/**
	 * Each list gets one header view, which is why `onItemClick` subtracts the header count before
	 * indexing the data lists.
	 */
	private void initListView() {
		userAdapter = new FriendsAdapter(activity, userList);
		dreamAdapter = new SimpleDreamAdapter(activity, dreamList);
		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
		userListView.setDivider(null);
		userListView.setDividerHeight(0);
		userListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		addSepHeaderView(userListView, CommonUtil.dp2pxInt(activity, 10 + 0.1f));
		((FriendsAdapter) userAdapter).setShowFirstTopSep(true);
		userListView.setAdapter(userAdapter);
		userListView.setOnItemClickListener(this);
		// A transparent divider 10 dp high leaves gaps between dream items, while the user list
		// has no divider at all.
		dreamListView.setDivider(new ColorDrawable(0));
		dreamListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10.0f));
		dreamListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		addSepHeaderView(dreamListView, CommonUtil.dp2pxInt(activity, 0 + 0.1f));
		dreamListView.setAdapter(dreamAdapter);
		dreamListView.setOnItemClickListener(this);
	}

	private void addSepHeaderView(ListView listView, int height) {
		View tempView = new View(activity);
		tempView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		listView.addHeaderView(tempView);
	}

	/**
	 * With `isLoading`, only the loading title is shown and the hint content is hidden. Otherwise
	 * the adapter of the visible page decides whether the empty view is hidden or shows that
	 * page's empty texts.
	 */
	private void showEmptyView(boolean isLoading) {
		if (isLoading) {
			emptyView.setVisibility(View.VISIBLE);
			emptyContent.setVisibility(View.INVISIBLE);
			txtEmptyTitle.setText(R.string.loading_data);
		} else {
			int index = getCurrentListViewIndex();
			BaseAdapter adapter = index == 0 ? userAdapter : dreamAdapter;
			if (adapter.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				txtEmptyTitle.setText(index == 0 ? R.string.no_friends
						: R.string.no_followed_dreams);
				txtEmptyContent.setText(R.string.contact_follow_empty_hint_content);
				emptyContent.setVisibility(View.VISIBLE);
				// A non-null tag asks for a one-time fade-in; the tag is cleared first, so later
				// calls show the content without animating.
				if (emptyContent.getTag() != null) {
					emptyContent.setTag(null);
					emptyContent.startAnimation(AnimationUtils.loadAnimation(activity,
							R.anim.fade_in_short));
				}
			}
		}
	}

	/**
	 * Every page list draws a 3 dp grey shadow over its top edge after drawing its own content, so
	 * the shadow stays on top of the scrolled items.
	 */
	@Override
	protected RefreshableListView createListView(int index) {
		Context context = getContext();
		final Drawable shadow = ResourceUtil.getDrawable(context, R.drawable.grey_shadow_sep);
		final int shadowHeight = CommonUtil.dp2pxInt(context, 3.0f);
		return new RefreshableListView(context, this, false) {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				shadow.setBounds(0, 0, getWidth(), shadowHeight);
				shadow.draw(canvas);
			}
		};
	}

	public void load(final boolean loadMore) {
		// This local `user` flag shadows the field; the id sent with the request comes from
		// `this.user`.
		boolean user = getCurrentListViewIndex() == 0;
		List<?> dataList = user ? userList : dreamList;
		final boolean isUser = user;
		// The loading placeholder appears only when the page has no items yet, so pulling to
		// refresh a filled list keeps its items visible.
		if (dataList.isEmpty()) {
			showEmptyView(true);
		}
		ActionProperty actionProperty = null;
		if (user) {
			// The offset is the number of items already shown when loading more, and 0 on refresh;
			// with 20 users shown, load-more asks for offset "20" and 20 more items.
			int index = loadMore ? userAdapter.getCount() : 0;
			actionProperty = new ActionProperty(activity, R.xml.action_friends, "following");
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity),
					String.valueOf(this.user.getId()), String.valueOf(index), "20");
		} else {
			int index = loadMore ? dreamAdapter.getCount() : 0;
			actionProperty = new ActionProperty(activity, R.xml.action_followed_dream);
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity),
					String.valueOf(this.user.getId()), String.valueOf(index), "20");
		}
		// The success, fail and empty callbacks all call `onLoadFinished`, so the refresh
		// indicator is stopped whatever the outcome.
		ApiAction<List<RootObject>> action = new ApiAction<List<RootObject>>(activity,
				actionProperty, new ApiAction.OnSuccessListener<List<RootObject>>() {
					@Override
					public void onSuccess(ApiAction<List<RootObject>> action,
							ApiResponse<List<RootObject>> response) {
						refreshList(response.getData(), loadMore, response.isHasMore(), isUser);
						onLoadFinished(isUser, loadMore);
					}
				}, new ApiAction.OnFailListener<List<RootObject>>() {
					@Override
					public void onFail(ApiAction<List<RootObject>> action) {
						onLoadFinished(isUser, loadMore);
					}

					@Override
					public void onEmpty(ApiAction<List<RootObject>> action) {
						onLoadFinished(isUser, loadMore);
					}
				});
		// The type reference tells the response parser which element type to build, matching the
		// page chosen above.
		action.execute(user ? new TypeReference<ApiResponse<List<User>>>() {
		} : new TypeReference<ApiResponse<List<Dream>>>() {
		});
	}

	/**
	 * A null list leaves the data and the has-more flags unchanged. An empty page forces has-more
	 * to false. A refresh replaces the list, even with an empty result, while an empty load-more
	 * keeps the list and shows a "no more data" toast.
	 */
	private <E> void refreshList(List<E> newDataList, boolean loadMore, boolean hasMore,
			boolean user) {
		if (newDataList != null) {
			hasMore = newDataList.isEmpty() ? false : hasMore;
			boolean refreshList = true;
			BaseAdapter adapter = user ? userAdapter : dreamAdapter;
			// Unchecked cast; the caller's `user` flag must match the element type of
			// `newDataList`.
			List<E> dataList = (List<E>) (user ? userList : dreamList);
			if (user) {
				hasMoreUser = hasMore;
			} else {
				hasMoreDream = hasMore;
			}
			if (!loadMore) {
				dataList.clear();
			} else {
				if (newDataList.isEmpty()) {
					refreshList = false;
					ToastUtil.showNoMoreDatasInfo(activity);
				}
			}
			if (refreshList) {
				dataList.addAll(newDataList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Bottom loading on the finished page is enabled only while that page reported more data.
	 */
	private void onLoadFinished(boolean user, boolean loadMore) {
		onRefreshComplete();
		setBottomRefreshEnabledAt(user ? 0 : 1, user ? hasMoreUser : hasMoreDream);
		showEmptyView(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = getCurrentListViewIndex();
		ListView listView = index == 0 ? userListView : dreamListView;
		// With the single spacer header, a tap at position 1 maps to item 0, and a tap on the
		// header gives -1, which is ignored.
		int headerCount = listView.getHeaderViewsCount();
		position -= headerCount;
		if (position >= 0) {
			RootObject item = index == 0 ? userList.get(position) : dreamList.get(position);
			if (item instanceof Dream) {
				DreamHomeActivity.startActivity(activity, (Dream) item, true);
			} else if (item instanceof User) {
				PersonalActivity.startActivity(activity, ((User) item).getId());
			}
		}
	}

	/**
	 * The thumb is moved at once to its new offset, 0 for the dreamer button or half the group
	 * width for the dream button. A translate animation then starts from the old offset, so the
	 * thumb appears to slide.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		onRefreshComplete();
		int w = group.getWidth() / 2;
		float fromX = thumbView.getTranslationX();
		switch (checkedId) {
		case R.id.btnDreamer:
			if (switchType != TenYearsConst.SwitchType.ByPull) {
				switchType = TenYearsConst.SwitchType.ByButton;
				showListView(0, true);
			}
			showEmptyView(false);
			thumbView.setTranslationX(0);
			break;
		case R.id.btnDream:
			if (switchType != TenYearsConst.SwitchType.ByPull) {
				switchType = TenYearsConst.SwitchType.ByButton;
				showListView(1, true);
			}
			// `dreamLoaded` is set as soon as the first request is sent, so later taps do not send
			// another initial request even if that one fails.
			showEmptyView(!dreamLoaded);
			if (!dreamLoaded) {
				load(false);
				dreamLoaded = true;
			}
			thumbView.setTranslationX(w);
			break;
		}
		// For example, moving from 0 to a half-width of 270 gives fromXDelta = -270, which
		// animates from 270 px left of the new position back to it.
		int fromXDelta = (int) (fromX - thumbView.getTranslationX());
		TranslateAnimation animation = new TranslateAnimation(fromXDelta, 0, 0, 0);
		animation.setDuration(300);
		thumbView.startAnimation(animation);
		// The flag is reset once the switch is handled, so the next page change is judged afresh.
		switchType = TenYearsConst.SwitchType.None;
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		int index = getCurrentListViewIndex();
		// When the current page has no more data, it shows the toast and posts
		// `onRefreshComplete`, so the bottom indicator is stopped after this callback returns
		// instead of during it.
		if ((index == 0 && !hasMoreUser) || (index == 1 && !hasMoreDream)) {
			ToastUtil.showNoMoreDatasInfo(activity);
			post(new Runnable() {
				@Override
				public void run() {
					onRefreshComplete();
				}
			});
		} else {
			load(true);
		}
	}
}
