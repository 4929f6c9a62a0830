/*
 * Shows one category of the signed-in user's notifications, chosen by the "type" extra, in a
 * pull-to-refresh list that loads pages of 20 from the notifications API. load passes each page to
 * refreshNotification, which replaces or appends to notificationList, the list the adapter picked
 * in initListView draws from; onLoadFinished then sets the bottom loader and the empty view.
 * Tapping a row marks it viewed and, by list category and the item's own type, opens a feed,
 * dream, group, profile or web page, or a dialog backed by a further request. A receiver
 * registered in onCreate and removed in onDestroy keeps rows in step with broadcasts, and finish
 * returns RESULT_OK once any view mark has succeeded.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.adapters.ContactAdapter;
import me.tenyears.futureline.adapters.ContactFollowAdapter;
import me.tenyears.futureline.adapters.ContactMessageAdapter;
import me.tenyears.futureline.beans.Article;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.dialogs.DreamDelayedActionDialog;
import me.tenyears.futureline.dialogs.DreamGroupApplyInfoDialog;
import me.tenyears.futureline.dialogs.PlanStatusEditDialog;
import me.tenyears.futureline.utils.RuntimeInfo;

public class ContactDetailActivity extends TenYearsActivity
		implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshListView.OnLoadMoreListener, DreamDelayedActionDialog.OnNotificationChangedListener {

	private static final String TAG = ContactDetailActivity.class.getSimpleName();

	private TextView title;

	private TextView txtEmptyTitle;

	private TextView txtEmptyContent;

	private ViewGroup emptyContent;

	private SwipeRefreshListView refreshView;

	private BroadcastReceiver broadcastReceiver;

	private ListView listView;

	private BaseAdapter adapter;

	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place and never reassigned
	 * after onCreate, so the adapter keeps seeing the same instance.
	 */
	private List<Notification> notificationList;

	/**
	 * List category, 1 to 4 (see onCreate); it also picks the adapter, the broadcast actions and
	 * the empty-view text.
	 */
	private int notificationType;

	/**
	 * Kept so onResume can show it again when isNeedShow is true; set to null once a choice is
	 * sent.
	 */
	private DreamGroupApplyInfoDialog dreamGroupApplyInfoDialog;

	/**
	 * Set after any successful viewed mark; finish turns it into RESULT_OK.
	 */
	private boolean viewedCountChanged;

	/**
	 * From the last page received; gates onLoadMore and the bottom loader, and an empty page
	 * always sets it false.
	 */
	private boolean hasMoreContacts;

	/**
	 * Uses request code 3 and prefers the fragment so the result reaches it; with no fragment and
	 * a context that is not an Activity nothing starts. The slide transition is applied whenever
	 * the context is an Activity, including the fragment case.
	 */
	public static void startActivity(final Context context, final Fragment fragment, String typeName, int type) {

		Intent intent = new Intent(context, ContactDetailActivity.class);
		intent.putExtra("title", typeName);
		intent.putExtra("type", type);

		if (fragment != null) {
			fragment.startActivityForResult(intent, 3);
		} else if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 3);
		}

		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_friends);

		Intent intent = getIntent();
		// 1: likes, 2: replies, 3: follows, 4: system messages
		notificationType = intent.getIntExtra("type", 4);

		title = (TextView) findViewById(R.id.title);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		title.setText(intent.getStringExtra("title"));

		txtEmptyTitle = (TextView) findViewById(R.id.txtEmptyTitle);
		txtEmptyContent = (TextView) findViewById(R.id.txtEmptyContent);

		emptyContent = (ViewGroup) findViewById(R.id.emptyContent);

		refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		listView = refreshView.getListView();

		// Must exist before initListView, because the adapters are built around this instance.
		notificationList = new ArrayList<>();

		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		initListView();

		refreshView.setOnRefreshListener(this);
		refreshView.setOnLoadMoreListener(this);

		CommonUtil.postInHandler(new Runnable() {

			@Override
			public void run() {
				ContactDetailActivity.this.load(false);
			}

		});

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				parseBroadcast(context, intent);
			}
		};

		// Every category reloads on NotificationReceived; follows also take UserUpdated for
		// relationship flags, and system messages take NotificationUpdated for deadline and status
		// changes.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastAction.NotificationReceived.name());

		if (notificationType == 3) {
			intentFilter.addAction(BroadcastAction.UserUpdated.name());
		} else if (notificationType == 4) {
			intentFilter.addAction(BroadcastAction.NotificationUpdated.name());
		}

		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (dreamGroupApplyInfoDialog != null && dreamGroupApplyInfoDialog.isNeedShow()) {
			dreamGroupApplyInfoDialog.show();
		}
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, so the failure is logged
		// instead of breaking destruction.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}

		broadcastReceiver = null;
		super.onDestroy();
	}

	private void initListView() {
		// Likes and replies share ContactAdapter, which is told which of the two it shows; follows
		// get their own adapter; 4 and any other value use the message adapter.
		switch (notificationType) {
			case 1:
			case 2:
				adapter = new ContactAdapter(this, notificationList, notificationType);
				break;
			case 3:
				adapter = new ContactFollowAdapter(this, notificationList);
				break;
			default:
				adapter = new ContactMessageAdapter(this, notificationList);
				break;
		}

		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.emptyView));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// The click index is used directly as the position in notificationList.
				final Notification notification = notificationList.get(index);

				final Notification.Item item = notification.getItem();
				// This local shadows the field: it holds the item's own type, 0 when there is no
				// item, while the switch below reads the field explicitly.
				int notificationType = item == null ? 0 : item.getType();

				// The mark is sent before navigating and is not awaited; with refreshUI true the
				// row redraws as read once the server confirms, and the unread count is not
				// reloaded here.
				if (!notification.isViewed()) {
					ContactDetailActivity.this.markViewed(notification, true, false);
				}

				switch (ContactDetailActivity.this.notificationType) {
					case 1:
					case 2:
						if (item != null) {
							ContactDetailActivity.this.toFeedDetail(item.getId(), notificationType);
						}

						break;
					case 3:

						// In the follow list an item of type 5 opens the dream with only its id
						// set; every other row opens the notifying user's profile.
						if (item != null && notificationType == 5) {
							Dream dream = new Dream();
							dream.setId(item.getId());
							dream.setIdOnly(true);
							DreamHomeActivity.startActivity(ContactDetailActivity.this, dream, true);
						} else {
							PersonalActivity.startActivity(ContactDetailActivity.this, notification.getUser().getId());
						}

						break;
					case 4:

						// System messages dispatch on item type: 1 or 100 the dream dialog, 20 the
						// group application dialog, 21 the group home, 101 the plan dialog, 102
						// the item's URL; other types do nothing beyond the viewed mark.
						switch (notificationType) {
							case 1:
							case 100:
								ContactDetailActivity.this.onDreamDelayed(notification);
								break;
							case 20:
								ContactDetailActivity.this.onDreamGroupApplyProcessed(notification);
								break;
							case 21:
								DreamGroup dreamGroup = new DreamGroup();
								dreamGroup.setIdOnly(true);
								dreamGroup.setId(item.getId());
								DreamGroupHomeActivity.startActivity(ContactDetailActivity.this, dreamGroup);
								break;

							case 101:
								ContactDetailActivity.this.onPlanDelayed(notification);
								break;
							case 102:
								CommonUtil.startWebBrowser(ContactDetailActivity.this, item.getUrl());
								break;
						}

						break;

				}
			}
		});

	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		// Without a successful mark no result is set, so the caller gets the default
		// RESULT_CANCELED.
		if (viewedCountChanged) {
			setResult(Activity.RESULT_OK);
		}

		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	private void load(final boolean loadMore) {
		// Paging is by count of rows already shown: after two full pages of 20 the offset is 40
		// and the request asks for the next 20.
		int offset = loadMore ? adapter.getCount() : 0;
		ActionProperty property = new ActionProperty(this, R.xml.action_notifications);
		property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(notificationType), String.valueOf(offset), "20");

		ApiAction<List<Notification>> action = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<List<Notification>>() {
			@Override
			public void onSuccess(final ApiAction<List<Notification>> action1, final ApiResponse<List<Notification>> response) {
				refreshNotification(response.getData(), loadMore, response.isHasMore());
				onLoadFinished();
			}
		}, new ApiAction.OnFailListener<List<Notification>>() {
			@Override
			public void onFail(final ApiAction<List<Notification>> action1) {
				onLoadFinished();
			}

			@Override
			public void onEmpty(final ApiAction<List<Notification>> action) {
				// An empty response is treated as a failure so the refresh indicator still stops.
				onFail(action);
			}
		});

		action.execute(new TypeReference<ApiResponse<List<Notification>>>() {
		});
	}

	/**
	 * refreshUI flips the local flag and redraws the row; refreshNotificationCount reloads the
	 * global unread count. Errors are not shown and there is no fail listener, so a failed mark
	 * changes nothing locally.
	 */
	private void markViewed(final Notification notification, final boolean refreshUI, final boolean refreshNotificationCount) {
		int id = notification.getId();

		ActionProperty property = new ActionProperty(this, R.xml.action_notification_viewed);
		property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(id));

		ApiAction<Object> fetchContactAction = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<Object>() {
			@Override
			public void onSuccess(final ApiAction<Object> action, final ApiResponse<Object> response) {
				if (refreshUI) {
					notification.setIsViewed(true);
					adapter.notifyDataSetChanged();
				}

				if (refreshNotificationCount) {
					RuntimeInfo.loadNotificationCount(ContactDetailActivity.this, null);
				}

				viewedCountChanged = true;
			}
		}, null);

		fetchContactAction.setShowErrorInfo(false);
		fetchContactAction.execute(new TypeReference<ApiResponse<Object>>() {
		});
	}

	/**
	 * A null page returns at once, leaving the list and hasMoreContacts untouched. An empty
	 * refresh clears the list and redraws, so the empty view appears; an empty load-more only
	 * toasts and leaves the rows alone.
	 */
	public void refreshNotification(List<Notification> contacts, boolean loadMore, boolean hasMore) {
		if (contacts == null) {
			return;
		}

		hasMoreContacts = (contacts.isEmpty() ? false : hasMore);
		boolean changed = true;

		if (!loadMore) {
			notificationList.clear();
		} else if (contacts.isEmpty()) {
			changed = false;
			ToastUtil.showNoMoreDatasInfo(this);
		}

		if (changed) {
			notificationList.addAll(contacts);
			adapter.notifyDataSetChanged();
		}

		// After a refresh, if the newest row is unread it is marked viewed without redrawing the
		// row but with the unread count reloaded.
		if (!loadMore && !contacts.isEmpty() && !notificationList.get(0).isViewed()) {
			markViewed(notificationList.get(0), false, true);
		}
	}

	private void parseBroadcast(final Context context, final Intent intent) {
		// Each branch handles one action; NotificationUpdated and UserUpdated arrive only for the
		// categories that registered them in onCreate.
		BroadcastAction broadcastAction = BroadcastAction.parse(intent.getAction());

		if (broadcastAction == BroadcastAction.NotificationReceived) {
			Notification notification = (Notification) intent.getSerializableExtra("notification");

			// Only a notification of this screen's category triggers a reload, which restarts from
			// offset 0 and replaces the list.
			if (notification != null && notification.getNotificationType() == notificationType) {
				load(false);
			}
		} else if (broadcastAction == BroadcastAction.NotificationUpdated) {
			Notification newNotification = (Notification) intent.getSerializableExtra("notification");

			for (Notification notification : notificationList) {

				// Matches by notification id, copies deadline and status onto the existing item
				// and stops at the first match.
				if (newNotification.getId() == notification.getId()) {
					Notification.Item newItem = newNotification.getItem();
					Notification.Item item = notification.getItem();
					item.setDeadline(newItem.getDeadline());
					item.setStatus(newItem.getStatus());
					adapter.notifyDataSetChanged();
					break;
				}
			}

		} else if (broadcastAction == BroadcastAction.UserUpdated) {
			User newUser = (User) intent.getSerializableExtra("user");

			for (Notification notification : notificationList) {

				User user = notification.getUser();

				// Copies the follower and following flags onto the first row whose user id
				// matches, then stops, so later rows from the same user keep their old flags.
				if (user != null && newUser.getId() == user.getId()) {
					user.getRelationship().setIsFollower(newUser.getRelationship().isFollower());
					user.getRelationship().setIsFollowing(newUser.getRelationship().isFollowing());
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Maps an item type to the response type for parsing and writes the lowercase bean name into
	 * apiKeyType after clearing it. For example 12 gives ApiResponse of Mood and "mood", so
	 * toFeedDetail asks for "moodDetail"; types outside 1-4 and 11-14 return null and leave the
	 * builder empty.
	 */
	private TypeReference<?> getFeedTypeAndApiKeyType(int type, StringBuilder apiKeyType) {
		TypeReference<?> feedType = null;
		apiKeyType.setLength(0);

		switch (type) {
			case 1:
			case 11:
				feedType = new TypeReference<ApiResponse<Dream>>() {
				};
				apiKeyType.append(Dream.class.getSimpleName().toLowerCase());
				break;
			case 2:
			case 12:
				feedType = new TypeReference<ApiResponse<Mood>>() {
				};
				apiKeyType.append(Mood.class.getSimpleName().toLowerCase());
				break;
			case 3:
			case 13:
				feedType = new TypeReference<ApiResponse<Article>>() {
				};
				apiKeyType.append(Article.class.getSimpleName().toLowerCase());
				break;
			case 4:
			case 14:
				feedType = new TypeReference<ApiResponse<Plan>>() {
				};
				apiKeyType.append(Plan.class.getSimpleName().toLowerCase());
				break;
		}

		return feedType;
	}

	/**
	 * A null feed type means an unmapped item type, so no request is made; the response is parsed
	 * with the mapped bean type and wrapped by Feed.createFeed before opening the detail screen.
	 */
	private void toFeedDetail(int feedId, int type) {
		StringBuilder apiKeyType = new StringBuilder();
		TypeReference<?> feedType = getFeedTypeAndApiKeyType(type, apiKeyType);

		if (feedType != null) {
			ActionProperty property = new ActionProperty(this, R.xml.action_feed_detail, apiKeyType + "Detail");
			property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(feedId));
			ApiAction<RootObject> fetchFeedAction = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<RootObject>() {
				@Override
				public void onSuccess(final ApiAction<RootObject> action1, final ApiResponse<RootObject> response) {
					Feed feed = Feed.createFeed(response.getData());
					FeedDetailActivity.startActivity(ContactDetailActivity.this, feed, false);
				}
			}, null);

			fetchFeedAction.execute(feedType);
		}

	}

	/**
	 * Fetches the dream's current state and offers the delay dialog only when it is unfinished;
	 * this activity is passed as the listener so onNotificationChanged can redraw.
	 */
	private void onDreamDelayed(final Notification notification) {
		ActionProperty property = new ActionProperty(this, R.xml.action_feed_detail, "dreamDetail");
		property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(notification.getItem().getId()));

		ApiAction<Dream> fetchDreamAction = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<Dream>() {
			@Override
			public void onSuccess(final ApiAction<Dream> action, final ApiResponse<Dream> response) {
				Dream dream = response.getData();

				if (!dream.isFinished()) {
					DreamDelayedActionDialog dialog = new DreamDelayedActionDialog(ContactDetailActivity.this, notification,
							ContactDetailActivity.this);
					dialog.show();
				}
			}
		}, null);

		fetchDreamAction.execute(new TypeReference<ApiResponse<Dream>>() {
		});
	}

	/**
	 * Same pattern for plans: the edit dialog opens only while the fetched plan is unfinished.
	 */
	private void onPlanDelayed(final Notification notification) {
		final int planId = notification.getItem().getId();
		ActionProperty property = new ActionProperty(this, R.xml.action_feed_detail, "planDetail");
		property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(planId));

		ApiAction<Plan> action = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<Plan>() {
			@Override
			public void onSuccess(final ApiAction<Plan> action, final ApiResponse<Plan> response) {
				Plan plan = response.getData();

				if (!plan.isFinished()) {
					new PlanStatusEditDialog(ContactDetailActivity.this, plan, notification).show();
				}
			}
		}, null);

		action.execute(new TypeReference<ApiResponse<Plan>>() {
		});
	}

	/**
	 * Builds a DreamGroup from the notification's item, user and dream, and keeps the dialog in a
	 * field so onResume can bring it back.
	 */
	private void onDreamGroupApplyProcessed(final Notification notification) {
		final Notification.Item item = notification.getItem();
		final DreamGroup dreamGroup = new DreamGroup();
		dreamGroup.setId(item.getId());
		dreamGroup.setTitle(item.getTitle());
		dreamGroup.setUser(notification.getUser());
		dreamGroup.setDream(notification.getDream());

		dreamGroupApplyInfoDialog = new DreamGroupApplyInfoDialog(this, dreamGroup, item.getText(), item.getStatus(),
				new DreamGroupApplyInfoDialog.ApplyEchoCallback() {

					@Override
					public void refuse(DreamGroup dreamGroup) {
						processe(dreamGroup, 0);
					}

					@Override
					public void agree(DreamGroup dreamGroup) {
						processe(dreamGroup, 1);
					}

					private void processe(final DreamGroup dreamGroup, final int type) {
						// Cleared first so onResume will not show the dialog again after a choice
						// has been made.
						dreamGroupApplyInfoDialog = null;
						ActionProperty property = new ActionProperty(ContactDetailActivity.this, R.xml.action_dream_group_join_feedback);
						// Sends the group id, the notification's user as the applicant, and 1 for
						// agree or 0 for refuse.
						property.fillArgumentValues(RuntimeInfo.getToken(ContactDetailActivity.this), String.valueOf(dreamGroup.getId()), String.valueOf(dreamGroup.getUser().getId()), String.valueOf(type));
						ApiAction<RootObject> action = new ApiAction<>(ContactDetailActivity.this, property, new ApiAction.OnSuccessListener<RootObject>() {
							@Override
							public void onSuccess(final ApiAction<RootObject> action, final ApiResponse<RootObject> response) {
								// On success the full group is refreshed and broadcast, then the
								// row's status changes and the list redraws.
								ContactDetailActivity.this.afterDreamGroupApplyProcessed(dreamGroup);
								// 101: application agreed, 102: application refused
								item.setStatus(type == 1 ? 101 : 102);
								adapter.notifyDataSetChanged();
							}
						}, null);

						action.execute(new TypeReference<ApiResponse<RootObject>>() {
						});
					}
				});

		dreamGroupApplyInfoDialog.show();
	}

	/**
	 * Fetches the updated group and broadcasts DreamGroupUpdated carrying it and this class name
	 * as broadcast_source; errors are not shown and nothing is sent on failure.
	 */
	private void afterDreamGroupApplyProcessed(final DreamGroup dreamGroup) {
		ActionProperty property = new ActionProperty(this, R.xml.action_dream_group_detail);
		property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dreamGroup.getId()));

		ApiAction<DreamGroup> action = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<DreamGroup>() {
			@Override
			public void onSuccess(final ApiAction<DreamGroup> action, final ApiResponse<DreamGroup> response) {
				DreamGroup dreamGroup1 = response.getData();

				Intent intent = new Intent(BroadcastAction.DreamGroupUpdated.name());
				intent.putExtra("dream_group", dreamGroup1);
				intent.putExtra("broadcast_source", ContactDetailActivity.class.getName());
				sendBroadcast(intent);

			}
		}, null);

		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<DreamGroup>>() {
		});
	}

	/**
	 * Runs after success and failure alike; after a failure hasMoreContacts keeps its previous
	 * value, so the bottom loader stays as it was.
	 */
	public void onLoadFinished() {
		refreshView.onRefreshComplete();
		refreshView.setBottomRefreshEnabled(hasMoreContacts);
		fillEmptyView();
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		// With nothing left, the toast shows and the completion is posted to the view's queue
		// rather than run inline, so no request is made.
		if (!hasMoreContacts) {
			ToastUtil.showNoMoreDatasInfo(this);

			refreshView.post(new Runnable() {

				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}

			});
		} else {
			load(true);
		}
	}

	/**
	 * Callback from the dream delay dialog; redraws the rows and confirms success with a toast.
	 */
	@Override
	public void onNotificationChanged(Notification notification) {
		adapter.notifyDataSetChanged();
		ToastUtil.showSuccessToast(this, R.string.dream_edit_success);
	}

	private void fillEmptyView() {
		String title = null;
		String content = null;

		// Categories outside 1-4 leave both texts null.
		switch (notificationType) {
			case 1:
				title = ResourceUtil.getString(this, R.string.contact_like_empty_hint_title);
				content = ResourceUtil.getString(this, R.string.contact_like_empty_hint_content);
				break;
			case 2:
				title = ResourceUtil.getString(this, R.string.contact_reply_empty_hint_title);
				content = ResourceUtil.getString(this, R.string.contact_reply_empty_hint_content);
				break;
			case 3:
				title = ResourceUtil.getString(this, R.string.contact_follow_empty_hint_title);
				content = ResourceUtil.getString(this, R.string.contact_follow_empty_hint_content);
				break;
			case 4:
				title = ResourceUtil.getString(this, R.string.contact_sys_message_empty_hint_title);
				content = ResourceUtil.getString(this, R.string.contact_sys_message_empty_hint_content);
				break;
		}

		txtEmptyTitle.setText(title);
		txtEmptyContent.setText(content);

		// The container is made visible on every call; the list's empty view decides whether it is
		// actually seen.
		emptyContent.setVisibility(View.VISIBLE);

		// The tag works as a one-shot flag: when present it is cleared and the fade-in plays once.
		if (emptyContent.getTag() != null) {
			emptyContent.setTag(null);
			emptyContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short));
		}
	}

}
