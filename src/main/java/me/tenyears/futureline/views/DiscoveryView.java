/*
 * Shows a two-page discovery screen: page 0 lists dream cards and page 1 lists dreamer (user)
 * cards, each in its own ListView inside a swipeable pager, under a shared header that holds a
 * channel switcher and a radio group choosing the page. init must be called after construction,
 * because it builds the header, adapters and listeners and adds status-bar space. Pulls,
 * load-more, channel changes and first visits to a tab all go through load. load requests up to 20
 * items for the visible list, and its success callback merges them on the UI thread into
 * dreamCards or dreamerCards. switchType keeps the radio group and the pager from re-triggering
 * each other.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.DiscoveryAdapter;
import me.tenyears.futureline.adapters.DreamCardAdapter;
import me.tenyears.futureline.adapters.DreamerCardAdapter;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

public class DiscoveryView extends MultiSplitRefreshListView implements ChannelSwitcher.OnChannelChangedListener,
        RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, SplitRefreshListView.OnLoadMoreListener {

    /**
     * Backing lists handed to the two adapters and changed in place, so every change must be
     * followed by notifyDataSetChanged on the matching adapter.
     */
    private List<Dream> dreamCards = new ArrayList<>();
    private List<User> dreamerCards = new ArrayList<>();

    /**
     * titleBar and both list views are assigned before initList, which configures them and passes
     * titleBar on to channelSwitcher.init. The status-bar height is then added to the switcher,
     * its detail view and the detail content's top margin.
     */
    public void init(View titleBar, TextView emptyView) {
        this.titleBar = titleBar;
        this.emptyView = emptyView;
        this.dreamListView = getListViewAt(0);
        this.dreamerListView = getListViewAt(1);
        initList();

        int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(getContext());
        channelSwitcher.getLayoutParams().height += statusBarHeight;

        View channelDetail = channelSwitcher.findViewById(R.id.channelDetail);
        channelDetail.getLayoutParams().height += statusBarHeight;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                channelSwitcher.findViewById(R.id.channelDetailContentView).getLayoutParams();
        params.topMargin = statusBarHeight;
    }

    private void initList() {
        Context context = getContext();
        // channelSwitcher and hotButtonParent exist only inside this inflated header, so they are
        // null until this runs.
        View header = addHeaderView(R.layout.discovery_header);
        channelSwitcher = (ChannelSwitcher) header.findViewById(R.id.channelSwitcher);
        hotButtonParent = (RadioGroup) header.findViewById(R.id.hotButtonParent);

        dreamAdapter = new DreamCardAdapter(context, dreamCards);
        dreamerAdapter = new DreamerCardAdapter(context, dreamerCards);

        int leftRightPadding = CommonUtil.dp2pxInt(context, 10.0F);
        setOnRefreshListener(this);
        setOnLoadMoreListener(this);

        dreamListView.setDivider(null);
        dreamListView.setDividerHeight(0);
        dreamListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        dreamListView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        dreamListView.setAdapter(dreamAdapter);

        dreamerListView.setDivider(null);
        dreamerListView.setDividerHeight(0);
        dreamerListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        dreamerListView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        dreamerListView.setAdapter(dreamerAdapter);

        hotButtonParent.setOnCheckedChangeListener(this);

        // refreshing is shared with the switcher, so both see the same in-progress flag.
        channelSwitcher.init(this, titleBar, refreshing);
        channelSwitcher.setOnChannelChangedListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // On the dreamer tab, cards are fetched the first time it is shown or when the channel
        // changed since the last fetch. With ByPull the pager already moved, so showListView is
        // skipped to avoid switching twice.
        if (checkedId == R.id.btnDreamer) {
            onRefreshComplete();
            if (switchType != TenYearsConst.SwitchType.ByPull) {
                switchType = TenYearsConst.SwitchType.ByButton;
                showListView(1, false);
            }
            showEmptyView(!dreamerLoaded || channelChanged);
            if (!dreamerLoaded || channelChanged) {
                load(false, ChannelLoadType.NONE, true);
                channelChanged = false;
                dreamerLoaded = true;
            }
        } else if (checkedId == R.id.btnDream) {
            onRefreshComplete();
            if (switchType != TenYearsConst.SwitchType.ByPull) {
                switchType = TenYearsConst.SwitchType.ByButton;
                showListView(0, false);
            }
            showEmptyView(channelChanged);
            if (channelChanged) {
                load(false, ChannelLoadType.NONE, true);
                channelChanged = false;
            }
        }
        // Reset so the next page change is classified afresh by onPageSelected.
        switchType = TenYearsConst.SwitchType.None;
    }

    /**
     * topMargin cancels the current list's translation so the empty view stays put; e.g. a
     * translation of -150 px gives a topMargin of 150. The view is reattached to whichever list is
     * current, showing the loading text or no text.
     */
    public void showEmptyView(boolean loading) {
        emptyView.setPadding(0, (int) (channelSwitcher.getLayoutParams().height * 0.5), 0, 0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) emptyView.getLayoutParams();
        float tranY = getCurrentTranslationY();
        params.topMargin = (int)-tranY;
        getCurrentListView().setEmptyView(emptyView);
        if (loading) {
            emptyView.setText(R.string.loading_data);
        } else {
            emptyView.setText(null);
        }
    }

    /**
     * The adapter is compared with dreamAdapter to decide which list is loading, and that choice
     * fixes the target list, the response type and the action name "dreams" or "users".
     */
    public void load(final boolean loadMore, ChannelLoadType channelLoadType, boolean needClearFirst) {
        refreshing.setValue(true);
        showEmptyView(true);

        final BaseAdapter currentAdapter = (BaseAdapter) CommonUtil.getListRealAdapter(getCurrentListView());
        final Context context = getContext();

        // Clearing first empties the list on screen before the request. onRefresh passes false, so
        // old cards stay visible until the new page replaces them.
        if (needClearFirst) {
            (currentAdapter == dreamAdapter ? dreamCards : dreamerCards).clear();
            currentAdapter.notifyDataSetChanged();
        }
        if (channelLoadType != ChannelLoadType.NONE) {
            channelSwitcher.load(channel, channelLoadType == ChannelLoadType.LOAD_ALL);
        }

        // Paging is offset based: with 40 dream cards shown, load-more asks for start 40 and count
        // 20; a fresh load starts at 0. With no channel selected the channel id sent is 0.
        int startIndex = loadMore ? currentAdapter.getCount() : 0;

        final boolean isDreamList = (currentAdapter == dreamAdapter);
        int channelId = (channel == null ? 0 : channel.getId());
        TypeReference tr = isDreamList ? new TypeReference<ApiResponse<List<Dream>>>() {} :
                new TypeReference<ApiResponse<List<User>>>() {};
        ActionProperty actionProperty = new ActionProperty(context, R.xml.action_discover,
                isDreamList ? "dreams" : "users");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(context), String.valueOf(channelId),
                String.valueOf(startIndex), "20");
        // Success is moved onto the UI thread through the context, which therefore must be an
        // Activity. Fail and empty call onLoadFinished directly on the callback's thread.
        new ApiAction<>(context, actionProperty, new ApiAction.OnSuccessListener<Object>() {
            @Override
            public void onSuccess(ApiAction<Object> action, final ApiResponse<Object> response) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDreamList) {
                            List<Dream> dreams = (List<Dream>) response.getData();
                            refreshDreamList(dreams, loadMore, response.isHasMore());
                        } else {
                            List<User> dreamers = (List<User>) response.getData();
                            refreshDreamerList(dreamers, loadMore, response.isHasMore());
                        }
                        onLoadFinished(isDreamList, loadMore);
                    }
                });
            }
        }, new ApiAction.OnFailListener<Object>() {
            @Override
            public void onFail(ApiAction<Object> action) {
                onLoadFinished(isDreamList, loadMore);
            }

            @Override
            public void onEmpty(ApiAction<Object> action) {
                onLoadFinished(isDreamList, loadMore);
            }
        }).execute(tr);
    }

    /**
     * A null list leaves both the cards and hasMoreDreams unchanged. An empty page always sets
     * hasMoreDreams to false. A fresh load replaces the cards, while an empty load-more page only
     * shows a toast.
     */
    private void refreshDreamList(List<Dream> dreams, boolean loadMore, boolean hasMore) {
        if (dreams != null) {
            hasMoreDreams = dreams.isEmpty() ? false : hasMore;
            boolean success = true;
            if (!loadMore) {
                dreamCards.clear();
            } else if (dreams.isEmpty()) {
                success = false;
                ToastUtil.showNoMoreDatasInfo(getContext());
            }
            if (success) {
                dreamCards.addAll(dreams);
                dreamAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same rules as refreshDreamList, applied to dreamer cards and hasMoreDreamers.
     */
    private void refreshDreamerList(List<User> dreamers, boolean loadMore, boolean hasMore) {
        if (dreamers != null) {
            hasMoreDreamers = dreamers.isEmpty() ? false : hasMore;
            boolean success = true;
            if (!loadMore) {
                dreamerCards.clear();
            } else if (dreamers.isEmpty()) {
                success = false;
                ToastUtil.showNoMoreDatasInfo(getContext());
            }
            if (success) {
                dreamerCards.addAll(dreamers);
                dreamerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs after every outcome, so the loading text, the pull spinner and the refreshing flag are
     * always reset. Bottom refresh is enabled for that page only while more data is expected.
     */
    private void onLoadFinished(boolean isDreamList, boolean loadMore) {
        showEmptyView(false);
        onRefreshComplete();
        refreshing.setValue(false);
        setBottomRefreshEnabledAt(isDreamList ? 0 : 1, isDreamList ? hasMoreDreams : hasMoreDreamers);
    }

    /**
     * Matched by id. An edit swaps in the new object but keeps the old moods. A deletion is
     * removed after the loop so the list is not changed while being iterated. With no match
     * nothing is notified.
     */
    public synchronized void onDreamChanged(Dream newDream, boolean deleted) {
        boolean done = false;
        int index = 0;
        for (Dream dream : dreamCards) {
            if (dream.getId() == newDream.getId()) {
                done = true;
                if (!deleted) {
                    newDream.setMoods(dream.getMoods());
                    dreamCards.set(index, newDream);
                }
                break;
            }
            index++;
        }
        if (done) {
            if (deleted) {
                dreamCards.remove(index);
            }
            dreamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matched by id. The new user keeps the previously loaded dreams. An unknown id is ignored.
     */
    public synchronized void onUserUpdated(User newUser) {
        boolean done = false;
        int index = 0;
        for (User user : dreamerCards) {
            if (user.getId() == newUser.getId()) {
                done = true;
                newUser.setDreams(user.getDreams());
                dreamerCards.set(index, newUser);
                break;
            }
            index++;
        }
        if (done) {
            dreamerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChannelChanged(Channel channel) {
        channelChanged = true;
        this.channel = channel;
        load(false, (channel == null ? ChannelLoadType.NONE : ChannelLoadType.LOAD_ONE), true);
    }

    @Override
    public void onRefresh() {
        load(false, (channelSwitcher.channelLoaded() ? ChannelLoadType.NONE : ChannelLoadType.LOAD_ALL), false);
    }

    @Override
    public void onLoadMore() {
        int listIndex = getCurrentListViewIndex();
        if ((listIndex == 0 && !hasMoreDreams) || (listIndex == 1 && !hasMoreDreamers)) {
            ToastUtil.showNoMoreDatasInfo(getContext());
            post(new Runnable() {
                @Override
                public void run() {
                    DiscoveryView.this.onRefreshComplete();
                }
            });
        } else {
            load(true, ChannelLoadType.NONE, false);
        }
    }

    /**
     * NONE leaves the channel switcher alone; LOAD_ALL and LOAD_ONE are passed to it as a true or
     * false flag.
     */
    public static enum ChannelLoadType {
        NONE,
        LOAD_ALL,
        LOAD_ONE
    }

    /**
     * Both hasMore flags start false and are set only by responses, so load-more on a list never
     * loaded just shows the toast.
     */
    private boolean hasMoreDreams, hasMoreDreamers;
    private boolean channelChanged;
    private boolean dreamerLoaded;
    /**
     * Starts null, which onCheckedChanged treats like None.
     */
    private TenYearsConst.SwitchType switchType;
    private Channel channel;
    private ChannelSwitcher channelSwitcher;
    private View titleBar;
    private RadioGroup hotButtonParent;
    private ListView dreamListView;
    private ListView dreamerListView;
    private TextView emptyView;
    private DiscoveryAdapter dreamAdapter, dreamerAdapter;
    /**
     * Starts true, so the view counts as refreshing until the first load finishes.
     */
    private BooleanProperty refreshing = new BooleanProperty(true);

    public DiscoveryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets a pull switch pages, which is why onPageSelected must tell a drag from a button
        // click.
        setPullSwitchable(true);
        getListParent().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page change caused by a button click is already reflected in the radio group
                if (switchType == TenYearsConst.SwitchType.ByButton) {
                    switchType = TenYearsConst.SwitchType.None;
                } else {
                    switchType = TenYearsConst.SwitchType.ByPull;
                    ((RadioButton) hotButtonParent.getChildAt(position)).setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
