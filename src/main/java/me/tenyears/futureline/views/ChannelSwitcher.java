/*
 * Hosts a horizontal strip of channels above a pull-to-refresh list, and expands a tapped channel
 * into a detail panel with its dream and post counts. Tapping a channel or the title bar's close
 * button goes through switchChannel, which waits for any pulled-down list to settle and then runs
 * doSwitch's paired scale and fade animations. doSwitch also swaps the title bar's controls and,
 * when the scale ends, tells the OnChannelChangedListener. init must run before load or any
 * switch, because it binds the child and title bar views that every later method uses. channelList
 * and showAd are shared by reference with the adapter, so changes to them show after
 * notifyDataSetChanged.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.umeng.onlineconfig.OnlineConfigAgent;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.properties.BooleanProperty;
import me.tenyears.common.properties.IntegerProperty;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.GradientState;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.HeaderChannelAdapter;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Also listens for header movement of the split list so the title bar can fade in as the header is
 * dragged while a channel is open.
 */
public class ChannelSwitcher extends FrameLayout implements HeaderChannelAdapter.OnChannelClickListener, View.OnClickListener, SplitRefreshListView.OnHeaderMovedListener {

    private HListView channelListView;
    private View channelDetail;
    private RoundImageView imgChannelBg;
    private TextView txtDreamCount;
    private TextView txtFeedCount;
    /**
     * Passed to the adapter and to findBannerOrImage; it starts true and may be switched off once
     * by the delayed task in loadChannels.
     */
    private BooleanProperty showAd = new BooleanProperty(true);

    /**
     * Set by the first loadChannels call; later load calls then refresh only the current channel's
     * stats.
     */
    private boolean inited;
    /**
     * The same list instance the adapter displays, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<Channel> channelList = new ArrayList();
    private Channel currentChannel;

    private HeaderChannelAdapter adapter;
    private OnChannelChangedListener onChannelChangedListener;
    private MultiSplitRefreshListView splitView;
    /**
     * Holds the last header offset that the title bar gradient reads; resetTitleBarBg sets it back
     * to 0.
     */
    private IntegerProperty translationYProperty;
    private BooleanProperty refreshing;

    private View titleBar;
    private TextView txtChannelTitle;
    private ImageButton btnChannelClose;
    private View btnSearch;
    private View titleBarButtonGroup;
    private String bigBoldFormat;

    /**
     * The context must be an Activity, since the adapter and both load callbacks cast it to one.
     */
    public ChannelSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new HeaderChannelAdapter((Activity) context, channelList, showAd);
        translationYProperty = new IntegerProperty();
        bigBoldFormat = ResourceUtil.getString(context, R.string.big_bold_format);
    }

    /**
     * Call once after inflation and before load; later steps dereference the views found here, the
     * split view and the title bar.
     */
    public void init(MultiSplitRefreshListView splitView, View titleBar, BooleanProperty refreshing) {
        this.splitView = splitView;
        this.refreshing = refreshing;
        this.channelListView = (HListView) findViewById(R.id.channelList);
        this.channelDetail = findViewById(R.id.channelDetail);
        this.imgChannelBg = (RoundImageView) findViewById(R.id.imgChannelBg);
        this.txtDreamCount = (TextView) findViewById(R.id.txtDreamCount);
        this.txtFeedCount = (TextView) findViewById(R.id.txtFeedCount);

        // A 5dp spacer added as both footer and header, so the first and last channels stand off
        // the list's edges.
        channelListView.addFooterView(createLeftRightPadding());
        channelListView.addHeaderView(createLeftRightPadding());
        channelListView.setAdapter(adapter);
        channelListView.setOverScrollMode(OVER_SCROLL_NEVER);
        adapter.setOnChannelClickListener(this);
        setTitleBar(titleBar);

        final View _titleBar = titleBar;

        // Posted so it runs after layout, when the title bar has a real height to read.
        post(new Runnable() {
            @Override
            public void run() {
                final int titleBarHeight = _titleBar.getHeight();
                // Widens the split view's minimum top height by the title bar height, so the
                // header is not pushed under the bar.
                splitView.setMinTopHeight(splitView.getMinTopHeight() + titleBarHeight);

                // 设置下拉框从status bar以下开始显示
                int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(0);
                // Example: with a 150px bar, a 50px status bar and 10dp = 30px, topPadding is 130
                // and the spinner ends at 130 + 24dp.
                int topPadding = titleBarHeight - statusBarHeight + CommonUtil.dp2pxInt(getContext(), 10);
                int offsetStart = -CommonUtil.dp2pxInt(getContext(), 80);
                int offsetEnd = topPadding + CommonUtil.dp2pxInt(getContext(), 24);
                splitView.getRefreshView().setProgressViewOffset(false, offsetStart, offsetEnd);
            }
        });
        splitView.setOnHeaderMovedListener(this);

        // Returning true consumes every touch on the open detail panel, so it does not fall
        // through to views beneath it.
        channelDetail.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * A null channel closes the detail panel; otherwise it opens for the given channel, using its
     * item view's position. Ignored while a refresh is in progress.
     */
    private void switchChannel(final Channel channel, final View channelItemView) {
        if (refreshing != null && refreshing.getValue()) {
            return;
        }

        SwipeRefreshLayout refreshView = splitView.getRefreshView();

        float translationY = refreshView.getTranslationY();

        // If the refresh view is still pulled down, it is snapped to 0 and drawn sliding back over
        // 200ms. The switch waits for the end of that animation, so the bar colour and the panel's
        // position start from rest.
        if (translationY != 0) {
            refreshView.setTranslationY(0);
            TranslateAnimation anim = new TranslateAnimation(0, 0, translationY, 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetTitleBarBg();
                    doSwitch(channel, channelItemView);
                }
            });
            refreshView.startAnimation(anim);
        }else{
            resetTitleBarBg();
            doSwitch(channel, channelItemView);
        }
    }

    /**
     * Puts the title bar colour back to match the panel's state before the switch, and clears the
     * saved header offset so the gradient restarts from zero.
     */
    private void resetTitleBarBg() {
        Context context = getContext();
        int bgColor = ResourceUtil.getColor(context, R.color.main_blue);
        int transparent = ResourceUtil.getColor(context, R.color.transparent);
        titleBar.setBackgroundColor(channelDetail.getVisibility() == View.VISIBLE ? transparent : bgColor);
        translationYProperty.setValue(0);
    }

    /**
     * Runs both 200ms animations together. The title bar fades out on open and back in on close,
     * and the detail panel grows from, or shrinks back to, the tapped item.
     */
    private void doSwitch(Channel channel, View channelItemView) {
        final Context context = getContext();

        AlphaAnimation alphaAnim;
        ScaleAnimation scaleAnim;
        final Channel _channel = channel;

        int detailWidth = channelDetail.getWidth();

        // Closing uses the rectangle saved in the panel's tag when it was opened, so a close must
        // follow an open.
        if (channel == null) {
            channelDetail.setVisibility(View.INVISIBLE);
            Rect rect = (Rect) channelDetail.getTag();
            // The rectangle holds the item's window x and y in left and top and its width and
            // height in right and bottom. PivotX = x / (panel width − item width) puts the pivot
            // where the item sits. Example: a 200px item at x 400 in a 1000px panel gives 400/800
            // = 0.5, scaling about x 500, the item's centre. PivotY is the bottom edge.
            scaleAnim = new ScaleAnimation(1, (float) rect.right / (float) detailWidth
                    , 1, (float) rect.bottom / (float) channelDetail.getHeight(), Animation.RELATIVE_TO_SELF
                    , (float) rect.left / (float) (detailWidth - rect.right), Animation.RELATIVE_TO_SELF, 1);
            alphaAnim = new AlphaAnimation(0, 1);
        } else {
            int[] location = new int[2];
            channelItemView.getLocationInWindow(location);
            // Stored as x, y, width, height rather than edges; both scale branches read it that
            // way.
            Rect rect = new Rect(location[0], location[1], channelItemView.getWidth(), channelItemView.getHeight());

            // 填充频道详情
            resetStats(channel);
            ResourceUtil.loadImage(imgChannelBg, channel.findBannerOrImage(showAd.getValue()), -1, 0);
            channelDetail.setTag(rect);
            channelDetail.setVisibility(View.VISIBLE);

            scaleAnim = new ScaleAnimation((float) rect.right / (float) detailWidth, 1
                    , (float) rect.bottom / (float) channelDetail.getHeight(), 1, Animation.RELATIVE_TO_SELF
                    , (float) rect.left / (float) (detailWidth - rect.right), Animation.RELATIVE_TO_SELF, 1);
            // Fades the title bar to invisible while the panel grows, since the panel draws its
            // own header beneath it.
            alphaAnim = new AlphaAnimation(1, 0);
        }

        scaleAnim.setDuration(200);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The listener is told only after the scale finishes, with the new channel or null for
            // the home list.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (onChannelChangedListener != null) {
                    onChannelChangedListener.onChannelChanged(_channel);
                }
            }
        });

        alphaAnim.setDuration(200);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Title bar controls swap only once the fade ends. Open shows close and title, hides
            // search and buttons, and turns the bar transparent. Close restores search, the
            // buttons and the blue bar.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (_channel == null) {
                    btnChannelClose.setVisibility(View.GONE);
                    txtChannelTitle.setVisibility(View.GONE);
                    btnSearch.setVisibility(View.VISIBLE);
                    titleBarButtonGroup.setVisibility(View.VISIBLE);
                    titleBar.setBackgroundColor(ResourceUtil.getColor(context, R.color.main_blue));
                    txtChannelTitle.setText(null);
                } else {
                    btnChannelClose.setVisibility(View.VISIBLE);
                    txtChannelTitle.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.GONE);
                    titleBarButtonGroup.setVisibility(View.GONE);
                    titleBar.setBackgroundColor(ResourceUtil.getColor(context, R.color.transparent));
                    txtChannelTitle.setText(_channel.getTitle());
                }
            }
        });

        titleBar.startAnimation(alphaAnim);
        channelDetail.startAnimation(scaleAnim);
    }

    /**
     * A 5dp-wide, zero-height spacer for the horizontal list.
     */
    private View createLeftRightPadding() {
        View view = new View(getContext());
        AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(CommonUtil.dp2pxInt(getContext(), 5), 0);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * First call, or any forced call, fetches the whole channel list. Later calls only refresh the
     * given channel's stats, and a null channel then does nothing.
     */
    public void load(Channel currentChannel, boolean forceLoadChannel) {
        this.currentChannel = currentChannel;

        if (!inited || forceLoadChannel) {
            loadChannels();
        } else if (currentChannel != null) {
            loadChannelInfo(currentChannel);
        }
    }

    /**
     * inited is set as soon as the request is issued, not when it returns, so a second load before
     * the reply will not fetch again.
     */
    private void loadChannels() {
        final Context context = getContext();
        RuntimeInfo.getChannels(context, new RuntimeInfo.ChannelsGotCallback() {
            @Override
            public void callback(final List<Channel> channels) {
                // When the online config "channel_ad" is non-empty and this is the first non-empty
                // load, ads are hidden 30 seconds later. channelLoaded is read here, before the
                // list is refilled below, so later loads do not schedule it again.
                String adTip = OnlineConfigAgent.getInstance().getConfigParams(context, "channel_ad");

                if (!TextUtils.isEmpty(adTip) && !channelLoaded() && channels != null && !channels.isEmpty()) {
                    CommonUtil.postDelayedInHandler(new Runnable() {
                        @Override
                        public void run() {
                            showAd.setValue(false);
                            adapter.notifyDataSetChanged();
                        }
                    }, 30000);
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelList.clear();
                        channelList.addAll(channels);
                        adapter.notifyDataSetChanged();

                        // Swaps currentChannel for the list's object with the same id, so stats
                        // updates later applied to list items also reach it.
                        if (currentChannel != null) {
                            for (Channel channel : channelList) {
                                if (channel.getId() == currentChannel.getId()) {
                                    currentChannel = channel;
                                    break;
                                }
                            }
                        }

                        resetStats(currentChannel);
                    }
                });
            }
        });

        inited = true;
    }

    /**
     * Requests one channel's details with the token and id as arguments. On success it copies the
     * stats into the matching list item, replaces currentChannel when ids match, then redraws the
     * counts on the UI thread. No failure listener is given.
     */
    private void loadChannelInfo(final Channel channel) {
        final Context context = getContext();
        ActionProperty actionProperty = new ActionProperty(context, R.xml.action_channel_info);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(context), String.valueOf(channel.getId()));
        ApiAction.OnSuccessListener<Channel> listener = new ApiAction.OnSuccessListener<Channel>() {
            @Override
            public void onSuccess(ApiAction<Channel> action, ApiResponse<Channel> response) {
                Channel data = response.getData();
                for (Channel channel : channelList) {
                    if (channel.getId() == data.getId()) {
                        channel.setStats(data.getStats());
                        break;
                    }
                }
                if (currentChannel != null && currentChannel.getId() == data.getId()) {
                    currentChannel = data;
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetStats(currentChannel);
                    }
                });

            }
        };

        ApiAction<Channel> action = new ApiAction(context, actionProperty, listener, null);
        action.execute(new TypeReference<ApiResponse<Channel>>() {
        });
    }

    /**
     * Leaves the counts untouched when the channel or its stats are null. Each count goes through
     * the bold format string, then a line break and its label, and is rendered as HTML.
     */
    private void resetStats(Channel channel) {
        if (channel != null) {
            Stats stats = channel.getStats();

            if (stats != null) {
                Context context = getContext();

                String dreamCount = MessageFormat.format(bigBoldFormat,stats.getNDreams()) + "<br>" + ResourceUtil.getString(context, R.string.dream);
                String postCount = MessageFormat.format(bigBoldFormat,stats.getNPosts()) + "<br>" + ResourceUtil.getString(context, R.string.trends);

                txtDreamCount.setText(Html.fromHtml(dreamCount));
                txtFeedCount.setText(Html.fromHtml(postCount));
            }
        }

    }

    /**
     * Only the title bar's close button registers this view as its click listener, so a click here
     * always means close.
     */
    @Override
    public void onClick(View v) {
        switchChannel(null, null);
    }

    @Override
    public void onChannelClick(Channel channel, int position, View channelItemView) {
        switchChannel(channel, channelItemView);
    }

    /**
     * Only acts while a channel is open. Example: a 200px title bar with a 50px status bar gives
     * 150, so the fade spans 225px starting 10dp down. Its colours run from 0x0000b4ff, fully
     * transparent, to 0xff00b4ff, the same blue opaque.
     */
    @Override
    public void onHeaderMoved(float headerMovedToOffset) {
        if (channelDetail.getVisibility() == View.VISIBLE) {
            int topBarHeight = titleBar.getHeight() - CommonUtil.getStatusBarHeightKitkatOrHigh(getContext());

            int startHeight = CommonUtil.dp2pxInt(getContext(), 10);
            int gradientHeight = (int) (topBarHeight * 1.5f);

            translationYProperty.setValue((int) headerMovedToOffset);
            GradientState.resetGradient(translationYProperty, titleBar, startHeight, gradientHeight,
                    0xb4ff, 0xff00b4ff);
        }
    }

    @Override
    public void onHeaderMoveStarted() {
    }

    @Override
    public void onHeaderMoveFinished() {
    }

    /**
     * Called with the newly shown channel, or null when the panel closes.
     */
    public static interface OnChannelChangedListener {
        void onChannelChanged(Channel channel);
    }

    public OnChannelChangedListener getOnChannelChangedListener() {
        return onChannelChangedListener;
    }

    public void setOnChannelChangedListener(OnChannelChangedListener onChannelChangedListener) {
        this.onChannelChangedListener = onChannelChangedListener;
    }

    public View getTitleBar() {
        return titleBar;
    }

    /**
     * The title, close, search and button-group views must exist inside the given bar, since
     * doSwitch toggles all of them.
     */
    private void setTitleBar(View titleBar) {
        this.titleBar = titleBar;
        this.txtChannelTitle = (TextView) titleBar.findViewById(R.id.title);
        this.btnChannelClose = (ImageButton) titleBar.findViewById(R.id.btnChannelClose);
        this.btnSearch = titleBar.findViewById(R.id.btnSearch);
        this.titleBarButtonGroup = titleBar.findViewById(R.id.buttonGroup);

        btnChannelClose.setOnClickListener(this);
    }

    public MultiSplitRefreshListView getSplitView() {
        return splitView;
    }

    public BooleanProperty getRefreshing() {
        return refreshing;
    }

    // whether the channel list has been loaded
    public boolean channelLoaded(){
        return channelList.size()>0;
    }

}
