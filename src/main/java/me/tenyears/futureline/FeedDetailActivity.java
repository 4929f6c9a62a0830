/*
 * Shows one feed with its replies in a pull-to-refresh list, lets the user post a reply, and keeps
 * the screen in step with broadcasts from other screens. onCreate reads the feed and mode flags
 * from the launching Intent, builds the list headers (feed view unless replies-only, then a liker
 * and reply-title block), and defers the first load. load requests a page of replies and, on a
 * fresh load, the feed detail or the likers; each success sets its own flag, and
 * scrollToCommentIfNeeded acts only once both flags are set. A layout listener works out the soft
 * keyboard height and shifts the list as the keyboard opens and closes. Replies sent here are
 * added to the list locally and broadcast with this class as source, and the receiver skips reply
 * broadcasts that carry that source.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnFailListener;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.common.views.SwipeRefreshListView.OnLoadMoreListener;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.adapters.AbstractFeedAdapter.DataSetChangedCallback;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.adapters.FeedReplyAdapter;
import me.tenyears.futureline.adapters.OpenFeedMenuAction;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Like;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.beans.UserObject;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.FeedLikerListView;

/**
 * Serves as its own pull-to-refresh listener, bottom load-more listener and input text watcher, so
 * all paging and send-button state flows through the methods below.
 */
public class FeedDetailActivity extends TenYearsActivity implements OnLoadMoreListener, OnRefreshListener, TextWatcher {

	private static final String TAG = FeedDetailActivity.class.getSimpleName();

	/**
	 * Opens the detail screen without the scroll-to-comment behaviour by passing false for that
	 * flag.
	 */
	public static void startActivity(Activity currentActivity, Feed feed,
			boolean inDreamHome) {
		startActivity(currentActivity, feed, inDreamHome, false);
	}

	/**
	 * The three extras written here are read back in onCreate and scrollToCommentIfNeeded.
	 * "replies_only" is not set here, so a launch through this method reads it as false. The
	 * slide-in animation is the reverse of the one applied in finish.
	 */
	public static void startActivity(Activity currentActivity, Feed feed,
			boolean inDreamHome, boolean scrollToComment) {
		Intent intent = new Intent(currentActivity, FeedDetailActivity.class);
		intent.putExtra("feed", feed);
		intent.putExtra("used_for_dream_home", inDreamHome);
		intent.putExtra("scroll_to_comment", scrollToComment);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft,
				R.anim.out_rightleft);
	}

	private SwipeRefreshListView refreshView;
	private ListView replyListView;
	private InputMethodManager imManager;
	private EditText txtInput;
	private Button btnSend;

	// 当前的Feed对象
	protected Feed feed;
	// 当前的Reply列表
	protected List<Reply> replyList;
	private AbstractFeedAdapter feedAdapter;
	private FeedReplyAdapter replyAdapter;
	/**
	 * On the first size change this holds the visible frame's bottom edge. Once a smaller bottom
	 * is seen, it holds the difference, which is the keyboard height, and softInputHeightInited
	 * becomes true. Example: 1920 first, then 1100, leaves 820.
	 */
	private int softInputHeight;
	private boolean softInputHeightInited;

	// 是否用于梦想主页
	private boolean inDreamHome;
	/**
	 * In replies-only mode feedAdapter and feedView stay null and the more button is hidden, so
	 * every use of them is guarded by this flag.
	 */
	private boolean repliesOnly;

	private View contentView;
	/**
	 * Position and top offset of the first visible row, saved when the keyboard opens and restored
	 * when it closes.
	 */
	private int lastFirstVisiblePosition;
	private int lastFirstItemTop;

	private View feedView;
	private BroadcastReceiver broadcastReceiver;

	private TextView emptyView;
	/**
	 * Set after a send, so the scroll restore on the next keyboard close is skipped once. This
	 * leaves the list at the new reply.
	 */
	private boolean messageSent;
	private FeedLikerListView feedLikerList;
	private TextView txtReplyTitle;
	private String replyNumFormat;

	/**
	 * Together with detailLoaded, this keeps scrollToCommentIfNeeded from acting until both the
	 * replies request and the detail or likers request have succeeded.
	 */
	private boolean repliesLoaded;
	private boolean detailLoaded;
	/**
	 * Controls whether bottom loading is enabled and whether onLoadMore requests another page.
	 */
	private boolean hasMoreReply;
	/**
	 * Created on first use in toggleOptionsMenu and reused afterwards, so opening and closing the
	 * menu flip the same instance.
	 */
	private OpenFeedMenuAction openFeedMenuAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);
		CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(
				this, R.color.main_blue));
		contentView = CommonUtil.getContentView(this);
		txtInput = (EditText) findViewById(R.id.txtInput);
		btnSend = (Button) findViewById(R.id.btnSend);
		refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		replyListView = refreshView.getListView();
		replyNumFormat = ResourceUtil.getString(this, R.string.reply_num_format);

		ImageButton btnMore = (ImageButton) findViewById(R.id.btnMore);

		Intent intent = getIntent();
		// Every request below is built from this feed's id and api key type.
		feed = (Feed) intent.getSerializableExtra("feed");
		inDreamHome = intent.getBooleanExtra("used_for_dream_home", false);
		repliesOnly = intent.getBooleanExtra("replies_only", false);
		imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (repliesOnly) {
			btnMore.setVisibility(View.GONE);
		} else {
			List<Feed> feedList = new ArrayList<Feed>();
			feedList.add(feed);
			// The feed is wrapped in a one-item list so the adapter can render it as a list
			// header. The list holds this same Feed object, so in-place updates to feed show after
			// notifyDataSetChanged.
			feedAdapter = new FeedAdapter(this, feedList);
			feedAdapter.setInDreamHome(inDreamHome);
			feedAdapter.setInDetailView(true);
			btnMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleOptionsMenu();
				}
			});
		}
		((TextView) findViewById(R.id.title))
				.setText(getTitleResId(repliesOnly));
		// Must run after feedAdapter is created, because the feed header view is built from it.
		initListView();
		txtInput.addTextChangedListener(this);
		refreshView.setOnRefreshListener(this);
		refreshView.setOnLoadMoreListener(this);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		// The first load goes through CommonUtil.postInHandler instead of being called inline
		// here.
		CommonUtil.postInHandler(new Runnable() {
			@Override
			public void run() {
				load(false);
			}
		});
		replyListView
				.addOnLayoutChangeListener(new OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// Reacts only to height changes. oldBottom > 0 is false on the first
						// layout, when the old bounds are zero, so that pass measures the keyboard
						// but never scrolls. bottom - oldBottom is negative when the list shrinks.
						if (Math.abs(bottom - top) != Math.abs(oldBottom
								- oldTop)) {
							resetListScroll(oldBottom > 0, bottom - oldBottom);
						}
					}
				});
		// Without a login account the reply input and its shadow are hidden.
		if (RuntimeInfo.getLoginAccount(this) == null) {
			setInputVisible(false);
		}

		// Forwards the four actions registered below to parseBroadcast. The receiver is
		// unregistered in onDestroy.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				parseBroadcast(context, intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastAction.FeedDeleted.name());
		intentFilter.addAction(BroadcastAction.FeedUpdated.name());
		intentFilter.addAction(BroadcastAction.ReplyDeleted.name());
		intentFilter.addAction(BroadcastAction.ReplyAdded.name());
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * The input row and its shadow are always toggled together. Showing them focuses the field but
	 * does not open the keyboard.
	 */
	public void setInputVisible(boolean visible) {
		findViewById(R.id.inputView).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		findViewById(R.id.inputShadowView).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		if (visible) {
			txtInput.requestFocus();
		}
	}

	/**
	 * SHOW_FORCED opens the keyboard even without a direct user tap on the field.
	 */
	protected void setSoftInputVisible(boolean visible) {
		if (visible) {
			imManager.showSoftInput(txtInput, InputMethodManager.SHOW_FORCED);
		} else {
			imManager.hideSoftInputFromWindow(txtInput.getWindowToken(), 0);
		}
	}

	/**
	 * Protected so a subclass can choose another title. It receives the same flag onCreate read
	 * from the Intent.
	 */
	protected int getTitleResId(boolean repliesOnly) {
		return repliesOnly ? R.string.dream_replies : R.string.feed_detail;
	}

	@Override
	protected void onPause() {
		// Closes the keyboard before the screen loses focus.
		setSoftInputVisible(false);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Any error from unregistering is logged instead of thrown, so super.onDestroy still runs.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
		broadcastReceiver = null;
		super.onDestroy();
	}

	/**
	 * Header order is the feed view (when not replies-only), then the liker and reply-title block,
	 * then the replies. Headers are added before setAdapter, which older platform versions
	 * require.
	 */
	private void initListView() {
		if (repliesOnly) {
			// An empty view exists only in replies-only mode. Otherwise emptyView stays null, and
			// onLoadFinished checks for that.
			emptyView = (TextView) findViewById(R.id.emptyView);
			emptyView.setVisibility(View.VISIBLE);
		}
		replyList = new ArrayList<Reply>();
		replyAdapter = new FeedReplyAdapter(this, feed, feedAdapter, replyList,
				txtInput, emptyView);
		replyListView.setDivider(null);
		replyListView.setDividerHeight(0);
		if (!repliesOnly) {
			// The feed row is rendered once, from position 0 of the one-item adapter, and reused
			// as a header.
			feedView = feedAdapter.getView(0, null, (ViewGroup) contentView);
			feedView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
			replyListView.addHeaderView(feedView);
		}
		addLikerAndReplyHeader();
		replyListView.setAdapter(replyAdapter);
	}

	/**
	 * Inflated with a null parent, which is the reason for the lint suppression. In replies-only
	 * mode the liker list is given a null adapter and a null feed view. Its top margin is zeroed
	 * because no feed view sits above it.
	 */
	@SuppressLint("InflateParams")
	protected void addLikerAndReplyHeader() {
		View likerAndReplyView = getLayoutInflater().inflate(
				R.layout.liker_and_reply_view, null);
		feedLikerList = (FeedLikerListView) likerAndReplyView
				.findViewById(R.id.feedLikerList);
		txtReplyTitle = (TextView) likerAndReplyView
				.findViewById(R.id.txtReplyTitle);
		feedLikerList.setFeedInfo(feedAdapter, feedView, feed);
		replyListView.addHeaderView(likerAndReplyView);
		if (repliesOnly) {
			((MarginLayoutParams) feedLikerList.getLayoutParams()).topMargin = 0;
		}
	}

	// 软键盘弹出/收起时调整列表滚动位置
	private void resetListScroll(final boolean needReset, final int deltaHeight) {
		// On the first call the stored value is the visible bottom. On a later call with a smaller
		// bottom it becomes the keyboard height. After that, only size changes equal to that
		// height scroll the list. Example: height 820 and delta -820 means the keyboard is
		// opening. The saved row is remembered and the list moves up 820. A delta of +820 restores
		// the saved row, unless a send just happened.
		Rect visibleRect = new Rect();
		contentView.getWindowVisibleDisplayFrame(visibleRect);
		if (softInputHeight == 0) {
			softInputHeight = visibleRect.bottom;
		} else {
			if (!softInputHeightInited && softInputHeight > visibleRect.bottom) {
				softInputHeight -= visibleRect.bottom;
				softInputHeightInited = true;
			}
		}
		if (softInputHeightInited && needReset
				&& Math.abs(deltaHeight) == softInputHeight) {
			// Posted so the scroll runs after the current layout pass has finished.
			replyListView.post(new Runnable() {
				@Override
				public void run() {
					final int duration = 50;
					if (deltaHeight < 0) {
						lastFirstVisiblePosition = replyListView
								.getFirstVisiblePosition();
						lastFirstItemTop = replyListView.getChildAt(0).getTop();
						replyListView.smoothScrollBy(softInputHeight, duration);
					} else {
						if (messageSent) {
							messageSent = false;
						} else {
							replyListView.smoothScrollToPositionFromTop(
									lastFirstVisiblePosition, lastFirstItemTop,
									duration);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Outside replies-only mode the system menu is replaced by the feed menu toggle. Returning
		// false keeps the system menu from opening.
		if (repliesOnly) {
			return super.onMenuOpened(featureId, menu);
		} else {
			toggleOptionsMenu();
		}
		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// Toggles the feed menu again when the system menu closes, keeping its state matched.
		if (!repliesOnly && openFeedMenuAction != null) {
			openFeedMenuAction.toggle();
		}
	}

	/**
	 * Needs feedAdapter, so it is only reached outside replies-only mode: the more button is
	 * hidden there and onMenuOpened checks the flag.
	 */
	private void toggleOptionsMenu() {
		if (openFeedMenuAction == null) {
			openFeedMenuAction = new OpenFeedMenuAction(this, feed,
					feedAdapter.getFirstHolder());
			openFeedMenuAction.setShowInCenter(false);
		}
		openFeedMenuAction.toggle();
	}

	/**
	 * Replies are paged by timestamp. A load-more uses the last listed reply's timestamp as the
	 * cursor. A fresh load, or any load with an empty list, uses the current time in seconds. The
	 * api key is the feed's key type with "Replies" appended. Arguments are filled in order:
	 * token, feed id, two nulls, start time and a page size of 20.
	 */
	protected ActionProperty createActionProperty(boolean loadMore) {
		int replyCount = replyList.size();
		long startTimestamp;
		if (loadMore && replyCount != 0) {
			Reply lastReply = replyList.get(replyCount - 1);
			startTimestamp = lastReply.getTimestamp();
		} else {
			startTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
		}
		String apiKey = new StringBuilder(String.valueOf(feed.getApiKeyType()))
				.append("Replies").toString();
		ActionProperty actionProperty = new ActionProperty(this,
				R.xml.action_replies, apiKey);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
				String.valueOf(feed.getId()), null, null,
				String.valueOf(startTimestamp), "20");
		return actionProperty;
	}

	private void load(final boolean loadMore) {
		ActionProperty actionProperty = createActionProperty(loadMore);

		// The success handler switches to the UI thread before changing views. Success, failure
		// and an empty result all end the refresh spinner through onLoadFinished.
		ApiAction<List<Reply>> action = new ApiAction<List<Reply>>(this,
				actionProperty, new OnSuccessListener<List<Reply>>() {
					@Override
					public void onSuccess(ApiAction<List<Reply>> action,
							final ApiResponse<List<Reply>> response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshReply(response.getData(), loadMore,
										response.isHasMore());
								onLoadFinished(loadMore);
								repliesLoaded = true;
								scrollToCommentIfNeeded();
							}
						});
					}
				}, new OnFailListener<List<Reply>>() {
					@Override
					public void onFail(ApiAction<List<Reply>> action) {
						onLoadFinished(loadMore);
					}

					@Override
					public void onEmpty(ApiAction<List<Reply>> action) {
						onLoadFinished(loadMore);
					}
				});
		action.execute(new TypeReference<ApiResponse<List<Reply>>>() {
		});
		// Only fresh loads (first load and pull-to-refresh) also fetch the detail, or the likers
		// in replies-only mode. Loading more replies does not.
		if (!loadMore) {
			if (!repliesOnly) {
				loadFeedDetail(feed);
			} else if (feedLikerList != null && txtReplyTitle != null) {
				loadFeedLikers(feed);
			}
		}
	}

	/**
	 * Requests the likers starting at the current time in seconds, with "0" as the last argument.
	 * Each returned UserObject becomes a Like. No failure listener is given.
	 */
	private void loadFeedLikers(Feed feed) {
		String apiKey = new StringBuilder(String.valueOf(feed.getApiKeyType()))
				.append("Liker").toString();
		ActionProperty actionProperty = new ActionProperty(this,
				R.xml.action_feed_liker, apiKey);
		String start = String.valueOf(System.currentTimeMillis() / 1000);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
				String.valueOf(feed.getId()), start, "0");
		ApiAction<List<UserObject>> action = new ApiAction<List<UserObject>>(
				this, actionProperty,
				new OnSuccessListener<List<UserObject>>() {

					@Override
					public void onSuccess(
							ApiAction<List<UserObject>> action,
							ApiResponse<List<UserObject>> response) {
						List<Like> likers = new ArrayList<Like>();
						for (UserObject userObject : response.getData()) {
							likers.add(new Like(userObject.getUser()));
						}
						// An empty list clears the likers shown before.
						feedLikerList.fillLikes(likers);
						refreshReplyCount();
						// In replies-only mode this request takes the place of the detail request
						// in the two-flag gate.
						detailLoaded = true;
						scrollToCommentIfNeeded();
					}
				}, null);
		action.execute(new TypeReference<ApiResponse<List<UserObject>>>() {
		});
	}

	/**
	 * Copies likes, stats, content and plan detail into the existing feed object in place, so the
	 * adapters holding it see the new values. Likers are refreshed only when the response
	 * implements Likeable. The response type comes from the feed itself.
	 */
	private void loadFeedDetail(final Feed feed) {
		String apiKey = new StringBuilder(String.valueOf(feed.getApiKeyType()))
				.append("Detail").toString();
		ActionProperty actionProperty = new ActionProperty(this,
				R.xml.action_feed_detail, apiKey);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
				String.valueOf(feed.getId()));
		ApiAction<RootObject> action = new ApiAction<RootObject>(this,
				actionProperty, new OnSuccessListener<RootObject>() {
					@Override
					public void onSuccess(ApiAction<RootObject> action,
							ApiResponse<RootObject> response) {
						RootObject newData = response.getData();
						if (newData instanceof Likeable) {
							feedLikerList
									.fillLikes(((Likeable) newData).getLikes());
						}
						feed.copyLikeAndStats(newData);
						feed.copyContent(newData);
						feed.copyPlanDetail(Feed.createFeed(newData));
						refreshReplyCount();
						if (!repliesOnly) {
							feedAdapter.notifyDataSetChanged();
						}
						detailLoaded = true;
						scrollToCommentIfNeeded();
					}
				}, null);
		action.execute(feed.getDetailResponseType());
	}

	/**
	 * Called after each of the two loads. The extra is removed on the first run that passes the
	 * gate, so this happens once. With no replies the keyboard opens for a first comment.
	 * Otherwise, in full mode, after 300 ms the list scrolls by the feed height plus the
	 * reply-title margin and the visible liker list's height and margin, which brings the first
	 * reply to the top.
	 */
	private void scrollToCommentIfNeeded() {
		Intent intent = getIntent();
		if (repliesLoaded && detailLoaded
				&& intent.getBooleanExtra("scroll_to_comment", false)) {
			intent.removeExtra("scroll_to_comment");
			if (replyList.isEmpty()) {
				setSoftInputVisible(true);
			} else {
				if (!repliesOnly) {
					replyListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							int scrollY = txtReplyTitle == null ? 0
									: ((MarginLayoutParams) txtReplyTitle
											.getLayoutParams()).topMargin;
							scrollY += feedView.getHeight();
							if (feedLikerList != null
									&& feedLikerList.getVisibility() == View.VISIBLE) {
								MarginLayoutParams lp = (MarginLayoutParams) feedLikerList
										.getLayoutParams();
								scrollY += lp.height + lp.topMargin;
							}
							replyListView.smoothScrollBy(scrollY, 500);
						}
					}, 300);
				}
			}
		}
	}

	/**
	 * Reads the reply count from the stats, or 0 when there are none, and hides the title at 0.
	 * String.valueOf keeps MessageFormat from grouping digits: 1000 stays "1000" instead of
	 * "1,000". In replies-only mode the title gets a 12.5 dp gap only while the liker list is
	 * visible.
	 */
	private void refreshReplyCount() {
		if (txtReplyTitle != null) {
			Stats stats = feed.getStats();
			int repliesCount = stats == null ? 0 : stats.getNReplies();
			if (repliesCount > 0) {
				txtReplyTitle.setVisibility(View.VISIBLE);
				txtReplyTitle.setText(Html.fromHtml(MessageFormat.format(
						replyNumFormat, String.valueOf(repliesCount))));
				if (repliesOnly) {
					int topMargin = 0;
					if (feedLikerList != null
							&& feedLikerList.getVisibility() == View.VISIBLE) {
						topMargin = CommonUtil.dp2pxInt(this, 12.5f);
					}
					((MarginLayoutParams) txtReplyTitle.getLayoutParams()).topMargin = topMargin;
				}
			} else {
				txtReplyTitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null page changes nothing, not even hasMoreReply. An empty page always sets hasMoreReply
	 * to false. A fresh load replaces the list. An empty appended page only shows the no-more
	 * toast. Appended pages go through TenYearsUtil.removeDuplicate, since the next page starts at
	 * the last reply's own timestamp.
	 */
	private void refreshReply(List<Reply> replys, boolean append, boolean hasMore) {
		if (replys != null) {
			this.hasMoreReply = replys.isEmpty() ? false : hasMore;
			boolean dataChanged = true;
			if (!append) {
				replyList.clear();
			} else {
				if (replys.isEmpty()) {
					dataChanged = false;
					ToastUtil.showNoMoreDatasInfo(this);
				}
			}
			if (dataChanged) {
				replyList.addAll(replys);
				if (append) {
					TenYearsUtil.removeDuplicate(replyList);
				}
				replyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Protected so a subclass can supply its own empty-list text.
	 */
	protected int getEmptyViewTextResId() {
		return R.string.no_replies_for_dream;
	}

	/**
	 * The empty text is set only once a load finishes, whatever its outcome. After a failure,
	 * hasMoreReply keeps its earlier value, so bottom loading stays as it was.
	 */
	private void onLoadFinished(boolean loadMore) {
		if (emptyView != null) {
			emptyView.setText(getEmptyViewTextResId());
		}
		refreshView.onRefreshComplete();
		refreshView.setBottomRefreshEnabled(hasMoreReply);
	}

	private void resetInputStatus(boolean enabled, boolean clear) {
		btnSend.setEnabled(enabled);
		txtInput.setEnabled(enabled);
		if (clear) {
			txtInput.setText(null);
		}
	}

	/**
	 * Focuses the field and forces the keyboard open.
	 */
	public void startInput() {
		txtInput.requestFocus();
		setSoftInputVisible(true);
	}

	public void onSendClick(final View view) {
		if (RuntimeInfo.getLoginAccount(this) == null) {
			ToastUtil.showWarningToast(this, R.string.login_first);
		} else {
			final StringBuilder content = new StringBuilder(txtInput.getText());
			final User toUser = new User();
			Object replyToTag = txtInput.getTag(R.id.reply_to_id);
			final String replyToId = replyToTag == null ? null : String
					.valueOf(replyToTag);
			final String replyToUid = replyToTag == null ? null : String
					.valueOf(txtInput.getTag(R.id.reply_to_uid));
			if (replyToTag != null) {
				String replyToMark = txtInput.getTag(R.id.reply_to_mark)
						.toString();
				toUser.setId(Integer.parseInt(replyToUid));
				toUser.setUsername(replyToMark.replaceFirst("@", "").trim());
				content.delete(0, replyToMark.length());
			}

			String apiKey = new StringBuilder(String.valueOf(feed
					.getApiKeyType())).append("Reply").toString();
			ActionProperty actionProperty = new ActionProperty(this,
					R.xml.action_reply, apiKey);
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(this),
					String.valueOf(feed.getId()), content.toString(),
					replyToUid, replyToId, String.valueOf(false));
			ApiAction<RootObject> action = new ApiAction<RootObject>(this,
					actionProperty, new OnSuccessListener<RootObject>() {

						@Override
						public void onSuccess(ApiAction<RootObject> action,
								ApiResponse<RootObject> response) {
							Reply reply = new Reply();
							reply.setId(response.getData().getId());
							reply.setTimestamp(System.currentTimeMillis() / 1000);
							reply.setText(content.toString());
							reply.setUser(RuntimeInfo
									.getCurrentUser(FeedDetailActivity.this));
							// The target user is attached only when a positive id was parsed from
							// the uid tag.
							if (toUser.getId() > 0) {
								reply.setToUser(toUser);
							}
							feed.afterReplied();
							replyList.add(0, reply);
							if (!repliesOnly) {
								// The adapter's callback is detached for this one refresh and then
								// put back, so it does not fire for the local update.
								DataSetChangedCallback callback = feedAdapter
										.getDataSetChangedCallback();
								feedAdapter.setDataSetChangedCallback(null);
								feedAdapter.notifyDataSetChanged();
								feedAdapter.setDataSetChangedCallback(callback);
							}
							replyAdapter.notifyDataSetChanged();
							resetInputStatus(true, true);
							// Scrolls to the first row after the headers, which is the new reply.
							replyListView.smoothScrollToPosition(replyListView
									.getHeaderViewsCount());

							// 广播FeedUpdated
							Intent broadcastData = new Intent(
									BroadcastAction.FeedUpdated.name());
							broadcastData
									.putExtra("feed", feed);
							broadcastData.putExtra("broadcast_source",
									FeedDetailActivity.this.getClass()
											.getName());
							sendBroadcast(broadcastData);
							// 广播ReplyAdded
							broadcastData = new Intent(
									BroadcastAction.ReplyAdded.name());
							broadcastData
									.putExtra("feed", feed);
							broadcastData.putExtra("reply", reply);
							// The source extra lets parseBroadcast in this class skip this
							// ReplyAdded, so the reply is not inserted twice.
							broadcastData.putExtra("broadcast_source",
									FeedDetailActivity.this.getClass()
											.getName());
							sendBroadcast(broadcastData);
						}
					}, new OnFailListener<RootObject>() {
						@Override
						public void onFail(ApiAction<RootObject> action) {
							// On failure the input is re-enabled but its text is kept for another
							// try.
							resetInputStatus(true, false);
						}

						@Override
						public void onEmpty(ApiAction<RootObject> action) {
							resetInputStatus(true, false);
						}
					});
			action.execute(new TypeReference<ApiResponse<RootObject>>() {
			});
			// The input is disabled while the request is pending. messageSent makes the
			// keyboard-close handler leave the scroll alone.
			resetInputStatus(false, false);
			messageSent = true;
			setSoftInputVisible(false);
		}
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		if (!hasMoreReply) {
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

	@Override
	public void finish() {
		super.finish();
		// Slides out in the direction opposite to the entry animation set in startActivity.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * FeedUpdated copies likes, stats and plan detail into this feed and reloads the likers.
	 * FeedDeleted closes the screen when it is this feed. Reply broadcasts apply only when their
	 * source is another class and the feed matches: a deletion removes the first reply with the
	 * same id, if any, and an addition is placed at the top.
	 */
	private void parseBroadcast(Context context, Intent intent) {
		BroadcastAction action = BroadcastAction.parse(intent.getAction());
		switch (action) {
		case FeedUpdated:
			Feed newFeed = (Feed) intent.getSerializableExtra("feed");
			if (feed.isSameFeed(newFeed)) {
				feed.copyLikeAndStats(newFeed.getData());
				feed.copyPlanDetail(newFeed);
				if (txtReplyTitle != null && feedLikerList != null) {
					loadFeedLikers(feed);
				}
				if (!repliesOnly) {
					feedAdapter.notifyDataSetChanged();
				}
			}
			break;
		case FeedDeleted:
			newFeed = (Feed) intent.getSerializableExtra("feed");
			if (feed.isSameFeed(newFeed)) {
				finish();
			}
			break;
		case ReplyDeleted: {
			String source = intent.getStringExtra("broadcast_source");
			newFeed = (Feed) intent.getSerializableExtra("feed");
			if (!source.equals(getClass().getName()) && newFeed.isSameFeed(feed)) {
				Reply newReply = (Reply) intent.getSerializableExtra("reply");
				int index = -1;
				int position = -1;
				for (Reply reply : replyList) {
					++position;
					if (reply.getId() == newReply.getId()) {
						index = position;
						break;
					}
				}
				if (index >= 0) {
					replyList.remove(index);
					replyAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case ReplyAdded: {
			String source = intent.getStringExtra("broadcast_source");
			newFeed = (Feed) intent.getSerializableExtra("feed");
			if (!source.equals(getClass().getName()) && newFeed.isSameFeed(feed)) {
				Reply newReply = (Reply) intent.getSerializableExtra("reply");
				replyList.add(0, newReply);
				replyAdapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Object tag = txtInput.getTag(R.id.reply_to_mark);
		if (tag == null) {
			btnSend.setEnabled(s.length() > 0);
		} else {
			String replyToMark = tag.toString();
			String text = s.toString();
			if (!text.startsWith(replyToMark)) {
				txtInput.setTag(R.id.reply_to_id, null);
				txtInput.setTag(R.id.reply_to_uid, null);
				txtInput.setTag(R.id.reply_to_mark, null);
				txtInput.setText(null);
			} else {
				btnSend.setEnabled(text.length() != replyToMark.length());
			}
		}
	}

}
