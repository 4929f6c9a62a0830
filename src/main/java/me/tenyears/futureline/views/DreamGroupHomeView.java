/*
 * Shows a dream group's home screen as a pull-to-refresh list: a header with the group image,
 * description, post count, a member strip and a join, applying or chat bar, followed by feeds
 * paged from the server. The constructor builds the feed list, inflates the header and then sizes
 * the member strip. A caller must give a group to updateHeader before load, chat or onGroupMessage
 * run, since all of them read the dreamGroup field, and a full refresh fetches group detail that
 * calls updateHeader again. Paging uses a timestamp cursor and the hasMore flag written by
 * refreshListView and read by onLoadMore and onLoadFinished. Local edits arrive through
 * onFeedAdded and onFeedChanged, which change the shared feed list in place and refetch group
 * detail to refresh the stats.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alibaba.fastjson.TypeReference;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.chat.utils.CommonUtils;
import me.tenyears.chat.utils.SmileUtils;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.ButtonParent;
import me.tenyears.common.views.ExendedTextSwitcher;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.DreamGroupJoinActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.adapters.DreamGroupMemberAdapter;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * The home page items of dream group.
 *
 */
public class DreamGroupHomeView extends SplitRefreshListView implements SplitRefreshListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inner list of the refresh layout; it holds both the inflated header and the feed rows.
     */
    private ListView feedListView;
    /**
     * Backing list of the member strip; when the group is too large it ends with a null entry that
     * marks more members.
     */
    private List<User> members;
    private DreamGroupMemberAdapter memberAdapter;
    /**
     * Same list object that feedAdapter shows, so every edit here must be followed by
     * notifyDataSetChanged.
     */
    private List<Feed> feedList;
    private AbstractFeedAdapter feedAdapter;
    /**
     * The constructor casts the context, so this view throws ClassCastException if it is inflated
     * with a context that is not an Activity.
     */
    private Activity activity;
    private OnDreamGroupLoadedListener onDreamGroupLoadedListener;

    private ImageView imgDreamGroup;
    private HListView memberView;
    private TextView btnJoin;
    private ExendedTextSwitcher txtMessage;
    private View chatBar;
    private ButtonParent userHeaderView;
    private ImageView imgUserHeader;
    private TextView txtDreamGroupDesc;
    private TextView feedNumber;
    private TextView txtApplying;
    private TextView emptyView;

    /**
     * True while the server reports further pages; any empty page forces it to false.
     */
    private boolean hasMore;
    /**
     * How many 25dp member avatars fit across the screen, computed once in initMemberView.
     */
    private int maxDisplayMemberCount;
    /**
     * Null until updateHeader first runs; click handlers and loads dereference it.
     */
    private DreamGroup dreamGroup;

    public DreamGroupHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (Activity) context;

        // initMemberView must come after addHeaderViews because it uses memberView, which is only
        // found in the inflated header.
        initList();
        addHeaderViews();
        initMemberView();

        setOnRefreshListener(this);
        setOnLoadMoreListener(this);
    }

    private void initList() {
        feedListView = getListView();

        feedList = new ArrayList<>();
        feedAdapter = new FeedAdapter(activity, feedList);
        feedListView.setDivider(new ColorDrawable(ResourceUtil.getColor(activity, R.color.main_grey_bg)));
        feedListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
        feedListView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.main_grey_bg));
        feedListView.setSelector(ResourceUtil.getDrawable(activity, R.color.transparent));
        feedListView.setAdapter(feedAdapter);
    }

    /**
     * Looks up the empty view in the activity layout; it must be called before any load finishes,
     * because onLoadFinished writes to emptyView.
     */
    public void initEmptyView() {
        emptyView = (TextView) activity.findViewById(R.id.emptyView);
        feedListView.setEmptyView(emptyView);
    }

    private void initMemberView() {
        members = new ArrayList<>();
        memberAdapter = new DreamGroupMemberAdapter(activity, members);
        memberView.setAdapter(memberAdapter);

        // Calculate max count for displaying.
        int screenWidth = CommonUtil.getScreenWidth(activity);
        int dividerWidth = memberView.getDividerWidth();
        // One divider is added back because n items need only n-1 dividers: n*item + (n-1)*div <=
        // width reduces to n*(item+div) <= width+div. With 1000px usable, 10px dividers and 75px
        // items, 1010/85 gives 11, and 11 items take 925px while 12 would take 1010px.
        int total = screenWidth - memberView.getPaddingLeft() - memberView.getPaddingRight() + dividerWidth;
        int itemSize = CommonUtil.dp2pxInt(activity, 25);
        maxDisplayMemberCount = total / (itemSize + dividerWidth);

    }

    @SuppressLint("InflateParams")
    private void addHeaderViews() {
        View view = activity.getLayoutInflater().inflate(R.layout.dream_group_home_header, null);
        imgDreamGroup = (ImageView) view.findViewById(R.id.imgDreamGroup);
        memberView = (HListView) view.findViewById(R.id.memberView);
        btnJoin = (TextView) view.findViewById(R.id.btnJoin);
        txtApplying = (TextView) view.findViewById(R.id.txtApplying);
        txtMessage = (ExendedTextSwitcher) view.findViewById(R.id.txtMessage);
        chatBar = view.findViewById(R.id.chatBar);
        userHeaderView = (ButtonParent) view.findViewById(R.id.userHeaderView);
        imgUserHeader = (ImageView) view.findViewById(R.id.imgUserHeader);
        txtDreamGroupDesc = (TextView) view.findViewById(R.id.txtDreamGroupDesc);
        feedNumber = (TextView) view.findViewById(R.id.feedNumber);
        // Uses the same view id as the field, so resizing this local view also resizes the field's
        // image.
        ImageView imgDreamGroup = (ImageView) view.findViewById(R.id.imgDreamGroup);

        // Make the layout height by golden ratio.
        ViewGroup.LayoutParams imageLP = imgDreamGroup.getLayoutParams();
        // Height is width times 0.618; a 1080px wide screen gives an image 667px tall.
        imageLP.height = (int) (CommonUtil.getScreenWidth(activity) * 0.618F);

        // Set button for clicking.
        userHeaderView.setButton(imgUserHeader);

        // Set animation for header message.
        txtMessage.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_top));
        txtMessage.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom));
        // The switcher calls this factory for each child it needs; every child starts with the
        // discuss prompt, which stays visible until a message is set.
        txtMessage.setFactory(new ViewSwitcher.ViewFactory() {

            @SuppressLint("RtlHardcoded")
            @Override
            public View makeView() {
                TextView t = new TextView(activity);
                t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                t.setTextSize(15.0F);
                t.setTextColor(ResourceUtil.getColor(activity, R.color.all_9));
                t.setText(R.string.come_on_discuss);
                t.setSingleLine();
                t.setEllipsize(TextUtils.TruncateAt.END);
                t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                return t;
            }
        });

        // Add handlers.
        chatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members are null until group detail has loaded, and opening the chat without
                // them would pass no member list.
                if (dreamGroup.getMembers() != null) {
                    chat();
                }
            }
        });

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null token is treated as not logged in, so the join screen is opened only for
                // a signed-in user.
                if (RuntimeInfo.getToken(activity) == null) {
                    ToastUtil.showWarningToast(activity, R.string.login_first);
                } else {
                    DreamGroupJoinActivity.startActivity(activity, dreamGroup);
                }
            }
        });

        userHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the user id set by showUserHeader's lookup and stays null until
                // that lookup returns a user.
                Object tag = userHeaderView.getTag();
                if (tag != null) {
                    PersonalActivity.startActivity(activity, (Integer) tag);
                }
            }
        });

        addHeaderView(view);
    }

    private void chat() {
        User u = RuntimeInfo.getCurrentUser(activity);
        ChatUser myChatUser = TenYearsUtil.createChatUser(u);
        // The group itself becomes the chat partner, and its members are passed as the participant
        // list.
        ChatUser friend = TenYearsUtil.createChatUser(dreamGroup);
        // Chat type 2 opens a group chat.
        ChatActivity.startActivity(activity, myChatUser, friend,
                TenYearsUtil.createChatUserList(dreamGroup.getMembers()), 2);
        // Called right after starting the chat so the slide animation applies to that transition.
        activity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    /**
     * Shows exactly one of join (index 0), applying (1) or chat bar (2); joined wins over
     * applying, and statsOnly skips the description and image reload.
     */
    public void updateHeader(DreamGroup dreamGroup, boolean statsOnly) {
        this.dreamGroup = dreamGroup;
        View[] views = new View[] { btnJoin, txtApplying, chatBar };
        int visibleIndex = 0;
        boolean resetChatBar = false;

        if (dreamGroup.isJoined()) {
            visibleIndex = 2;
            // The last message is reloaded only when the chat bar goes from hidden to shown, so
            // later header updates do not overwrite text set by onGroupMessage.
            if (chatBar.getVisibility() != View.VISIBLE) {
                resetChatBar = true;
            }
        } else if (dreamGroup.isApplying()) {
            visibleIndex = 1;
        }

        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(visibleIndex == i ? View.VISIBLE : View.GONE);
        }

        Stats stats = dreamGroup.getStats();
        if (stats != null) {
            // Shows the post count followed by the feed label, for example 12 and a space before
            // it.
            feedNumber.setText(stats.getNPosts() + " " + ResourceUtil.getString(activity, R.string.feed));
        }
        if (!statsOnly) {
            txtDreamGroupDesc.setText(dreamGroup.getText());
            ResourceUtil.loadImage(imgDreamGroup, dreamGroup.getImage(), 0, 0);
        }

        if (resetChatBar) {
            resetChatBar();
        }

        List<User> dreamGroupMembers = dreamGroup.getMembers();
        members.clear();
        if (dreamGroupMembers != null) {
            int n = dreamGroupMembers.size();
            // With room for 11 and 30 members, the first 10 are copied and a null fills slot 11;
            // the adapter also gets the full list for the extra slot.
            if (n > maxDisplayMemberCount) {
                for (int i = 0; i < maxDisplayMemberCount - 1; i++) {
                    members.add(dreamGroupMembers.get(i));
                }
                // We add an extra null as the flag for sign of more.
                members.add(null);

                // Set all member and numbers, then handle extra.
                memberAdapter.setAllMembers(dreamGroupMembers);
            } else {
                members.addAll(dreamGroupMembers);
            }
        }
        // Notifies even when the group has no members, so a stale strip is cleared.
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the newest message of the locally stored group conversation; if the group id,
     * conversation or message is missing, the default prompt stays.
     */
    private void resetChatBar() {
        // Show the last message of the group conversation.
        String hxId = dreamGroup.getHxGroupId();
        if (hxId != null) {
            EMConversation conversation = EMChatManager.getInstance().getConversation(hxId);
            if (conversation != null) {
                EMMessage lastMessage = conversation.getLastMessage();
                if (lastMessage != null) {
                    CharSequence span = SmileUtils.getSmiledText(getContext(),
                            CommonUtils.getMessageDigest(lastMessage, activity));
                    // Clear the left padding.
                    txtMessage.setPadding(0, txtMessage.getPaddingTop(), txtMessage.getPaddingRight(),
                            txtMessage.getPaddingBottom());
                    txtMessage.setText(span, TextView.BufferType.SPANNABLE);

                    // Show last talking user.
                    userHeaderView.setVisibility(View.VISIBLE);
                    // Fetches and shows the avatar of whoever sent that message.
                    showUserHeader(lastMessage.getFrom());
                }
            }
        }
    }

    private void showUserHeader(final String hxUserId) {
        Object oldTag = imgUserHeader.getTag();
        // Skips the server lookup when the avatar already belongs to this sender; the tag is only
        // set once a lookup succeeds.
        if (oldTag != null && oldTag.equals(hxUserId)) {
            return;
        }

        RuntimeInfo.UserListGotCallback callback = new RuntimeInfo.UserListGotCallback() {
            @Override
            public void callback(List<User> users) {
                // An empty result leaves the previous avatar and both tags untouched.
                if (users.size() > 0) {
                    User u = users.get(0);
                    ResourceUtil.loadImage(imgUserHeader, u.getAvatar(), 0, 0);
                    // Just set tag for compare before.
                    imgUserHeader.setTag(hxUserId);
                    userHeaderView.setTag(u.getId());
                }

            }
        };

        List<String> ids = new ArrayList<>();
        ids.add(hxUserId);
        RuntimeInfo.getUsersByHxUsernames(activity, ids, callback);
    }

    public void onGroupMessage(final EMMessage message) {
        String hxGroupId = dreamGroup.getHxGroupId();
        // Ignores messages addressed to any other group.
        if (hxGroupId != null && hxGroupId.equals(message.getTo())) {

            // Views are changed on the UI thread, so this method can be called from a background
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUserHeader(message.getFrom());
                    CharSequence span = SmileUtils.getSmiledText(getContext(),
                            CommonUtils.getMessageDigest(message, activity));
                    txtMessage.setText(span, TextView.BufferType.SPANNABLE);
                }
            });
        }
    }

    /**
     * Fetches up to 20 feeds older than a cursor; a refresh or an empty list starts from now,
     * loading more starts from the last shown feed.
     */
    public void load(final boolean loadMore, boolean needLoadDreamGroupDetail) {
        // Get the latest 20 news
        int n = feedAdapter.getCount();
        long start;
        if (!loadMore || n == 0) {
            // The API takes seconds, so milliseconds are divided by 1000; 1500000000999 ms becomes
            // 1500000000.
            start = Calendar.getInstance().getTimeInMillis() / 1000;
        } else {
            /*
             * The "start" param means that the news will be loaded before it. So in loadMore mode,
             * we use the timestamp of the last loaded feed here.
             */
            Feed lastData = (Feed) feedAdapter.getItem(n - 1);
            start = lastData.getTimestamp();
        }

        // Group detail is refetched only on a full refresh that asks for it, never when paging.
        if (!loadMore && needLoadDreamGroupDetail) {
            loadDreamGroupDetail(false);
        }

        ActionProperty properties = new ActionProperty(activity, R.xml.action_dream_group_news);
        // Values are passed in the order token, group id, cursor, page size, and must match the
        // argument order of the action definition.
        properties.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dreamGroup.getId()),
                String.valueOf(start), "20");

        ApiAction<List<Feed>> action = new ApiAction<>(activity, properties,
                new ApiAction.OnSuccessListener<List<Feed>>() {
                    @Override
                    public void onSuccess(ApiAction<List<Feed>> action, final ApiResponse<List<Feed>> response) {
                        // List changes are posted to the UI thread before the adapter is notified.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshListView(response.getData(), loadMore, response.isHasMore());
                                onLoadFinished(loadMore);
                            }
                        });
                    }
                }, new ApiAction.OnFailListener<List<Feed>>() {
                    @Override
                    public void onFail(ApiAction<List<Feed>> action) {
                        // Failure and empty responses only end the loading state; the list and
                        // hasMore stay as they were.
                        onLoadFinished(loadMore);
                    }

                    @Override
                    public void onEmpty(ApiAction<List<Feed>> action) {
                        onLoadFinished(loadMore);
                    }
                });

        // The anonymous subclass keeps the full generic type so the response can be parsed into a
        // list of feeds.
        TypeReference<ApiResponse<List<Feed>>> responseType = new TypeReference<ApiResponse<List<Feed>>>() {
        };

        action.execute(responseType);
    }

    /**
     * On success updates the whole header, tells the listener, and when asked broadcasts the new
     * group with the sending activity's class name as its source.
     */
    private void loadDreamGroupDetail(final boolean sendBroadcast) {
        ActionProperty properties = new ActionProperty(activity, R.xml.action_dream_group_detail);
        properties.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dreamGroup.getId()));

        ApiAction<DreamGroup> action = new ApiAction<>(activity, properties,
                new ApiAction.OnSuccessListener<DreamGroup>() {
                    @Override
                    public void onSuccess(ApiAction<DreamGroup> action, ApiResponse<DreamGroup> response) {
                        DreamGroup dream = response.getData();
                        updateHeader(dream, false);

                        if (onDreamGroupLoadedListener != null) {
                            onDreamGroupLoadedListener.onDreamGroupLoaded(dream);
                        }

                        if (sendBroadcast) {
                            Intent i = new Intent(TenYearsConst.BroadcastAction.DreamGroupUpdated.name());
                            i.putExtra("dream_group", dream);
                            i.putExtra("broadcast_source", activity.getClass().getName());
                            activity.sendBroadcast(i);
                        }
                    }
                }, null);

        TypeReference<ApiResponse<DreamGroup>> responseType = new TypeReference<ApiResponse<DreamGroup>>() {
        };

        action.execute(responseType);

    }

    private void refreshListView(List<Feed> newFeedList, boolean loadMore, boolean hasMore) {
        if (newFeedList == null) {
            return;
        }

        // An empty page ends paging even if the server says more exist.
        this.hasMore = newFeedList.isEmpty() ? false : hasMore;
        boolean notify = true;
        if (!loadMore) {
            // A refresh replaces the list, so an empty first page leaves it empty and lets the
            // empty view show.
            feedList.clear();
        } else {
            // An empty extra page changes nothing and only shows the no-more toast.
            if (newFeedList.isEmpty()) {
                notify = false;
                ToastUtil.showNoMoreDatasInfo(activity);
            }
        }

        if (notify) {
            feedList.addAll(newFeedList);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        load(false, true);
    }

    @Override
    public void onLoadMore() {
        if (!hasMore) {
            ToastUtil.showNoMoreDatasInfo(activity);
            // The refresh indicator is stopped in a posted runnable, after the current load-more
            // event finishes.
            post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
        } else {
            load(true, false);
        }
    }

    private void onLoadFinished(boolean loadMore) {
        onRefreshComplete();
        // Bottom loading is enabled only while more pages remain.
        setBottomRefreshEnabled(hasMore);

        emptyView.setText(R.string.no_feed_for_dream_group);
        // The empty view appears only when the adapter has no feeds at all.
        emptyView.setVisibility(feedAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Inserts a new feed at the top and refetches detail with a broadcast, so the post count and
     * other screens update.
     */
    public void onFeedAdded(Feed feed) {
        // Reload the dream group detail for updating stats.
        loadDreamGroupDetail(true);
        // Add feed to list.
        feedList.add(0, feed);
        feedAdapter.notifyDataSetChanged();
    }

    public void onFeedChanged(Feed changedFeed, boolean deleted) {
        feedChanged(changedFeed, deleted);
        // Reload the dream group detail for updating stats.
        if (deleted) {
            // Stats are refetched only for deletions; other edits are copied into the list
            // directly.
            loadDreamGroupDetail(true);
        }
    }

    /**
     * Finds the first feed equal by isSameFeed; index then holds its position, and if none matches
     * nothing happens.
     */
    private void feedChanged(Feed changedFeed, boolean delete) {
        int index = -1;
        Feed targetFeed = null;
        for (Feed feed : feedList) {
            index++;
            if (feed.isSameFeed(changedFeed)) {
                targetFeed = feed;
                break;
            }
        }

        if (targetFeed != null) {
            if (!delete) {
                RootObject targetData = targetFeed.getData();
                RootObject srcData = changedFeed.getData();

                // Likes and stats are always copied; dream content or plan detail is copied only
                // when both feeds are of the same kind.
                targetFeed.copyLikeAndStats(srcData);
                if (targetData instanceof Dream && srcData instanceof Dream) {
                    targetFeed.setDream(changedFeed.getFeedDream());
                } else if (targetFeed.isPlan() && changedFeed.isPlan()) {
                    // Update plan detail.
                    targetFeed.copyPlanDetail(changedFeed);
                }
            }

            if (delete) {
                // Removes by position, which is safe because the loop stopped on the match.
                feedList.remove(index);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callback fired after each successful group detail load.
     */
    public interface OnDreamGroupLoadedListener {
        void onDreamGroupLoaded(DreamGroup dream);
    }

    public OnDreamGroupLoadedListener getOnDreamGroupLoadedListener() {
        return onDreamGroupLoadedListener;
    }

    public void setOnDreamGroupLoadedListener(OnDreamGroupLoadedListener onDreamGroupLoadedListener) {
        this.onDreamGroupLoadedListener = onDreamGroupLoadedListener;
    }

}
