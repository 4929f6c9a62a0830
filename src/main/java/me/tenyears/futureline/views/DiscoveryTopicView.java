/*
 * Shows a banner carousel of topics fetched from the server, with one dot indicator per topic, a
 * page that advances itself every few seconds, and wrap-around in both directions. The pager holds
 * the topics plus one copy page at each end: when a scroll settles on a copy, the listener jumps
 * without animation to the real page that shows the same topic. The autoChangeItem flag is set by
 * animated moves from setCurrentItemAuto and read by the scroll-state listener, which uses it to
 * tell timer moves from user drags. While a page moves, the optional SwipeRefreshLayout is
 * disabled so a horizontal swipe does not start a pull-to-refresh.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.LimitedViewPager;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.BannerTopic;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.utils.TopicForwarder;

public class DiscoveryTopicView extends FrameLayout {

    /**
     * Delay before each automatic advance, and before the timer resumes after a user swipe ends.
     */
    private static final long   SKIP_DELAY_MILLIS = 4000;

    private LimitedViewPager    topicViewPager;
    private RadioGroup          topicRadioGroup;
    private View                emptyView;
    /**
     * Holds the loaded topics; the adapter builds size + 2 pages from it, and the radio group
     * holds exactly size buttons.
     */
    private List<Topic>         topicList;
    private TopicPagerAdapter   adapter;
    private Runnable            autoSkip;
    private SwipeRefreshLayout  refreshView;
    /**
     * True from the start of a timer-driven animated move until its scroll returns to idle, so the
     * listener neither stops nor restarts the timer for it.
     */
    private boolean             autoChangeItem;
    /**
     * Created in init, so it posts onto the looper of the thread that builds the view.
     */
    private Handler             handler;

    public DiscoveryTopicView(Context context) {
        super(context);
        init();
    }

    public DiscoveryTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        View topicView = LayoutInflater.from(getContext()).inflate(R.layout.discovery_topic_view, this,
                true);
        topicViewPager = (LimitedViewPager) topicView.findViewById(R.id.topicViewPager);
        topicRadioGroup = (RadioGroup) topicView.findViewById(R.id.topicRadioGroup);
        emptyView = topicView.findViewById(R.id.emptyView);
        topicList = new ArrayList<>();
        handler = new Handler();
        autoSkip = new Runnable() {
            @Override
            public void run() {
                // Moves to the next page and then reposts itself, so the cycle keeps running until
                // startOrStopAutoSkip removes it; going past the last page wraps to page 0.
                int newIndex = topicViewPager.getCurrentItem() + 1;
                setCurrentItemAuto(newIndex >= adapter.getCount() ? 0 : newIndex, true);
                handler.postDelayed(this, SKIP_DELAY_MILLIS);
            }
        };
        // 首位侦听器
        topicViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Real page to jump to once scrolling settles on a wrap-around copy, or -1 when no
            // jump is pending.
            private int newPosition = -1;

            @Override
            public void onPageSelected(int position) {
                // With 3 topics the pages are 0..4: page 0 copies topic 3, so its dot is index 2
                // and the jump goes to page 3, while page 4 copies topic 1, so its dot is index 0
                // and the jump goes to page 1.
                int index;
                if (position == 0) {
                    index = topicList.size() - 1;
                    newPosition = topicList.size();
                } else if (position == adapter.getCount() - 1) {
                    index = 0;
                    newPosition = 1;
                } else {
                    index = position - 1;
                }
                topicRadioGroup.check(topicRadioGroup.getChildAt(index).getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 0: idle
                if (state == 0) {
                    // Pull-to-refresh comes back only when no refresh is already running.
                    if (refreshView != null) {
                        refreshView.setEnabled(!refreshView.isRefreshing());
                    }
                    // The jump is deferred to idle so the animated move onto the copy page
                    // finishes first; it passes false, so it does not set autoChangeItem.
                    if (newPosition >= 0) {
                        setCurrentItemAuto(newPosition, false);
                        newPosition = -1;
                    }
                    // A timer move has just ended and the runnable has already reposted itself, so
                    // only the flag is cleared; after a user swipe the timer restarts with a full
                    // delay.
                    if (autoChangeItem) {
                        autoChangeItem = false;
                    } else {
                        startOrStopAutoSkip(true);
                    }
                } else {
                    if (refreshView != null) {
                        refreshView.setEnabled(false);
                    }
                    // A user drag stops the timer; a timer move keeps it running.
                    if (!autoChangeItem) {
                        startOrStopAutoSkip(false);
                    }
                }
            }
        });
    }

    public void setRefreshView(SwipeRefreshLayout refreshView) {
        this.refreshView = refreshView;
    }

    @SuppressLint("InflateParams")
    public void load(final DiscoveryFragment.OnDataLoadedListener listener) {
        // Stops the carousel while new data is fetched; onDataLoaded starts it again if more than
        // one topic arrives.
        startOrStopAutoSkip(false);
        final Context context = getContext();
        ActionProperty actionProperty = new ActionProperty(context, R.xml.action_banner_topics);
        actionProperty.fillArgumentValues("0", "0");
        ApiAction<List<Topic>> action = new ApiAction<>(context, actionProperty, new ApiAction.OnSuccessListener<List<Topic>>() {
            @Override
            public void onSuccess(ApiAction<List<Topic>> action, final ApiResponse<List<Topic>> response) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDataLoaded(response.getData());
                        if (listener != null) {
                            listener.onDataLoaded(DiscoveryTopicView.this);
                        }
                    }
                });
            }
        }, null);
        // No failure listener is given and error display is off, so a failed request leaves the
        // current pages and does not notify the listener.
        action.setShowErrorInfo(false);
        //noinspection unchecked
        action.execute(new TypeReference<ApiResponse<List<BannerTopic>>>() {});
    }

    /**
     * Replaces all topics, dots and pages; with more than one topic it shows the first real page
     * and starts the timer.
     */
    private void onDataLoaded(List<Topic> topics) {
        topicViewPager.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        topicRadioGroup.clearCheck();
        topicRadioGroup.removeAllViews();
        topicList.clear();
        topicList.addAll(topics);
        Context context = getContext();
        int topicCount = topicList.size();
        int radioSize = CommonUtil.dp2pxInt(context, 6);
        int radioMargin = CommonUtil.dp2pxInt(context, 3);
        RadioButton radioButton;
        // Dots are disabled and not clickable, so they only follow the pager through
        // onPageSelected.
        for (int i = 0; i < topicCount; i++) {
            radioButton = new RadioButton(context);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(radioSize, radioSize);
            lp.rightMargin = radioMargin;
            lp.leftMargin = radioMargin;
            radioButton.setLayoutParams(lp);
            radioButton.setBackgroundResource(R.drawable.navi_radio_circle_bg);
            radioButton.setButtonDrawable(null);
            radioButton.setClickable(false);
            radioButton.setEnabled(false);
            topicRadioGroup.addView(radioButton);
        }
        // A new adapter each load drops the view cache of the old one.
        topicViewPager.setAdapter(adapter = new TopicPagerAdapter());
        if (topicCount > 0) {
            ((RadioButton) topicRadioGroup.getChildAt(0)).setChecked(true);
            // With a single topic the pager stays on page 0, a copy of that topic, and the timer
            // is not started.
            if (topicCount > 1) {
                setCurrentItemAuto(1, false);
                startOrStopAutoSkip(true);
            }
        }
    }

    public void startOrStopAutoSkip(boolean start) {
        // Removing first keeps at most one pending runnable, whatever the order of calls.
        handler.removeCallbacks(autoSkip);
        // Fewer than two topics never schedule an advance.
        if (start && topicList.size() > 1) {
            handler.postDelayed(autoSkip, SKIP_DELAY_MILLIS);
        }
    }

    /**
     * Only animated moves set the flag, since only they run through the scroll states that the
     * listener watches.
     */
    private void setCurrentItemAuto(int item, boolean smoothScroll) {
        if (smoothScroll) {
            autoChangeItem = true;
        }
        topicViewPager.setCurrentItem(item, smoothScroll);
    }

    private class TopicPagerAdapter extends PagerAdapter {

        /**
         * One view per page position, kept after destroyItem and reused, so each position inflates
         * its card at most once per adapter.
         */
        private Map<Integer, View> viewMap = new HashMap<>();

        @Override
        public int getCount() {
            // One wrap-around page before the first topic and one after the last; no topic, no page.
            return topicList.isEmpty() ? 0 : topicList.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is hidden rather than removed from the container; instantiateItem shows it
            // again.
            viewMap.get(position).setVisibility(GONE);
        }

        @Override
        @SuppressLint("InflateParams")
        public View instantiateItem(ViewGroup container, int position) {
            final Context context = getContext();
            View view = viewMap.get(position);
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.topic_card, null);
                viewMap.put(position, view);
                container.addView(view);
            } else {
                view.setVisibility(VISIBLE);
            }
            Topic topic;
            // The same position-to-topic mapping as onPageSelected: page 0 is the last topic, the
            // last page is the first topic, and page p is topic p - 1.
            if (position == 0) {
                topic = topicList.get(topicList.size() - 1);
            } else if (position == getCount() - 1) {
                topic = topicList.get(0);
            } else {
                topic = topicList.get(position - 1);
            }
            final Topic currentTopic = topic;
            ImageView imgCover = (ImageView) view.findViewById(R.id.imgCover);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtTag = (TextView) view.findViewById(R.id.txtTag);
            txtTitle.setText(TenYearsUtil.getTopicDisplayName(context, topic));
            txtTag.setText(TenYearsUtil.getTopicTag(context, topic));
            ResourceUtil.loadImage(imgCover, topic.getImage(), 0, 0);
            // A tap on the cover opens the topic of this page, which for a copy page is the topic
            // it duplicates.
            imgCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TopicForwarder forwarder = new TopicForwarder((Activity) context, currentTopic);
                    forwarder.forward();
                }
            });
            return view;
        }
    }

}
