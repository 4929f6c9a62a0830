/*
 * Shows one user's profile: a header with name, descriptions, images, stat counts and action
 * buttons above a list of that user's dreams sorted by deadline, with a floating year navigator
 * beside it. Data comes from two async requests, for user info and for dreams, started in
 * onActivityCreated, reloaded when the fragment is shown again, and reloaded or edited in place by
 * broadcasts registered in onCreate. For the user's own profile, dreams whose deadline is before
 * January 1 of the current year are held back in pastDreams. They are merged into the visible list
 * only when the navigator selects an earlier year. A chain of one-time guide overlays, each
 * recorded under a preference key, points out the personal info, chat, share and publish buttons
 * in turn.
 */
package me.tenyears.futureline.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.properties.IntegerProperty;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.GradientState;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.FollowedActivity;
import me.tenyears.futureline.FriendsActivity;
import me.tenyears.futureline.MainActivity;
import me.tenyears.futureline.PersonalInfoActivity;
import me.tenyears.futureline.PublishDreamActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.SettingActivity;
import me.tenyears.futureline.SinaWeiboEditActivity;
import me.tenyears.futureline.adapters.PersonalAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.TimelineNavigationView;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class PersonalFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        SplitRefreshListView.OnHeaderMovedListener, TimelineNavigationView.OnYearChangeListener {

    private static final String TAG = PersonalFragment.class.getSimpleName();

    /**
     * Keys inside the "pref_guide_show" preference group. An empty value means that guide has not
     * been finished yet, and setGuideFinish writes a non-empty value.
     */
    private static final String PERF_KEY_PERSONAL_INFO = "perf_key_personal_info";
    private static final String PERF_KEY_CHAT = "perf_key_chat";
    private static final String PERF_KEY_PUBLISH_DREAM = "perf_key_publish_dream";
    private static final String PERF_KEY_SHARE_ME = "perf_key_share_me";
    private static final String PERF_KEY_SHARE_OTHER = "perf_key_share_other";

    private Activity activity;

    /**
     * MessageFormat pattern that takes the count as argument 0 and the label as argument 1.
     * statFormatReverse takes them the other way round: label as argument 0 and count as argument
     * 1.
     */
    private String statFormat;
    private String statFormatReverse;
    private SplitRefreshListView dreamView;
    private TextView txtTitle;
    private TimelineNavigationView navigationView;

    private BroadcastReceiver broadcastReceiver;

    private ImageButton btnReward;
    private CheckBox btnFollow;
    private TextView txtTimeline;

    private ImageView imgUserBg;
    private ImageView imgUserHeader;
    private ImageView blurBg;
    private TextView txtUserName;
    private TextView txtCurrentDesc;
    private TextView txtFutureDesc;
    private TextView txtAdmireCount;
    private TextView txtFeedCount;
    private TextView txtDreamCount;
    private TextView txtFollowingCount;
    private TextView txtFollowerCount;

    /**
     * Backing list handed to the adapter in initList. It is only ever cleared or edited in place,
     * never replaced, so the adapter sees each change after notifyDataSetChanged.
     */
    private List<Dream> dreamList;
    /**
     * Own-profile dreams with a deadline before getPastDeadlineCutoff that are kept out of
     * dreamList until viewPast merges them. The list stays sorted by deadline, so every entry
     * comes before every dreamList entry.
     */
    private List<Dream> pastDreams;
    private PersonalAdapter adapter;
    private MessageDialog messageDialog;

    private User user;
    private int userId;
    private boolean isSelf;
    /**
     * True for other users' profiles from the start, and set by viewPast once past dreams have
     * been merged in.
     */
    private boolean showAllDreams;
    /**
     * Set at the end of view binding. Before it is set, refreshUserInfo only raises needFillData
     * instead of touching views.
     */
    private boolean uiInited;
    private boolean needFillData;

    private View timelineHeader;
    private View topBar;
    private View followButtonParent;
    private View chatButtonParent;
    private View btnPersonalInfo;
    private View btnPublish;
    private View timelineFromView;
    /**
     * Holds the latest header translation as an int, for GradientState to read when it recolours
     * the top bar.
     */
    private IntegerProperty translationYProperty;

    /**
     * Written by the list's scroll listener. The polling loop in onYearChanged re-issues its
     * scroll only while this equals SCROLL_STATE_IDLE.
     */
    private int lastScrollState;

    /**
     * Each guide handle is kept so that its next-step method can call cleanUp on the overlay it
     * started.
     */
    private TourGuide mTutorialHandler;
    private TourGuide mChatTutorialHandler;
    private TourGuide mTutorialPublishDreamHandler;
    private TourGuide mShareTutorialHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached once here. Every later method uses it, including onDestroy, which
        // must unregister from the same context it registered with.
        activity = getActivity();

        translationYProperty = new IntegerProperty();

        // All six actions go to parseBroadcast, which filters by the loaded user's id.
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.DreamUpdated.name());
        intentFilter.addAction(BroadcastAction.DreamDeleted.name());
        intentFilter.addAction(BroadcastAction.DreamAdded.name());
        intentFilter.addAction(BroadcastAction.FeedDeleted.name());
        intentFilter.addAction(BroadcastAction.FeedAdded.name());
        intentFilter.addAction(BroadcastAction.UserUpdated.name());
        // Registration follows the fragment's lifetime rather than its view's, and is undone in
        // onDestroy. A broadcast can therefore arrive before the views exist; parseBroadcast
        // ignores it until user is set.
        activity.registerReceiver(this.broadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // A missing "uid" extra gives 0, which is treated as the signed-in user's own profile. A
        // positive id is checked against the current account by RuntimeInfo.isSelf.
        userId = intent.getIntExtra("uid", 0);
        isSelf = userId > 0 ? RuntimeInfo.isSelf(activity, userId) : true;
        // Own profile starts with past dreams hidden; another user's profile shows all dreams at
        // once.
        showAllDreams = !isSelf;

        View rootView = inflater.inflate(R.layout.fragment_personal, container, false);

        statFormat = ResourceUtil.getString(activity, R.string.dream_stat_format_single_gray);
        statFormatReverse = ResourceUtil.getString(activity, R.string.dream_stat_format_single_gray_reverse);
        txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        blurBg = (ImageView) rootView.findViewById(R.id.blurBg);
        dreamView = (SplitRefreshListView) rootView.findViewById(R.id.dreamView);
        topBar = rootView.findViewById(R.id.topBar);
        navigationView = (TimelineNavigationView)rootView.findViewById(R.id.navigationView);
        btnReward = (ImageButton) rootView.findViewById(R.id.btnReward);
        btnReward.setOnClickListener(this);
        navigationView.setOnYearChangeListener(this);

        // The top bar height is adjusted first, so that the list's minimum top height copies the
        // final value. The header then collapses exactly to the bar.
        CommonUtil.resetTopViewHeight(activity, topBar);
        initList();
        dreamView.setMinTopHeight(topBar.getLayoutParams().height);

        // From here on refreshUserInfo writes to views directly.
        uiInited = true;

        // The back button only appears when the fragment is hosted outside MainActivity. Inside
        // MainActivity, the settings button appears for the own profile only.
        if (!(this.activity instanceof MainActivity)) {
            View backButton = rootView.findViewById(R.id.btnBack);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
        } else {
            if (isSelf) {
                View btnSetting = rootView.findViewById(R.id.btnSetting);
                btnSetting.setVisibility(View.VISIBLE);
                btnSetting.setOnClickListener(this);
            }
        }

        // Only the own profile gets a publish button. initTutorialPublishDreamBtn is reached only
        // for self, so it never sees a null btnPublish.
        if (isSelf) {
            this.btnPublish = rootView.findViewById(R.id.btnPublish);
            this.btnPublish.setVisibility(View.VISIBLE);
            this.btnPublish.setOnClickListener(this);
        }

        // Applies user info that came in before the views were bound, if a user object is already
        // held.
        if (this.needFillData && this.user != null) {
            this.refreshUserInfo(this.user);
        }

        // First guide step: personal info, if it was never finished. If it was finished and the
        // profile is someone else's, the chat guide starts instead.
        if(TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_PERSONAL_INFO))){
            initTutorialPersonalInfo();
        } else if(!isSelf && TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_CHAT))){
            initTutorialChatBtn();
        }

        // Later guide steps, entered only after the personal info guide is finished. Self: share
        // guide, then publish guide. Others: share guide once chat is done. The conditions exclude
        // each other and the block above, so at most one guide starts here. Later steps are
        // chained by the next-step methods.
        if(isSelf){
            if(!TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_PERSONAL_INFO))
                    && TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_SHARE_ME))){
                initTutorialShare();
            }else if(!TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_PERSONAL_INFO))
                    && !TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_SHARE_ME))
                    && TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_PUBLISH_DREAM))){
                    initTutorialPublishDreamBtn();
            }
        }else {
            if(!TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_PERSONAL_INFO))
                    && !TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_CHAT))
                    && TextUtils.isEmpty(RuntimeInfo.getPreferenceValue(activity, "pref_guide_show", PERF_KEY_SHARE_OTHER))){
                initTutorialShare();
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both requests are started only once the activity exists. They run independently, and
        // their callbacks may arrive in either order.
        load();
    }

    @Override
    public void onDestroy() {
        // Any failure to unregister is only logged, so super.onDestroy always runs and the
        // receiver reference is always dropped.
        try {
            this.activity.unregisterReceiver(this.broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        this.broadcastReceiver = null;
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void initList() {
        this.dreamList = new ArrayList<Dream>();
        this.pastDreams = new ArrayList<Dream>();
        this.adapter = new PersonalAdapter(activity, this.dreamList);

        // Inflated without a parent because the list attaches it as a header view; the lint
        // warning about this is suppressed above.
        this.timelineHeader = LayoutInflater.from(activity).inflate(R.layout.timeline_header, null);
        this.imgUserHeader = (ImageView) this.timelineHeader.findViewById(R.id.imgUserHeader);
        this.imgUserBg = (ImageView) this.timelineHeader.findViewById(R.id.imgUserBg);
        {
            ViewGroup.LayoutParams lp = this.imgUserBg.getLayoutParams();
            int screenWidth = CommonUtil.getScreenWidth(activity);
            // Background height is 0.618 of screen width plus the status bar height. A 1080 px
            // screen with a 72 px bar gives 667 + 72 = 739 px.
            lp.height = (int) (screenWidth * 0.618) + CommonUtil.getStatusBarHeightKitkatOrHigh(activity);
        }
        this.txtUserName = (TextView) this.timelineHeader.findViewById(R.id.txtUserName);
        this.txtCurrentDesc = (TextView) this.timelineHeader.findViewById(R.id.txtCurrentDesc);
        this.txtFutureDesc = (TextView) this.timelineHeader.findViewById(R.id.txtFutureDesc);
        this.txtAdmireCount = (TextView) this.timelineHeader.findViewById(R.id.admireNumber);
        this.txtFeedCount = (TextView) this.timelineHeader.findViewById(R.id.feedNumber);
        this.txtDreamCount = (TextView) this.timelineHeader.findViewById(R.id.dreamNumber);
        this.txtFollowingCount = (TextView) this.timelineHeader.findViewById(R.id.followingNumber);
        this.txtFollowerCount = (TextView) this.timelineHeader.findViewById(R.id.followerNumber);
        this.followButtonParent = this.timelineHeader.findViewById(R.id.followButtonParent);
        this.chatButtonParent = this.timelineHeader.findViewById(R.id.chatButtonParent);
        this.btnFollow = (CheckBox)this.timelineHeader.findViewById(R.id.btnFollow);
        this.btnPersonalInfo = this.timelineHeader.findViewById(R.id.btnPersonalInfo);
        this.timelineFromView = this.timelineHeader.findViewById(R.id.timelineFromView);
        this.txtTimeline = (TextView)this.timelineHeader.findViewById(R.id.txtTimeline);

        // The header scrolls with the list and reports its movement to onHeaderMoved,
        // onHeaderMoveStarted and onHeaderMoveFinished. The pull-to-refresh gesture is turned off.
        this.dreamView.addHeaderView(this.timelineHeader);
        this.dreamView.getRefreshView().setEnabled(false);
        this.dreamView.setOnHeaderMovedListener(this);
        ListView listView = this.dreamView.getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(R.color.transparent);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setAdapter(adapter);
        // Only the scroll state is recorded; onScroll is left empty.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        this.txtDreamCount.setOnClickListener(this);
        this.txtFollowingCount.setOnClickListener(this);
        this.txtFollowerCount.setOnClickListener(this);
        this.btnPersonalInfo.setOnClickListener(this);

        // Other users get the follow and chat controls. The chat icon is sized to 15 x 13 dp and
        // shifted down 0.5 dp before being placed left of the text. The own profile gets the
        // personal settings button instead.
        if (!isSelf) {
            TextView btnChat = (TextView) this.timelineHeader.findViewById(R.id.btnChat);
            Drawable drawable = ResourceUtil.getDrawable(activity, R.drawable.icon_chat);
            int top = CommonUtil.dp2pxInt(activity, 0.5F);
            drawable.setBounds(0, top, CommonUtil.dp2pxInt(activity, 15), CommonUtil.dp2pxInt(activity, 13) + top);
            btnChat.setCompoundDrawables(drawable, null, null, null);

            this.followButtonParent.setVisibility(View.VISIBLE);
            this.chatButtonParent.setVisibility(View.VISIBLE);
            this.followButtonParent.setOnClickListener(this);
            this.chatButtonParent.setOnClickListener(this);
            btnChat.setOnClickListener(this);
        } else {
            View btnPersonalSetting = this.timelineHeader.findViewById(R.id.btnPersonalSetting);
            btnPersonalSetting.setVisibility(View.VISIBLE);
            btnPersonalSetting.setOnClickListener(this);
        }
    }

    private void load() {
        this.loadUserInfo();
        this.loadDreams();
    }

    private void loadUserInfo() {
        // Another user's info comes from the user info API with the token and that user's id. The
        // own profile's info comes through RuntimeInfo's current-user callback. Both routes end in
        // refreshUserInfo.
        if (!this.isSelf) {
            ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_user_info);
            actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(this.userId));

            ApiAction<User> action = new ApiAction<User>(this.activity, actionProperty, new ApiAction.OnSuccessListener<User>() {
                @Override
                public void onSuccess(ApiAction<User> action, ApiResponse<User> response) {
                    refreshUserInfo(response.getData());
                }
            }, null);
            action.execute(new TypeReference<ApiResponse<User>>() {
            });
        } else {
            RuntimeInfo.getCurrentUser(activity, new RuntimeInfo.UserGotCallback() {
                @Override
                public void callback(User currentUser) {
                    refreshUserInfo(currentUser);
                }
            }, true);
            // The account is fetched with no callback, so nothing in this fragment uses its
            // result.
            RuntimeInfo.getAccount(activity, null, true);
        }
    }

    private void loadDreams() {
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_dreams);
        // For the own profile userId can be 0, and it is sent as "0".
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(this.userId));

        ApiAction<List<Dream>> action = new ApiAction<List<Dream>>(this.activity, actionProperty, new ApiAction.OnSuccessListener<List<Dream>>() {
            @Override
            public void onSuccess(ApiAction<List<Dream>> action, ApiResponse<List<Dream>> response) {
                refreshDreamList(response.getData());
            }
        }, null);
        action.execute(new TypeReference<ApiResponse<List<Dream>>>() {
        });
    }

    /**
     * A negative count is shown as the infinity string; any other count is shown as its decimal
     * text. For example, -1 becomes the infinity string and 12 becomes "12". Both are put into
     * statFormat together with the follower label.
     */
    private Spanned getFansNumStr(int fansCount) {
        String count;
        if (fansCount < 0) {
            count = ResourceUtil.getString(this.activity, R.string.infinity);
        } else {
            count = String.valueOf(fansCount);
        }
        return Html.fromHtml(MessageFormat.format(this.statFormat, count, ResourceUtil.getString(this.activity, R.string.follower_nick)));
    }

    private void refreshUserInfo(User user) {
        // Called from async callbacks that may return before onCreateView has bound the views, so
        // in that case only the flag is set.
        if (!this.uiInited) {
            this.needFillData = true;
        } else {
            this.user = user;
            Stats stats = user.getStats();
            String currentDescFormat = ResourceUtil.getString(this.activity, R.string.current_desc_format);
            String futureDescFormat = ResourceUtil.getString(this.activity, R.string.future_desc_format);

            this.txtTitle.setText(user.getUsername());
            this.txtUserName.setText(user.getUsername());
            // User text is HTML-encoded before it goes into the HTML format, so markup in a
            // description shows up literally. String.valueOf turns a null description into the
            // text "null".
            this.txtCurrentDesc.setText(Html.fromHtml(MessageFormat.format(currentDescFormat, TextUtils.htmlEncode(String.valueOf(user.getCurrentDesc())))));
            this.txtFutureDesc.setText(Html.fromHtml(MessageFormat.format(futureDescFormat, TextUtils.htmlEncode(String.valueOf(user.getFutureDesc())))));
            ResourceUtil.loadImage(this.blurBg, user.getImage(), 0, 0);
            ResourceUtil.loadImage(this.imgUserBg, user.getImage(), 0, 0);
            ResourceUtil.loadImage(this.imgUserHeader, user.getAvatar(), 0, 0);
            // The reverse format puts the label before the count. These counts go to MessageFormat
            // as they are, while getFansNumStr passes the follower count as a String.
            this.txtFeedCount.setText(Html.fromHtml(MessageFormat.format(this.statFormatReverse, ResourceUtil.getString(activity, R.string.feed),
                    stats.getNPosts())));
            this.txtAdmireCount.setText(Html.fromHtml(MessageFormat.format(this.statFormatReverse, ResourceUtil.getString(activity, R.string.admire),
                    stats.getNLikes())));
            this.txtDreamCount.setText(Html.fromHtml(MessageFormat.format(this.statFormat, stats.getNDreams(), ResourceUtil.getString(activity, R.string.dream))));
            this.txtFollowingCount.setText(Html.fromHtml(MessageFormat.format(this.statFormat, stats.getNFollowing(),
                    ResourceUtil.getString(this.activity, R.string.follow))));

            this.txtFollowerCount.setText(getFansNumStr(stats.getNFollowers()));

            // The listener is removed while the checked state is set from loaded data, so that
            // this change does not reach onCheckedChanged and send a follow request.
            if (!isSelf) {
                this.btnFollow.setOnCheckedChangeListener(null);
                this.btnFollow.setChecked(user.getRelationship().isFollowing());
                this.btnFollow.setText(user.getRelationship().isFollowing() ? R.string.followed : R.string.follow);
                this.btnFollow.setOnCheckedChangeListener(this);
            }

            // The adapter gets the user as well as the dream list, and is redrawn with both.
            this.adapter.setUser(user);
            this.adapter.notifyDataSetChanged();
        }
    }

    private void refreshDreamList(List<Dream> dreams) {
        // Clears any layout animation left by viewPast, so that a reload does not replay the
        // reveal animation.
        this.dreamView.getListView().setLayoutAnimation(null);
        this.pastDreams.clear();
        List<Dream> displayedDreams = new ArrayList<>();
        // Starts at the current time in seconds and is lowered to the earliest dream timestamp.
        // The timeline never starts later than this year.
        long timelineFromDate = System.currentTimeMillis() / 1000;

        // With no dreams, the "timeline from" line is hidden and the header cannot be moved, so
        // the navigator never appears.
        if (dreams == null || dreams.isEmpty()) {
            this.timelineFromView.setVisibility(View.INVISIBLE);
            this.dreamView.setEnableHeaderMove(false);
        } else {
            // Orders by deadline ascending and returns the sign of the long difference, not a cast
            // of it to int.
            Collections.sort(dreams, new Comparator<Dream>() {
                @Override
                public int compare(Dream dream1, Dream dream2) {
                    int result = 0;
                    long delta = dream1.getDeadline() - dream2.getDeadline();
                    if (delta > 0L) {
                        result = 1;
                    } else if (delta < 0L) {
                        result = -1;
                    }
                    return result;
                }
            });
            if (this.showAllDreams) {
                displayedDreams.addAll(dreams);

                for (Dream dream : dreams) {
                    timelineFromDate = Math.min(timelineFromDate, dream.getTimestamp());
                }
            } else {
                // Own profile: dreams due on or after January 1 of the current year are displayed,
                // and earlier ones go to pastDreams. Since the list is sorted, every past dream
                // comes before every displayed one.
                long todaySecond = getPastDeadlineCutoff();

                for (Dream dream : dreams) {
                    timelineFromDate = Math.min(timelineFromDate, dream.getTimestamp());
                    if (dream.getDeadline() >= todaySecond) {
                        displayedDreams.add(dream);
                    } else {
                        this.pastDreams.add(dream);
                    }
                }

                // With fewer than two upcoming dreams, all past dreams are shown anyway. For
                // example, 3 past and 1 upcoming give 4 displayed dreams and an empty pastDreams.
                // Putting them at index 0 keeps the deadline order.
                if (displayedDreams.size() < 2) {
                    displayedDreams.addAll(0, this.pastDreams);
                    this.pastDreams.clear();
                }
            }
            this.refreshTimelineFromView(timelineFromDate);
            this.dreamView.setEnableHeaderMove(true);
        }

        // The adapter's list is refilled in place, never reassigned.
        this.dreamList.clear();
        this.dreamList.addAll(displayedDreams);

        this.adapter.notifyDataSetChanged();

        // The navigator is rebuilt last, after both lists hold their final contents.
        this.refreshNavigationView();
    }

    private void refreshTimelineFromView(long timelineFromDate) {
        Calendar deadline = Calendar.getInstance();
        // Dream times are in seconds and Calendar wants milliseconds. The year uses the default
        // time zone.
        deadline.setTimeInMillis(timelineFromDate * 1000);
        int year = deadline.get(Calendar.YEAR);
        String format = ResourceUtil.getString(activity, R.string.dream_timeline_from);
        this.txtTimeline.setText(MessageFormat.format(format, String.valueOf(year)));
        this.timelineFromView.setVisibility(View.VISIBLE);
    }

    private void refreshNavigationView() {
        // LinkedHashSet drops repeated years and keeps the order they first appear in. Past dreams
        // come first and both lists are sorted, so the years come out ascending. Three deadlines
        // spread over two years give two entries.
        Set<String> years = new LinkedHashSet<>();
        Calendar deadline = Calendar.getInstance();
        // past dreams first, then the displayed ones
        List<Dream> dreams = new ArrayList<>();
        dreams.addAll(this.pastDreams);
        dreams.addAll(this.dreamList);
        for (Dream dream : dreams) {
            deadline.setTimeInMillis(dream.getDeadline() * 1000);
            years.add(String.valueOf(deadline.get(Calendar.YEAR)));
        }
        String[] yearsArray = new String[years.size()];
        years.toArray(yearsArray);
        this.navigationView.fill(yearsArray);

        // The highlighted year follows the list's first visible row. With an empty list this is
        // null and the navigator keeps its previous selection.
        String year = getCurrentNavigationYear();
        if(year != null){
            this.navigationView.setCurrentYear(year, false);
        }
    }

    private String getCurrentNavigationYear(){
        String year = null;
        if(!this.dreamList.isEmpty()) {
            ListView listView = this.dreamView.getListView();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            View firstVisibleItem = listView.getChildAt(0);
            // If the top child has scrolled more than half out of view, the next position is used
            // when it exists. A 200 px child whose bottom is at 80 px counts as gone, since 80 <
            // 100.
            if(firstVisibleItem != null && firstVisibleItem.getBottom() < (firstVisibleItem.getHeight() / 2)){
                if(this.dreamList.size() > firstVisiblePosition + 1){
                    firstVisiblePosition++;
                }
            }
            Dream dream = this.dreamList.get(firstVisiblePosition);
            Calendar deadline = Calendar.getInstance();
            deadline.setTimeInMillis(dream.getDeadline() * 1000);
            year = String.valueOf(deadline.get(Calendar.YEAR));
        }
        return year;
    }

    private void parseBroadcast(Context context, Intent intent) {
        // Broadcasts are ignored until a user has been loaded, because each branch compares ids
        // against it.
        if (this.user != null) {
            BroadcastAction action = BroadcastAction.parse(intent.getAction());
            // A new dream by this user triggers a full reload of both user info and dreams.
            if (action == BroadcastAction.DreamAdded) {
                Dream dream = (Dream) intent.getSerializableExtra("dream");
                if (dream.getUser() != null && dream.getUser().getId() == this.user.getId()) {
                    this.load();
                }
            } else if (action == BroadcastAction.DreamUpdated || action == BroadcastAction.DreamDeleted) {
                Dream dream = (Dream) intent.getSerializableExtra("dream");
                if (dream.getUser() != null && dream.getUser().getId() == this.user.getId()) {
                    // Edits and deletions are applied in place. A deletion also reloads user info
                    // so that the dream count shown is updated.
                    boolean delete = action == BroadcastAction.DreamDeleted;
                    this.onDreamChanged(dream, delete);
                    if (delete) {
                        loadUserInfo();
                    }
                }
            } else {
                User messageUser = null;
                // Feed changes and user updates reload only the user info. The follow handler in
                // this fragment sends UserUpdated for the viewed user, which comes back here and
                // reloads that user's info.
                if (action == BroadcastAction.FeedDeleted || action == BroadcastAction.FeedAdded) {
                    Feed feed = (Feed) intent.getSerializableExtra("feed");
                    messageUser = feed.getUser();
                } else if (action == BroadcastAction.UserUpdated) {
                    messageUser = (User) intent.getSerializableExtra("user");
                }
                if (messageUser != null && messageUser.getId() == this.user.getId()) {
                    this.loadUserInfo();
                }
            }
        }
    }

    private void share() {
        if (this.user != null) {
            final Bitmap shareBitmap;
            // The share image is the avatar currently shown, and only when it is a BitmapDrawable;
            // the instanceof check also rules out null.
            Drawable drawable = this.imgUserHeader.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                shareBitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                shareBitmap = null;
            }

            // No dialog opens while the avatar has not loaded or its bitmap has been recycled.
            if (shareBitmap != null && !shareBitmap.isRecycled()) {
                // The share link is built by placing the user id into the SHARE_DREAMER_URL
                // pattern. Title is the user name and body is the future description.
                final String url = MessageFormat.format(TenYearsConst.SHARE_DREAMER_URL, String.valueOf(this.user.getId()));
                final String title = this.user.getUsername();
                final String content = this.user.getFutureDesc();
                ShareToDialog shareToDialog = new ShareToDialog(this.activity, new ShareToDialog.ShareToCallback() {
                    @Override
                    public void shareTo(String to) {
                        // Each target string picks a share path. The first target gets the profile
                        // image URL instead of the bitmap. Each pair of calls to the same share
                        // class differs only in its last argument. "copy_url" puts the link on the
                        // clipboard and shows a toast.
                        switch (to) {
                        case "weibo":
                            String imageUrl = user.getImage();
                            SinaWeiboEditActivity.startActivity(activity, title, content, url, null, false, imageUrl, 4, user.getUsername());
                            break;
                        case "wechat_friend":
                            (new WeChatShare(activity, null)).share(title, content, url, shareBitmap, false, null, false);
                            break;
                        case "wechat_circle":
                            (new WeChatShare(activity, null)).share(title, content, url, shareBitmap, false, null, true);
                            break;
                        case "qq_friend":
                            (new QQShare(activity, null)).share(title, content, url, shareBitmap, false, null, false);
                            break;
                        case "qzone":
                            (new QQShare(activity, null)).share(title, content, url, shareBitmap, false, null, true);
                            break;
                        case "copy_url":
                            CommonUtil.writeTextToClipboard(activity, url);
                            ToastUtil.showSuccessToast(activity, R.string.url_copy_success);
                            break;
                        default:
                            break;
                        }
                    }
                });
                shareToDialog.setShowSaveUrlButton(true);
                shareToDialog.show();
            }
        }
    }

    private void publish() {
        // Counts unfinished dreams across both the displayed list and any held-back past dreams.
        List<Dream> allDreams = new ArrayList<Dream>(this.dreamList);
        allDreams.addAll(0, this.pastDreams);
        int dreamCount = 0;
        for (Dream dream : allDreams) {
            if (!dream.isFinished()) {
                dreamCount++;
            }
        }

        String message = null;
        final BooleanProperty refuse = new BooleanProperty();
        // Ten or more unfinished dreams: publishing is refused. Six to nine: the user must
        // confirm, and the message includes the count. Five or fewer: the publish screen opens
        // directly. For example, 7 unfinished dreams give the confirm dialog showing "7".
        if (dreamCount >= 10) {
            message = ResourceUtil.getString(this.activity, R.string.dream_publish_refuse);
            refuse.setValue(true);
        } else if (dreamCount > 5) {
            message = ResourceUtil.getString(this.activity, R.string.dream_publish_confirm);
            message = MessageFormat.format(message, String.valueOf(dreamCount));
        }

        if (message != null) {
            // The message is copied into a final local so that the dialog callback can read it.
            final String content = message;
            int layoutId = refuse.getValue() ? R.layout.message_dialog : R.layout.confirm_dialog;
            this.messageDialog = new MessageDialog(this.activity, layoutId, new MenuDialog.DialogCallback() {
                @Override
                public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
                    TextView btnOk = (TextView) dialog.findViewById(R.id.btnOk);
                    TextView header = (TextView) dialog.findViewById(R.id.header);
                    header.setText(R.string.create_dream);
                    TextView contentView = (TextView) dialog.findViewById(R.id.content);
                    contentView.setText(content);
                    // The dialog buttons route to this fragment's onClick. In the refuse case the
                    // OK button is tagged, which tells onClick not to open the publish screen.
                    btnOk.setOnClickListener(PersonalFragment.this);

                    if (!refuse.getValue()) {
                        TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
                        btnOk.setText(R.string.create_contiue);
                        btnCancel.setText(R.string.think_again);
                        btnCancel.setOnClickListener(PersonalFragment.this);
                    } else {
                        btnOk.setText(R.string.i_known);
                        btnOk.setTag(refuse);
                    }
                }

                @Override
                public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {

                }
            });
            this.messageDialog.show();
        } else {
            PublishDreamActivity.startActivity(activity);
        }
    }

    private void viewPast(final Runnable scrollAction) {
        this.scrollToFirstDream(new Runnable() {
            @Override
            public void run() {
                // Animation for each row: it slides down 300 px into place while fading in over
                // 300 ms. Rows start 0.6 of that duration apart, last row first.
                AnimationSet set = new AnimationSet(true);
                final long duration = 300L;
                set.setDuration(duration);
                set.setInterpolator(new LinearInterpolator());
                set.addAnimation(new TranslateAnimation(0, 0, -300, 0));
                set.addAnimation(new AlphaAnimation(0, 1));
                // When the layout animation ends, the caller's action runs again; onYearChanged
                // uses this to retry its scroll.
                dreamView.getListView().setLayoutAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollAction.run();
                    }
                });
                LayoutAnimationController controller = new LayoutAnimationController(set, 0.6f);
                controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
                dreamView.getListView().setLayoutAnimation(controller);
                // Past dreams are prepended, the adapter is told, and then pastDreams is emptied.
                // With pastDreams empty, the retried onYearChanged takes its scroll branch instead
                // of calling viewPast again.
                showAllDreams = true;
                dreamList.addAll(0, pastDreams);
                adapter.notifyDataSetChanged();
                pastDreams.clear();
            }
        });
    }

    private void scrollToFirstDream(final Runnable finishedAction) {
        // Collapse distance: the header's full height minus the minimum top height left for the
        // top bar.
        int distance = this.dreamView.getHeaderParent().getHeight() - this.dreamView.getMinTopHeight();
        SwipeRefreshLayout refreshView = this.dreamView.getRefreshView();
        // Animates dreamView's "scrollLocation" property over 200 ms, from the current offset (the
        // negated translation of the refresh view) to the fully collapsed distance. ObjectAnimator
        // finds the setter by that name on dreamView.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.dreamView, "scrollLocation", -refreshView.getTranslationY(), distance);
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (finishedAction != null) {
                    finishedAction.run();
                }
                // Runs after the caller's action, so the navigator is shown or hidden for the
                // final position.
                onHeaderMoveFinished();
            }
        });
        animator.start();
    }

    /**
     * A dream found in dreamList triggers an adapter refresh. One found only in pastDreams is
     * updated silently, unless its deadline is no longer past, in which case it moves to
     * dreamList. An id found in neither list changes nothing.
     */
    private synchronized void onDreamChanged(Dream changedDream, boolean deleted) {
        // Index of the changed dream in whichever list is searched; -1 means not found yet.
        int dreamIndex = -1;

        // 1. search dreamList
        List<Dream> dreams = this.dreamList;
        int i = 0;
        // Stays true only if the dream is found in dreamList, which the adapter displays.
        boolean needNotifyUI = true;
        for (Dream dream : dreams) {
            if (dream.getId() == changedDream.getId()) {
                dreamIndex = i;
                break;
            }
            i++;
        }
        // 2. search pastDreams
        if (dreamIndex < 0) {
            needNotifyUI = false;
            dreams = this.pastDreams;
            i = 0;
            for (Dream dream : dreams) {
                if (dream.getId() == changedDream.getId()) {
                    dreamIndex = i;
                    break;
                }
                i++;
            }
        }

        // 3. update the list that holds the dream
        if (dreamIndex >= 0) {
            if (deleted) {
                dreams.remove(dreamIndex);
            } else {
                dreams.set(dreamIndex, changedDream);
                // A held-back dream whose new deadline is on or after the cutoff moves to
                // dreamList. A dreamList dream whose deadline moves into the past stays where it
                // is.
                if (!needNotifyUI && changedDream.getDeadline() >= getPastDeadlineCutoff()) {
                    dreams.remove(dreamIndex);
                    dreams = this.dreamList;
                    dreams.add(changedDream);
                    needNotifyUI = true;
                }
                // 3.2 keep the list sorted by deadline
                Collections.sort(dreams, new Comparator<Dream>() {
                    @Override
                    public int compare(Dream dream1, Dream dream2) {
                        int result = 0;
                        long delta = dream1.getDeadline() - dream2.getDeadline();
                        if (delta > 0) {
                            result = 1;
                        } else if (delta < 0) {
                            result = -1;
                        }
                        return result;
                    }
                });
            }
            // The navigator is rebuilt even when only pastDreams changed, because its years come
            // from both lists.
            if (needNotifyUI) {
                this.adapter.notifyDataSetChanged();
                this.onHeaderMoveFinished();
            }
            this.refreshNavigationView();
        }
    }

    private long getPastDeadlineCutoff() {
        // Midnight on January 1 of the current year in local time, returned in seconds to match
        // dream deadlines.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MONTH, 0);
        today.set(Calendar.DATE, 1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis() / 1000;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time a hidden fragment is shown again, both user info and dreams are fetched again.
        if (!hidden) {
            this.load();
        }
    }

    private boolean onFollowChanged(CompoundButton buttonView, boolean isChecked) {
        boolean result = true;
        // Without a signed-in account the checkbox is reverted and a warning is shown. Returning
        // false tells onCheckedChanged to send no request.
        if (RuntimeInfo.getLoginAccount(this.activity) == null) {
            buttonView.setChecked(!isChecked);
            ToastUtil.showWarningToast(this.activity, R.string.login_first);
            result = false;
        }
        return result;
    }

    @Override
    public void beforeChanged(String selectedYear) {
        // The navigator handle stays hidden while a year jump is in progress. onYearChanged shows
        // it again when the jump ends.
        this.navigationView.setHandleVisibility(false);
    }

    @Override
    public void onYearChanged(final String year) {
        // Years from the current one on, or any year once nothing is held back, are found in
        // dreamList. An earlier year first needs the past dreams merged in by viewPast.
        if((Integer.parseInt(year) >= Calendar.getInstance().get(Calendar.YEAR)) || this.pastDreams.isEmpty()){
            Calendar deadline = Calendar.getInstance();
            int index = -1;
            // index stops at the first dream due in the chosen year. With no match it ends at the
            // last index, so the list scrolls to the final dream. It stays -1 only when dreamList
            // is empty.
            for(Dream dream : this.dreamList){
                index++;
                deadline.setTimeInMillis(dream.getDeadline() * 1000);
                if(year.equals(String.valueOf(deadline.get(Calendar.YEAR)))){
                    break;
                }
            }
            if (index >= 0) {
                final int position = index;
                final ListView listView = this.dreamView.getListView();
                final Handler handler = new Handler();
                final BooleanProperty last = new BooleanProperty();
                // Scrolls the target row to 1 px above the top over 100 ms. The runnable below
                // then checks every 100 ms until the scroll has settled.
                listView.smoothScrollToPositionFromTop(position, -1, 100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!last.getValue()){
                            int firstVisiblePosition = listView.getFirstVisiblePosition();
                            int childCount = listView.getChildCount();
                            int firstTop = listView.getChildAt(0).getTop();
                            int lastBottom = listView.getChildAt(listView.getChildCount() -1).getBottom();
                            // Finished when the target row is at the top (offset 0 or -1), or when
                            // the list's last row is fully visible and no further scroll is
                            // possible. Otherwise, if scrolling has stopped, the scroll is issued
                            // again.
                            if ((firstVisiblePosition == position && (firstTop == -1 || firstTop == 0))
                                    || (firstVisiblePosition + childCount == dreamList.size() && lastBottom <= listView.getHeight())) {
                                last.setValue(true);
                            } else if(lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                                listView.smoothScrollToPositionFromTop(position, -1, 100);
                            }
                            handler.postDelayed(this, 100);
                        }else{
                            // Once done, the navigator shows the chosen year and its handle again.
                            navigationView.setCurrentYear(year, false);
                            navigationView.setHandleVisibility(true);
                        }
                    }
                }, 100);
            }else{
                this.navigationView.setHandleVisibility(true);
            }
        } else {
            this.viewPast(new Runnable() {
                @Override
                public void run() {
                    onYearChanged(year);
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If the follow check fails, the checkbox has already been reverted and no request is
        // sent.
        if (!this.onFollowChanged(buttonView, isChecked)) {
            return;
        }
        // The same request is sent whether the box was checked or cleared; the returned
        // relationship decides the new state.
        ActionProperty actionProperty = new ActionProperty(this.activity, R.xml.action_follow, "friendFollow");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this.activity), String.valueOf(this.userId));

        ApiAction<Relationship> action = new ApiAction<Relationship>(this.activity, actionProperty,
                new ApiAction.OnSuccessListener<Relationship>() {
                    @Override
                    public void onSuccess(ApiAction<Relationship> action, ApiResponse<Relationship> response) {
                        if (user != null) {
                            Relationship relationship = response.getData();
                            boolean isFollowed = relationship.isFollowing();
                            int infoId = isFollowed ? R.string.yor_followed_one : R.string.yor_cancel_followed_one;
                            String info = MessageFormat.format(ResourceUtil.getString(activity, infoId), user.getUsername());
                            Stats stats = user.getStats();
                            user.getRelationship().setIsFollowing(isFollowed);
                            // The follower count is changed locally by one instead of reloading.
                            // For example, 12 becomes 13 on follow and 11 on unfollow.
                            stats.setNFollowers(stats.getNFollowers() + (isFollowed ? 1 : -1));
                            txtFollowerCount.setText(getFansNumStr(stats.getNFollowers()));
                            ToastUtil.showSuccessToast(activity, info);

                            // Tells other screens that this user changed. The sender's class name
                            // goes along as the source.
                            Intent broadcastData = new Intent(BroadcastAction.UserUpdated.name());
                            broadcastData.putExtra("user", user);
                            broadcastData.putExtra("broadcast_source", activity.getClass().getName());
                            activity.sendBroadcast(broadcastData);
                            btnFollow.setText(isFollowed ? R.string.followed : R.string.follow);
                        }
                    }
                }, new ApiAction.OnFailListener<Relationship>() {
                    @Override
                    public void onFail(ApiAction<Relationship> action) {
                        this.reset();
                    }

                    @Override
                    public void onEmpty(ApiAction<Relationship> action) {
                        this.reset();
                    }

                    // On failure or empty response the checkbox is flipped back. Its listener is
                    // detached during the flip so that no second request is sent.
                    private void reset() {
                        btnFollow.setOnCheckedChangeListener(null);
                        btnFollow.setChecked(!btnFollow.isChecked());
                        btnFollow.setText(btnFollow.isChecked() ? R.string.followed : R.string.follow);
                        btnFollow.setOnCheckedChangeListener(PersonalFragment.this);
                    }
                });
        action.execute(new TypeReference<ApiResponse<Relationship>>() {
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnBack:
            activity.onBackPressed();
            break;
        case R.id.btnReward:
            this.share();
            break;
        case R.id.btnPublish:
            this.publish();
            break;
        case R.id.btnOk:
            if (this.messageDialog != null) {
                this.messageDialog.dismiss();
                this.messageDialog = null;
                // Only the refuse dialog tags its OK button, so an untagged OK means the user
                // confirmed and publishing goes ahead.
                if (view.getTag() == null) {
                    // can publish
                    PublishDreamActivity.startActivity(this.activity);
                }
            }
            break;
        case R.id.btnCancel:
            if (this.messageDialog != null) {
                this.messageDialog.dismiss();
                this.messageDialog = null;
            }
            break;
        case R.id.dreamNumber:
            // Tapping the dream count collapses the header to bring the first dream to the top.
            this.scrollToFirstDream(null);
            break;
        case R.id.followingNumber:
            if (RuntimeInfo.getLoginAccount(this.activity) == null) {
                ToastUtil.showWarningToast(this.activity, R.string.login_first);
                return;
            }
            if (this.user != null) {
                FollowedActivity.startActivity(this.activity, this.user);
            }
            break;
        case R.id.followerNumber:
            if (RuntimeInfo.getLoginAccount(this.activity) == null) {
                ToastUtil.showWarningToast(this.activity, R.string.login_first);
                return;
            }
            if (this.user != null) {
                FriendsActivity.startActivity(this.activity, "followers",
                        ResourceUtil.getString(this.activity, R.string.follower_nick), this.user);
            }
            break;
        case R.id.followButtonParent:
            // Tapping the area around the follow box acts like tapping the box, which ends in
            // onCheckedChanged.
            this.btnFollow.performClick();
            break;
        case R.id.btnChat:
        case R.id.chatButtonParent:
            if (RuntimeInfo.getLoginAccount(this.activity) == null) {
                ToastUtil.showWarningToast(this.activity, R.string.login_first);
                return;
            }

            if (this.user != null) {
                // Chat opens with both the signed-in user and the viewed user turned into chat
                // users, using a right-to-left slide transition.
                User currentUser = RuntimeInfo.getCurrentUser(this.activity);
                ChatUser me = TenYearsUtil.createChatUser(currentUser);
                ChatUser friend = TenYearsUtil.createChatUser(this.user);

                ChatActivity.startActivity(this.activity, me, friend);

                activity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
            }
            break;
        case R.id.btnSetting:
            SettingActivity.startActivity(this.activity);
            break;
        case R.id.btnPersonalSetting:
            PersonalInfoActivity.startActivity(this.activity, this.user, false);
            break;
        case R.id.btnPersonalInfo:
            PersonalInfoActivity.startActivity(this.activity, this.user, true);
            break;

        default:
            break;
        }
    }

    @Override
    public void onHeaderMoved(float translationY) {
        // Fade span is the top bar height without the status bar; the gradient runs from that
        // offset over three times its length. For example, a 200 px bar with a 50 px status bar
        // gives offset 150 and distance 450.
        int height = this.topBar.getHeight() - CommonUtil.getStatusBarHeightKitkatOrHigh(activity);
        if (height > 0) {
            int offset = height;
            int distance = offset * 3;
            // continually color change
            this.translationYProperty.setValue((int) translationY);
            // The two colours given differ only in their alpha byte, so the bar goes from
            // transparent to opaque in one hue as the header moves.
            float fraction = GradientState.resetGradient(this.translationYProperty, this.topBar, offset, distance, 0x0000B4FF, 0xFF00B4FF);
            // handle alpha change
            float criticality = 0.9F;
            // The title stays invisible until the fraction reaches 0.9, then its alpha rises from
            // 0 to 1 as the fraction goes from 0.9 to 1.0. A fraction of 0.95 gives alpha 0.5.
            if (fraction < criticality) {
                this.txtTitle.setAlpha(0F);
            } else {
                this.txtTitle.setAlpha(10 * (fraction - criticality));
            }
        }
    }

    @Override
    public void onHeaderMoveStarted() {
        // While the header moves, a visible navigator slides out, but not while a year jump has
        // hidden its handle.
        if(this.navigationView.isHandleVisibility() && this.navigationView.getVisibility() == View.VISIBLE){
            this.navigationView.setVisibility(View.INVISIBLE);
            this.navigationView.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.floating_button_out_leftright));
        }
    }

    @Override
    public void onHeaderMoveFinished() {
        // Skipped while a year jump has hidden the handle. When the header is fully collapsed and
        // there are dreams, the navigator slides in at the current year. Otherwise a visible
        // navigator slides out.
        if(this.navigationView.isHandleVisibility()){
            int distance = this.dreamView.getHeaderParent().getHeight() - this.dreamView.getMinTopHeight();
            float translationY = this.dreamView.getRefreshView().getTranslationY();
            if ((-translationY >= distance) && !dreamList.isEmpty()) {
                this.navigationView.setCurrentYear(this.getCurrentNavigationYear(), false);
                this.navigationView.setVisibility(View.VISIBLE);
                this.navigationView.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.floating_button_in_rightleft));
            } else if (this.navigationView.getVisibility() == View.VISIBLE) {
                this.navigationView.setVisibility(View.INVISIBLE);
                this.navigationView.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.floating_button_out_leftright));
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void initTutorialPersonalInfo(){
        // First guide step: highlights the personal info button. Tapping either the tooltip or the
        // dark overlay moves to the next step.
        this.mTutorialHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                personalInfoTourGuideNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(activity, R.string.user_info_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(26, 5, 0, 0))
                .setOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                personalInfoTourGuideNextStep();
                            }
                        }))
                .playOn(this.btnPersonalInfo);
    }

    /**
     * Marks this step done, then goes on to the chat guide for another user's profile or the share
     * guide for the own profile.
     */
    private void personalInfoTourGuideNextStep(){
        this.mTutorialHandler.cleanUp();
        setGuideFinish(PERF_KEY_PERSONAL_INFO);
        if(!isSelf){
            initTutorialChatBtn();
        }else {
            initTutorialShare();
        }
    }

    @SuppressLint("RtlHardcoded")
    private void initTutorialChatBtn(){
        // Guide on the chat area, which is shown only for other users' profiles.
        this.mChatTutorialHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mChatTourGuideNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(activity, R.string.chat_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(33, 10, 0, 0))
                .setOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mChatTourGuideNextStep();
                            }
                        }))
                .playOn(this.chatButtonParent);
    }

    /**
     * After chat, the share guide always follows.
     */
    private void mChatTourGuideNextStep(){
        this.mChatTutorialHandler.cleanUp();
        setGuideFinish(PERF_KEY_CHAT);
        initTutorialShare();
    }

    @SuppressLint("RtlHardcoded")
    private void initTutorialPublishDreamBtn(){
        // Guide on the publish button; it is the last step of the own-profile chain.
        this.mTutorialPublishDreamHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTutorialPublishDreamNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(activity, R.string.publish_dream_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(33, 10, 0, 0))
                .setOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTutorialPublishDreamNextStep();
                            }
                        }))
                .playOn(this.btnPublish);
    }

    /**
     * Ends the own-profile chain; no further guide starts from here.
     */
    private void mTutorialPublishDreamNextStep(){
        this.mTutorialPublishDreamHandler.cleanUp();
        setGuideFinish(PERF_KEY_PUBLISH_DREAM);
    }

    @SuppressLint("RtlHardcoded")
    private void initTutorialShare(){
        // Guide on the share button, with a tooltip that depends on whether the profile is the
        // user's own.
        this.mShareTutorialHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mShareTutorialNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(activity,isSelf ? R.string.share_me_guide : R.string.share_other_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(26, 5, 0, 0))
                .setOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mShareTutorialNextStep();
                            }
                        }))
                .playOn(this.btnReward);
    }

    /**
     * The share step is recorded under a different key for self and others. Only self goes on to
     * the publish guide.
     */
    private void mShareTutorialNextStep(){
        mShareTutorialHandler.cleanUp();
        if(isSelf){
            setGuideFinish(PERF_KEY_SHARE_ME);
            initTutorialPublishDreamBtn();
        }else {
            setGuideFinish(PERF_KEY_SHARE_OTHER);
        }
    }

    /**
     * Writes a non-empty value under the key, so the emptiness checks in onCreateView skip this
     * step from now on.
     */
    private void setGuideFinish(String key){
        RuntimeInfo.updatePreferenceValue(activity, "pref_guide_show", key,
                "guide_finish_tag", true);
    }
}
