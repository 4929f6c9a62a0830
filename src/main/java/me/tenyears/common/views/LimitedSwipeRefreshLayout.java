/*
 * A SwipeRefreshLayout built in code around a SplitRefreshListView that blocks pull-to-refresh
 * unless the current list is at its top, the layout is not translated, and the gesture is not a
 * downward sideways swipe. dispatchTouchEvent classifies the first moving event of each gesture
 * into consumedMove, canChildScrollUp reads it, and onTouchEvent clears it when the gesture ends.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import me.tenyears.common.utils.ResourceUtil;

public class LimitedSwipeRefreshLayout extends SwipeRefreshLayout {

    private SplitRefreshListView splitView;
    /**
     * Three states: null while the gesture is undecided, true for a downward swipe that is more
     * sideways than down, false for any other move.
     */
    private Boolean consumedMove;
    private float downX;
    private float downY;

    public LimitedSwipeRefreshLayout(Context context, SplitRefreshListView splitView) {
        super(context);
        init(splitView);
    }

    public LimitedSwipeRefreshLayout(Context context, AttributeSet attrs, SplitRefreshListView splitView) {
        super(context, attrs);
        init(splitView);
    }

    private void init(SplitRefreshListView splitView) {
        setColorSchemeResources(ResourceUtil.getDefaultColorSchemeResources());
        this.splitView = splitView;
    }

    @Override
    public boolean canChildScrollUp() {
        boolean result = false;
        ListView listView = splitView == null ? null : splitView.getCurrentListView();

        //If it is not normal status
        if (getTranslationY() != 0.0f) {
            result = true;
        } else if (listView != null && listView.getChildCount() > 0
                && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() != 0)) {
            result = true;
        } else {

            /**
             * 如果本次触摸是向下的左右滑动，则视为子视图可以滑动，不触发下拉刷新
             * consumedMove字段在dispatchTouchEvent()内设置，在onTouchEvent()内清空
             */
            if ((consumedMove != null && consumedMove) || super.canChildScrollUp()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        int action = ev.getAction();
        // Only up and cancel clear it here; ACTION_DOWN in dispatchTouchEvent also resets it.
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            consumedMove = null;
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                consumedMove = null;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Decided once per gesture; a purely horizontal move with zero vertical offset
                // leaves it undecided for the next move.
                if (consumedMove == null) {
                    float offsetY = ev.getRawY() - downY;
                    if (offsetY != 0.0f) {
                        float offsetX = ev.getRawX() - downX;
                        // dx 30 and dy 10 give true; dx 10 and dy 30 give false; any upward move
                        // gives false.
                        if (offsetY > 0 && Math.abs(offsetX) > Math.abs(offsetY)) {
                            consumedMove = true;
                        } else {
                            consumedMove = false;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Classification runs before the superclass so canChildScrollUp sees it while this same
        // event is handled.
        return super.dispatchTouchEvent(ev);
    }

}
