/*
 * Builds the home screen of one dream: a swipeable two-page header of dream details and followers
 * sits above two switchable lists, index 0 for feeds and index 1 for plans. Pull-to-refresh and
 * load-more both go through load, which sends a paged request. Its callbacks merge the results
 * with refreshListView, then onLoadFinished updates the shared empty view and the bottom-refresh
 * state. Plans are kept twice, once as all plans and once as unfinished plans, each with its own
 * adapter, and the plan category radio group picks which adapter the plan list shows. updateHeader
 * must have stored a dream before any load, since every request reads dream.getId(). Edits made
 * elsewhere arrive through onFeedAdded and onFeedChanged, which patch the lists in place.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.RefreshableListView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.adapters.DreamFollowersAdapter;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.adapters.PlanAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.beans.UserObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class DreamHomeFeedView extends MultiSplitRefreshListView implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, SplitRefreshListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Number of follower slots in the header strip; when there are more followers, only the first
     * five are shown and the sixth slot holds a null entry.
     */
    private static final int MAX_DISPLAY_FOLLOWER_COUNT = 6;

    private Dream dream;
    private List<View> headerViewList;
    private RadioGroup naviGroup;
    private TextView dreamName;
    private TextView dreamTime;
    private TextView dreamStatus;
    private TextView dreamOwner;
    private TextView dreamSummary;
    private ViewGroup tagView;
    private ImageView imgDreamerHeader;
    private ImageView imgDream;
    private ImageView imgDreamBlur;
    private TextView channelName;
    private RadioButton btnFeed;
    private RadioButton btnPlan;
    private CheckBox btnFollow;
    private TextView btnEditDream;
    private User user;
    private List<Feed> feedList;

    private AbstractFeedAdapter feedAdapter;
    private View thumbView;
    private boolean self;

    private ListView feedListView;
    private View emptyView;

    private TextView txtEmptyHint;

    private Activity activity;

    private boolean hasMoreFeed;
    private boolean hasMorePlan;
    private List<Plan> planList;
    private RadioGroup planCategoryRadioGroup;
    private List<Plan> unfinishedPlanList;
    private PlanAdapter planAdapter;
    private PlanAdapter unfinishedPlanAdapter;
    private RadioButton btnAllPlan;
    private View privateMark;
    /**
     * Set on the first switch to the plan tab; onFeedAdded appends new plans only after this,
     * because the first non-load-more plan load clears the lists anyway.
     */
    private boolean planLoaded;//计划是否加载过
    private List<User> followers;
    private DreamFollowersAdapter followerAdapter;
    private ViewGroup followerParent;
    private HListView followerView;
    private ListView planListView;
    private MessageDialog planTipDialog;
    private View btnTipForEmpty;
    private OnDreamLoadedListener onDreamLoadedListener;

    /**
     * Called with the freshly fetched dream after loadDreamDetail has already redrawn the header
     * from it.
     */
    public interface OnDreamLoadedListener {
        void onDreamLoaded(Dream dream);
    }

    public DreamHomeFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is cast straight to Activity, so this view must be inflated with an Activity
        // context or construction throws ClassCastException.
        activity = (Activity) context;
        setFooterVerticalPadding(CommonUtil.dp2pxInt(activity, 3), CommonUtil.dp2pxInt(activity, 10));
        initList();
        addHeaderViews();
        followers = new ArrayList<>();
        followerAdapter = new DreamFollowersAdapter(activity, followers);
        // followerView is only found inside addHeaderViews, so the adapter can be attached only
        // after that call.
        followerView.setAdapter(followerAdapter);
        setOnRefreshListener(this);
        setOnLoadMoreListener(this);
    }

    @SuppressLint("InflateParams")
    private void initList() {
        // Index 0 is the feed list and index 1 the plan list; load, onLoadMore and onTypeChanged
        // all rely on this numbering through getCurrentListViewIndex.
        feedListView = getListViewAt(0);
        planListView = getListViewAt(1);
        feedList = new ArrayList<>();
        planList = new ArrayList<>();
        // Filled from the same plan responses as planList, keeping only unfinished plans, so the
        // two lists hold separate copies of the same Plan objects.
        unfinishedPlanList = new ArrayList<>();
        feedAdapter = new FeedAdapter(activity, feedList);
        planAdapter = new PlanAdapter(activity, planList);
        unfinishedPlanAdapter = new PlanAdapter(activity, unfinishedPlanList);
        feedAdapter.setInDreamHome(true);

        feedListView.setDivider(new ColorDrawable(ResourceUtil.getColor(activity, R.color.main_grey_bg)));
        feedListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10f));
        feedListView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.main_grey_bg));
        feedListView.setSelector(ResourceUtil.getDrawable(activity, R.color.transparent));

        feedListView.setAdapter(feedAdapter);

        View planHeader = activity.getLayoutInflater().inflate(R.layout.plan_list_header, null);
        planCategoryRadioGroup = (RadioGroup) planHeader.findViewById(R.id.planCategoryRadioGroup);
        btnAllPlan = (RadioButton) planHeader.findViewById(R.id.btnAllPlan);

        planListView.setDividerHeight(0);
        planListView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.main_grey_bg));
        planListView.setSelector(ResourceUtil.getDrawable(activity, R.color.transparent));
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set.
        planListView.addHeaderView(planHeader);
        planListView.setAdapter(planAdapter);

        // This view listens to both radio groups, and onCheckedChanged routes each event by the
        // group id.
        planCategoryRadioGroup.setOnCheckedChangeListener(this);
        emptyView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dream_home_empty_view, null);
        txtEmptyHint = (TextView) emptyView.findViewById(R.id.txtEmptyHint);

        btnTipForEmpty = emptyView.findViewById(R.id.btnTipForEmpty);
        // Both lists share one empty view; onTypeChanged and onLoadFinished switch its hint text
        // and tip button to match the visible list.
        setEmptyView(emptyView);
        // Shared by the tip button in the plan header and the one inside the empty view, so both
        // open the same dialog.
        View.OnClickListener showPlanTipListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlanTip();
            }
        };
        planHeader.findViewById(R.id.btnTip).setOnClickListener(showPlanTipListener);
        btnTipForEmpty.setOnClickListener(showPlanTipListener);
    }

    private void showPlanTip() {
        // The dialog is built on first use and kept in the field, so later taps reuse the same
        // instance.
        if (planTipDialog == null) {
            final View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reaches the dialog through the field, because the dialog does
                    // not exist yet when the listener is created.
                    if (planTipDialog != null) {
                        planTipDialog.dismiss();
                    }
                }
            };
            planTipDialog = new MessageDialog(activity, R.layout.plan_tip_dialog, R.style.TipDialog, new MenuDialog.DialogCallback() {
                @Override
                public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.findViewById(R.id.btnOk).setOnClickListener(dismissListener);
                }

                @Override
                public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {

                }
            });
        }
        planTipDialog.show();
    }

    @Override
    protected RefreshableListView createListView(int index) {
        final Context context = getContext();
        final Drawable shadow = ResourceUtil.getDrawable(context, R.drawable.grey_shadow_sep);
        final int shadowHeight = CommonUtil.dp2pxInt(context, 3);
        RefreshableListView listView;
        if (index == 1) {
            final int lineLeft = CommonUtil.dp2pxInt(context, 25);
            final Paint paint = new Paint();
            paint.setColor(0xffdfe3e4);
            paint.setStrokeWidth(CommonUtil.dp2pxInt(context, 2));
            listView = new RefreshableListView(context, this, true) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The line is drawn only when the list's real adapter has rows, so an empty
                    // plan list shows no timeline.
                    if (CommonUtil.getListRealAdapter(this).getCount() > 0) {
                        canvas.drawLine(lineLeft, 0, lineLeft, getHeight(), paint);
                    }
                }

                @Override
                public void draw(Canvas canvas) {
                    // draw() runs after the children are drawn and onDraw() before them, so the
                    // shadow lands on top of the rows while the timeline sits underneath them.
                    super.draw(canvas);
                    shadow.setBounds(0, 0, getWidth(), shadowHeight);
                    shadow.draw(canvas);
                }
            };
        } else {
            listView = new RefreshableListView(context, this, true) {
                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                    shadow.setBounds(0, 0, getWidth(), shadowHeight);
                    shadow.draw(canvas);
                }
            };
        }
        return listView;
    }

    @SuppressLint("InflateParams")
    private void addHeaderViews() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View header = layoutInflater.inflate(R.layout.dream_home_header, null);
        View firstHeader = layoutInflater.inflate(R.layout.dream_home_header_first, null);
        final View secondHeader = layoutInflater.inflate(R.layout.dream_home_header_second, null);
        headerViewList = new ArrayList<>();
        ViewPager viewPager = (ViewPager) header.findViewById(R.id.viewPager);
        naviGroup = (RadioGroup) header.findViewById(R.id.naviGroup);
        RadioGroup typeGroup = (RadioGroup) header.findViewById(R.id.typeGroup);
        btnFeed = (RadioButton) header.findViewById(R.id.btnFeed);
        btnPlan = (RadioButton) header.findViewById(R.id.btnPlan);
        thumbView = header.findViewById(R.id.thumbView);

        imgDream = (ImageView) header.findViewById(R.id.imgDream);
        imgDreamBlur = (ImageView) header.findViewById(R.id.imgDreamBlur);
        imgDreamerHeader = (ImageView) firstHeader.findViewById(R.id.imgDreamerHeader);
        dreamName = (TextView) firstHeader.findViewById(R.id.txtDreamName);
        dreamTime = (TextView) firstHeader.findViewById(R.id.dreamTime);
        dreamStatus = (TextView) firstHeader.findViewById(R.id.dreamStatus);
        privateMark = firstHeader.findViewById(R.id.privateMark);
        btnEditDream = (TextView) firstHeader.findViewById(R.id.btnEdit);
        btnFollow = (CheckBox) firstHeader.findViewById(R.id.btnFollow);
        dreamSummary = (TextView) secondHeader.findViewById(R.id.dreamSummary);
        tagView = (ViewGroup) secondHeader.findViewById(R.id.tagView);
        followerParent = (ViewGroup) secondHeader.findViewById(R.id.followerParent);
        followerView = (HListView) secondHeader.findViewById(R.id.followerView);
        channelName = (TextView) firstHeader.findViewById(R.id.txtChannel);
        dreamOwner = (TextView) firstHeader.findViewById(R.id.dreamOwner);
        Drawable leftDrawable = ResourceUtil.getDrawable(activity, R.drawable.ic_channel);
        int drawableY = CommonUtil.dp2pxInt(activity, 0.5f);
        leftDrawable.setBounds(0, drawableY, CommonUtil.dp2pxInt(activity, 12f), CommonUtil.dp2pxInt(activity, 9f) + drawableY);
        channelName.setCompoundDrawables(leftDrawable, null, null, null);

        // Centres the tab indicator under the left half of the screen. For example, a 1080px
        // screen gives a half of 540; with a 100px thumb, leftMargin = (540 - 100) / 2 = 220. The
        // thumb needs a fixed pixel width for this to work.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        int halfScreenWidth = CommonUtil.getScreenWidth(activity) / 2;
        lp.leftMargin = (halfScreenWidth - lp.width) / 2;

        headerViewList.add(firstHeader);
        headerViewList.add(secondHeader);
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        viewPager.setAdapter(new HeaderPagerAdapter());
        viewPager.addOnPageChangeListener(this);
        int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(activity);
        // The header height is the status bar plus 290dp, so the header content starts below the
        // status bar on devices where the layout extends under it.
        int headerHeight = statusBarHeight + CommonUtil.dp2pxInt(activity, 290);
        header.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        CommonUtil.resetTopViewHeight(activity, firstHeader);
        CommonUtil.resetTopViewHeight(activity, secondHeader);
        addHeaderView(header);

        View.OnClickListener toUserHomeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != user) {
                    PersonalActivity.startActivity((Activity) getContext(), user.getId());
                }
            }
        };
        ((RadioButton) typeGroup.getChildAt(0)).setChecked(true);
        typeGroup.setOnCheckedChangeListener(this);
        imgDreamerHeader.setOnClickListener(toUserHomeListener);
        dreamOwner.setOnClickListener(toUserHomeListener);
        // Brings the page indicator in line with the first page by hand, since setting the adapter
        // does not report the initial page as selected.
        onPageSelected(0);
    }

    /**
     * An id-only dream is only stored, which is enough for the loaders to read its id. Otherwise
     * the tab counts are always refreshed, while statsOnly skips the rest of the header. The
     * detailed fields are filled only when the dream has a user.
     */
    public void updateHeader(Dream dream, boolean statsOnly) {
        this.dream = dream;
        if (!dream.isIdOnly()) {
            user = dream.getUser();
            Stats stats = dream.getStats();
            planAdapter.setDream(dream);
            unfinishedPlanAdapter.setDream(dream);
            if (stats != null) {
                int postCount = stats.getNPosts();
                int planCount = stats.getNPlans();
                String postTxt = ResourceUtil.getString(activity, R.string.feed);
                String planTxt = ResourceUtil.getString(activity, R.string.plan);
                // For example, 12 posts gives "12 " followed by the feed label, while 0 posts
                // shows the bare label.
                btnFeed.setText(postCount > 0 ? postCount + " " + postTxt : postTxt);
                btnPlan.setText(planCount > 0 ? planCount + " " + planTxt : planTxt);
            }
            if (statsOnly) {
                return;
            }
            if (null != user) {
                String summary = dream.getText();
                dreamSummary.setVisibility(summary == null || summary.trim().isEmpty() ? View.GONE : View.VISIBLE);
                dreamSummary.setText(summary);
                dreamName.setText(dream.getTitle());
                dreamOwner.setText(user.getUsername());
                dreamTime.setText(TenYearsUtil.getDreamTimeInterval(activity, dream));
                dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(getContext(), dream.getStatus(), true));
                // The badge colour comes from the result looked up for the dream's status, drawn
                // on a rounded shape so the status text sits on a pill.
                TenYearsConst.FutureResult result =  TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
                int bgColor = result.getColor();
                float radius = CommonUtil.dp2pxInt(activity, 10);
                // RoundRectShape takes an x and y radius for each of the four corners, so eight
                // equal values give uniform 10dp rounding.
                float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
                ShapeDrawable dreamStatusBg = new ShapeDrawable(new RoundRectShape(radii, null, null));
                dreamStatusBg.getPaint().setColor(bgColor);
                CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, dreamStatusBg);

                privateMark.setVisibility(dream.isPrivate() ? View.VISIBLE : View.GONE);
                resetDreamTags(dream);
                channelName.setText(RuntimeInfo.getChannelName(activity, dream.getChannel()));
                // The channel label is shown only for a positive channel id, so 0 or a negative id
                // hides it.
                channelName.setVisibility(dream.getChannel() > 0 ? View.VISIBLE : View.GONE);

                ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
                ResourceUtil.loadImage(imgDreamBlur, dream.getImage(), 0, 0);
                ResourceUtil.loadImage(imgDreamerHeader, user.getAvatar(), 0, 0);
            }
        }
    }

    /**
     * Shows at most three tags in the first three children of tagView, which must be TextViews.
     * Five tags show the first three; two tags show children 0 and 1 and hide child 2; null or
     * empty tags hide the whole container.
     */
    private void resetDreamTags(Dream dream) {
        int maxCount = 3;
        String[] tags = dream.getTags();
        int tagCount = Math.min(maxCount, tags == null ? 0 : tags.length);
        if (tagCount > 0) {
            for (int i = 0; i < maxCount; i++) {
                TextView textView = (TextView) tagView.getChildAt(i);
                if (i < tagCount) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(tags[i]);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the list now showing. Feeds page by a timestamp cursor in seconds, and plans page by
     * an offset, with 20 items per request. A non-load-more call also reloads the followers and,
     * when asked, the dream details.
     */
    public void load(boolean isLoadmore, boolean loadDreamDetail) {
        int currentIndex = getCurrentListViewIndex();
        boolean isFeeds = currentIndex == 0;
        long from = 0;
        if (isFeeds) {
            int feedCount = feedAdapter.getCount();
            if (!isLoadmore || feedCount == 0) {
                // Dividing milliseconds by 1000 gives seconds, e.g. 1,700,000,000,123 ms becomes
                // 1,700,000,000, the same unit as a feed timestamp.
                from = Calendar.getInstance().getTimeInMillis() / 1000;
            } else {
                Feed last = (Feed) feedAdapter.getItem(feedCount - 1);
                // On load-more the cursor is the oldest feed shown, since the list ends with the
                // last item the server returned.
                from = last.getTimestamp();
            }
        } else {
            if (isLoadmore) {
                // The offset counts all loaded plans in planList, not the filtered unfinished
                // list, so paging stays correct on either plan tab.
                from = planList.size();
            }
        }
        final boolean loadMore = isLoadmore;
        if (!loadMore) {
            if (loadDreamDetail) {
                loadDreamDetail();
            }
            loadFollowers();
        }
        if (isFeeds) {
            ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_dream_news);
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dream.getId()), String.valueOf(from), "20");
            final boolean feeds = isFeeds;
            ApiAction<List<Feed>> action = new ApiAction<List<Feed>>(activity, actionProperty, new ApiAction.OnSuccessListener<List<Feed>>() {
                @Override
                public void onSuccess(ApiAction<List<Feed>> action, final ApiResponse<List<Feed>> response) {
                    // List and adapter changes are posted to the UI thread from the success
                    // callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshListView(response.getData(), feedList, feedAdapter, loadMore, response.isHasMore());
                            onLoadFinished(loadMore, feeds);
                        }
                    });
                }
            }, new ApiAction.OnFailListener<List<Feed>>() {

                @Override
                public void onFail(ApiAction<List<Feed>> action) {
                    onLoadFinished(loadMore, feeds);
                }

                @Override
                public void onEmpty(ApiAction<List<Feed>> action) {
                    onLoadFinished(loadMore, feeds);
                }
            });
            action.execute(new TypeReference<ApiResponse<List<Feed>>>() {
            });
        } else {
            ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_plans);
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dream.getId()), "2", String.valueOf(from), "20");
            final boolean feeds = isFeeds;
            ApiAction<List<Plan>> action = new ApiAction<List<Plan>>(activity, actionProperty, new ApiAction.OnSuccessListener<List<Plan>>() {
                @Override
                public void onSuccess(ApiAction<List<Plan>> action, final ApiResponse<List<Plan>> response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The same page goes into both plan lists; refreshListView drops
                            // finished plans only for the unfinished adapter.
                            refreshListView(response.getData(), planList, planAdapter, loadMore, response.isHasMore());
                            refreshListView(response.getData(), unfinishedPlanList, unfinishedPlanAdapter, loadMore, response.isHasMore());
                            onLoadFinished(loadMore, feeds);
                        }
                    });
                }
            }, new ApiAction.OnFailListener<List<Plan>>() {

                @Override
                public void onFail(ApiAction<List<Plan>> action) {
                    onLoadFinished(loadMore, feeds);
                }

                @Override
                public void onEmpty(ApiAction<List<Plan>> action) {
                    onLoadFinished(loadMore, feeds);
                }
            });
            action.execute(new TypeReference<ApiResponse<List<Plan>>>() {
            });
        }

    }

    /**
     * Fetches the full dream and redraws the whole header, then notifies the listener. No failure
     * listener is given, so a failed request leaves the header as it was.
     */
    private void loadDreamDetail() {
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_feed_detail, "dreamDetail");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dream.getId()));
        ApiAction<Dream> action = new ApiAction<Dream>(activity, actionProperty, new ApiAction.OnSuccessListener<Dream>() {
            @Override
            public void onSuccess(ApiAction<Dream> action, ApiResponse<Dream> response) {
                Dream dream = response.getData();
                updateHeader(dream, false);
                if (onDreamLoadedListener != null) {
                    onDreamLoadedListener.onDreamLoaded(dream);
                }
            }
        }, null);
        action.execute(new TypeReference<ApiResponse<Dream>>() {
        });
    }

    public void loadFollowers() {
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_dream_follower);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(dream.getId()), "0", "0");
        final ApiAction<List<UserObject>> action = new ApiAction<List<UserObject>>(activity, actionProperty, new ApiAction.OnSuccessListener<List<UserObject>>() {
            @Override
            public void onSuccess(ApiAction<List<UserObject>> userObjectAction, ApiResponse<List<UserObject>> response) {
                // Each returned wrapper is reduced to its User before being handed to
                // onFollowersLoaded.
                List<User> followers = new ArrayList<>();
                for (UserObject userObject : response.getData()) {
                    followers.add(userObject.getUser());
                }
                onFollowersLoaded(followers);
            }
        }, null);
        action.setShowErrorInfo(false);
        action.execute(new TypeReference<ApiResponse<List<UserObject>>>() {
        });
    }

    /**
     * Fills the displayed list: nine followers become five users plus a null slot, with all nine
     * handed to the adapter, while four followers are shown as they are. An empty result hides the
     * strip. Otherwise the strip width fits the slots exactly: with six slots, a 10px divider and
     * 25dp = 50px, the width is 10 × 5 + 50 × 6 = 350px.
     */
    private void onFollowersLoaded(List<User> follows) {
        followers.clear();
        if (follows.size() > MAX_DISPLAY_FOLLOWER_COUNT) {
            for (int i = 0;i < MAX_DISPLAY_FOLLOWER_COUNT - 1;i++) {
                followers.add(follows.get(i));
            }
            followers.add(null);
            followerAdapter.setAllMembers(follows);

        } else {
            followers.addAll(follows);
        }
        if (followers.isEmpty()) {
            followerParent.setVisibility(View.GONE);
        } else {
            int displayFollowerCount = followers.size();
            ViewGroup.LayoutParams lp = followerView.getLayoutParams();
            lp.width = followerView.getDividerWidth() * (displayFollowerCount - 1) + CommonUtil.dp2pxInt(activity, 25) * displayFollowerCount;
            followerView.setLayoutParams(lp);
            followerParent.setVisibility(View.VISIBLE);
        }
        followerAdapter.notifyDataSetChanged();
    }

    /**
     * A null page changes nothing, not even the hasMore flags. An empty page forces hasMore to
     * false. The flag is chosen by adapter identity, so both plan adapters write hasMorePlan with
     * the same value. A refresh replaces the list, and an empty load-more page only shows a toast.
     */
    private <T> void refreshListView(List<T> items, List<T> targetList, BaseAdapter targetAdapter, boolean loadMore, boolean hasMore) {
        if (items != null) {
            hasMore = items != null && !items.isEmpty() && hasMore;
            if (targetAdapter == feedAdapter) {
                hasMoreFeed = hasMore;
            } else {
                hasMorePlan = hasMore;
            }
            boolean needRefresh = true;
            if (!loadMore) {
                targetList.clear();
            } else {
                if (items.isEmpty()) {
                    needRefresh = false;
                    ToastUtil.showNoMoreDatasInfo(activity);
                }
            }
            if (needRefresh) {
                if (targetAdapter == unfinishedPlanAdapter) {
                    for (T item : items) {
                        // Items here are cast to Plan, so only the unfinished plan adapter may
                        // reach this branch.
                        if (!((Plan) item).isFinished()) {
                            targetList.add(item);
                        }
                    }
                } else {
                    targetList.addAll(items);
                }
                targetAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts the visible list from the newest item and also reloads the
        // dream details and followers.
        load(false, true);
    }

    @Override
    public void onLoadMore() {
        int currentIndex = getCurrentListViewIndex();
        // When the visible list is known to be exhausted, no request is sent; the spinner is
        // stopped by a posted runnable instead of inside this callback.
        if ((currentIndex == 0 && !hasMoreFeed) || (currentIndex == 1 && !hasMorePlan)) {
            ToastUtil.showNoMoreDatasInfo(activity);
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

    private void resetEmptyViewY() {
        if (emptyView.getVisibility() == View.VISIBLE) {
            //emptyView与ListView是追加部分 所以pading top的值应为scrollview位移的一半
            int emptyViewPaddingTop = (int) Math.abs(getRefreshView().getTranslationY()) / 2;
            emptyViewPaddingTop += CommonUtil.dp2pxInt(activity, 120);
            txtEmptyHint.setPadding(txtEmptyHint.getPaddingLeft(), emptyViewPaddingTop, txtEmptyHint.getPaddingRight(), txtEmptyHint.getPaddingBottom());
        }
    }

    /**
     * Runs after every request, whether it succeeded, failed or came back empty. It stops the
     * spinner and enables bottom refresh for that list only while it has more. The empty view
     * becomes INVISIBLE rather than GONE when rows exist, so it keeps its place in the layout.
     */
    private void onLoadFinished(boolean loadMore, boolean isFeeds) {
        onRefreshComplete();
        setBottomRefreshEnabledAt(isFeeds ? 0 : 1, isFeeds ? hasMoreFeed : hasMorePlan);
        if (isFeeds) {
            txtEmptyHint.setText(R.string.no_feed_for_dream);
            emptyView.setVisibility(feedAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        } else {
            txtEmptyHint.setText(R.string.no_plan_for_dream);
            emptyView.setVisibility(planAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
            // After a plan load, switches back to all plans if the unfinished filter is selected
            // but has nothing to show.
            onNoUnfinishedPlan();
        }
        resetEmptyViewY();
    }

    private void onNoUnfinishedPlan() {
        //当前是未完成列表，但是未完成计划为空，显示所有计划
        if (planCategoryRadioGroup.getCheckedRadioButtonId() == R.id.btnUnfinishedPlan && unfinishedPlanList.isEmpty()) {
            btnAllPlan.setChecked(true);
        }
    }

    /**
     * Reloads the details so counts stay current. A normal feed goes to the top of the feed list
     * as the newest item. A plan is added to the end of both plan lists, or only to planList if it
     * is finished.
     */
    public void onFeedAdded(Feed feed) {
        loadDreamDetail();
        if (!feed.isPlan()) {
            feedList.add(0, feed);
            feedAdapter.notifyDataSetChanged();
        } else {
            if (planLoaded) {
                Plan plan = (Plan) feed.getData();
                planList.add(plan);
                planAdapter.notifyDataSetChanged();
                if (!plan.isFinished()) {
                    unfinishedPlanList.add(plan);
                    unfinishedPlanAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * A finished plan is passed on as a delete for the unfinished list. For example, editing a
     * plan to finished (delete false) updates it in planList and removes it from
     * unfinishedPlanList. Non-delete changes also reload the details and followers.
     */
    public void onFeedChanged(Feed feed, boolean delete) {
        feedChanged(feed, delete);
        if (!delete) {
            loadDreamDetail();
            loadFollowers();
        }
        if (feed.isPlan()) {
            boolean input = delete;
            boolean finished = ((Plan) feed.getData()).isFinished();
            if (finished) {
                input = true;
            }
            planChanged(feed, delete, planList, planAdapter);
            planChanged(feed, input, unfinishedPlanList, unfinishedPlanAdapter);
            onNoUnfinishedPlan();
        }
    }

    /**
     * Updates or removes the first feed that isSameFeed matches; when nothing matches, the adapter
     * is not notified.
     */
    private void feedChanged(Feed feed, boolean delete) {
        int index = 0;
        int position = -1;
        for (Feed originFeed : feedList) {
            if (originFeed.isSameFeed(feed)) {
                if (!delete) {
                    RootObject originDream = originFeed.getData();
                    RootObject newDream = feed.getData();
                    //更新点赞数和Stats
                    originFeed.copyLikeAndStats(newDream);
                    // When both sides hold a dream, the stored dream is replaced; for plans, only
                    // the plan details are copied into the existing object.
                    if (originDream instanceof Dream && newDream instanceof Dream) {
                        originFeed.setDream(feed.getFeedDream());
                    } else if (originFeed.isPlan() && feed.isPlan()) {
                        //更新计划的详细信息
                        originFeed.copyPlanDetail(feed);
                    }
                }
                position = index;
                break;
            } else {
                index++;
            }
        }
        if (position >= 0) {
            if (delete) {
                feedList.remove(position);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the plan whose id equals the feed's id. It then removes that plan, or copies likes,
     * stats and details into the existing object, so adapter rows keep their object. No match
     * leaves the list unchanged.
     */
    private void planChanged(Feed feed, boolean delete, List<Plan> targetList, PlanAdapter targetAdapter) {
        Plan newPlan = (Plan) feed.getData();
        int index = 0;
        int position = -1;
        for (Plan originPlan : targetList) {
            if (originPlan.getId() == feed.getId()) {
                position = index;
                break;
            } else {
                index++;
            }
        }
        if (position >= 0) {
            if (delete) {
                targetList.remove(position);
            } else {
                Plan originPlan = targetList.get(position);
                originPlan.copyLikeAndStats(newPlan);
                //更新计划的详细信息
                originPlan.copyPlanDetail(newPlan);
            }
            targetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The second argument is the newly checked button id; events from any other group are ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (radioGroup.getId()) {
            case R.id.typeGroup:
                onTypeChanged(radioGroup, i);
                break;
            case R.id.planCategoryRadioGroup:
                onPlanCategoryChanged(radioGroup, i);
                break;
        }
    }

    /**
     * Switches between the two lists and slides the tab indicator. With a 600px group, half is
     * 300: choosing plans puts the thumb at 300 and animates it from -300 relative offset, so it
     * slides in from the left half, and feeds do the reverse.
     */
    private void onTypeChanged(RadioGroup parent, int checkedId) {
        onRefreshComplete();
        int itemWidthHalf = parent.getWidth() / 2;
        int lastLeft = 0;
        switch (checkedId) {
            case R.id.btnFeed:
                lastLeft = itemWidthHalf;
                thumbView.setTranslationX(0);
                showListView(0, true);
                txtEmptyHint.setText(R.string.no_feed_for_dream);
                btnTipForEmpty.setVisibility(View.GONE);
                emptyView.setVisibility(feedAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.btnPlan:
                lastLeft = -itemWidthHalf;
                thumbView.setTranslationX(itemWidthHalf);
                showListView(1, true);
                // The first visit to the plan tab shows a loading hint and starts the first plan
                // load; load only queues the request, so the flag is set at once.
                if (!planLoaded) {
                    txtEmptyHint.setText(R.string.loading_data);
                    load(false, false);
                    planLoaded = true;
                } else {
                    txtEmptyHint.setText(R.string.no_plan_for_dream);
                }
                btnTipForEmpty.setVisibility(View.VISIBLE);
                emptyView.setVisibility(planAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
                break;
        }
        resetEmptyViewY();
        TranslateAnimation translateAnimation = new TranslateAnimation(lastLeft, 0, 0, 0);
        translateAnimation.setDuration(150);
        thumbView.startAnimation(translateAnimation);
    }

    /**
     * Swaps the plan list's adapter. Asking for unfinished plans when there are none falls back to
     * all plans, with a warning toast.
     */
    private void onPlanCategoryChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.btnAllPlan:
                planListView.setAdapter(planAdapter);
                break;
            case R.id.btnUnfinishedPlan:
                if (unfinishedPlanList.size() > 0) {
                    planListView.setAdapter(unfinishedPlanAdapter);
                } else {
                    //如果当前没有未完成计划，则显示所有计划
                    planCategoryRadioGroup.setOnCheckedChangeListener(null);
                    btnAllPlan.setChecked(true);
                    ToastUtil.showWarningToast(activity, R.string.no_unfinished_plan);
                    planCategoryRadioGroup.setOnCheckedChangeListener(this);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset == 0) {
            imgDreamBlur.setAlpha(position == 0 ? 0f : 1f);
        } else {
            imgDreamBlur.setAlpha(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        ((RadioButton) naviGroup.getChildAt(position)).setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Returns null while imgDream has no drawable or holds a drawable that is not a bitmap.
     */
    public Bitmap getDreamBg() {
        Bitmap bitmap = null;
        Drawable drawable = imgDream.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    public CheckBox getFollowButton() {
        return btnFollow;
    }

    public TextView getEditDreamButton() {
        return btnEditDream;
    }

    public boolean isSelf() {
        return self;
    }

    /**
     * Passes ownership to all three adapters so rows stay consistent whichever list or filter is
     * showing.
     */
    public void setSelf(boolean self) {
        this.self = self;
        feedAdapter.setSelfDream(self);
        planAdapter.setSelfDream(self);
        unfinishedPlanAdapter.setSelfDream(self);
    }

    /**
     * Pages are the two prebuilt header views; each view is its own key, so isViewFromObject is a
     * plain identity check and pages are never inflated again.
     */
    private class HeaderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return headerViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(headerViewList.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = headerViewList.get(position);
            ((ViewPager) container).addView(view);
            return view;
        }
    }

    public OnDreamLoadedListener getOnDreamLoadedListener() {
        return onDreamLoadedListener;
    }

    public void setOnDreamLoadedListener(OnDreamLoadedListener onDreamLoadedListener) {
        this.onDreamLoadedListener = onDreamLoadedListener;
    }
}
