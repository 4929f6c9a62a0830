/*
 * A vertical, right-aligned column of year labels that highlights one year at a time. fill
 * rebuilds the labels. Tapping a label calls the listener's beforeChanged, then setCurrentYear,
 * then onYearChanged. setCurrentYear enlarges the new label to MAX_SCALE, shifts it
 * MAX_TRANSLATION_X_DP to the left and recolours it, and returns the previous label to normal,
 * either animated or at once. lastItem holds the highlighted label between calls. While
 * handleVisibility is false, setVisibility, startAnimation and label taps are all ignored.
 */
package me.tenyears.futureline.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class TimelineNavigationView extends LinearLayout {

    private static final float MAX_SCALE = 1.2f;
    private static final float MAX_TRANSLATION_X_DP = 3.5f;

    private OnYearChangeListener onYearChangeListener;
    private TextView lastItem;
    /**
     * When false, this freezes the view's visibility, animations and label taps.
     */
    private boolean handleVisibility;

    public TimelineNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("RtlHardcoded")
    private void init() {
        handleVisibility = true;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The empty listener makes the container clickable, so taps in the gaps between labels are
        // consumed here.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void fill(String... years) {
        // lastItem is cleared because its view is about to be removed; otherwise a later
        // setCurrentYear would try to restore a detached label.
        lastItem = null;
        removeAllViews();
        if (years == null || years.length <= 0) {
            return;
        }
        for (String year : years) {
            addView(createItem(year));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // While the flag is false, show and hide requests are dropped and the current visibility
        // stays.
        if (handleVisibility) {
            super.setVisibility(visibility);
        }
    }

    @Override
    public void startAnimation(Animation animation) {
        if (handleVisibility) {
            super.startAnimation(animation);
        }
    }

    @SuppressLint("RtlHardcoded")
    private TextView createItem(final String year) {

        Context context = getContext();
        TextView item = new TextView(context);
        item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        item.setTextSize(17);
        item.getPaint().setFakeBoldText(true);
        // A colour state list, so state-dependent colours come from the resource. The highlight
        // later switches it to blue_fg.
        item.setTextColor(context.getResources().getColorStateList(R.drawable.white_fg));
        item.setText(year);
        item.setShadowLayer(5, 1, 1, ResourceUtil.getColor(context, R.color.text_shadow_color));
        int lr = CommonUtil.dp2pxInt(context, 12);
        int tb = CommonUtil.dp2pxInt(context, 5);
        item.setPadding(lr, tb, lr, tb);
        item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When handleVisibility is false, taps neither notify the listener nor move the
                // highlight.
                if (!handleVisibility) {
                    return;
                }
                if (onYearChangeListener != null) {
                    onYearChangeListener.beforeChanged(year);
                }
                TimelineNavigationView.this.setCurrentYear(year, true);
                if (onYearChangeListener != null) {
                    onYearChangeListener.onYearChanged(year);
                }
            }
        });
        return item;
    }

    /**
     * Highlights the first label; does nothing when the column is empty.
     */
    public void checkFirst(boolean animation) {
        if (getChildCount() > 0) {
            TextView first = (TextView) getChildAt(0);
            setCurrentYear(first.getText().toString(), animation);
        }
    }

    /**
     * Labels are matched by text, and the first match wins. An unknown year leaves current null,
     * so the old label is restored and nothing is highlighted. If the year is already highlighted,
     * nothing changes, whatever the animation flag.
     */
    public synchronized void setCurrentYear(String year, boolean animation) {
        int count = getChildCount();
        TextView current = null;
        for (int i = 0; i < count; i++) {
            TextView view = (TextView) getChildAt(i);
            if (view.getText().equals(year)) {
                current = view;
                break;
            }
        }
        if (current != lastItem) {
            if (current != null) {
                if (animation) {
                    startScaleAnimator(current, true, 1.0f, MAX_SCALE);
                } else {
                    changeWithoutAnimator(current, true);
                }

            }
            if (lastItem != null) {
                if (animation) {
                    // Shrinking starts from the label's current scale, so a label caught
                    // mid-enlarge animates back smoothly from where it is.
                    startScaleAnimator(lastItem, false, lastItem.getScaleX(), 1.0f);
                } else {
                    changeWithoutAnimator(lastItem, false);
                }
            }
            lastItem = current;
        }
    }

    private void startScaleAnimator(final TextView target, boolean toNew, float... scales) {

        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.setInterpolator(new LinearInterpolator());
        // The new label moves from 0 to minus 3.5dp, rounded to whole pixels. The old label moves
        // from its current offset back to 0. A negative translationX shifts a label left.
        float f1 = toNew ? 0 : target.getTranslationX();
        float f2 = -(toNew ? CommonUtil.dp2pxInt(getContext(), MAX_TRANSLATION_X_DP) : 0);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(target, "scaleX", scales);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(target, "scaleY", scales);
        ObjectAnimator animatorTranslationX = ObjectAnimator.ofFloat(target, "translationX", new float[]{f1, f2});

        set.playTogether(animatorX, animatorY, animatorTranslationX);
        final boolean hasWhite = toNew;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The colour changes only when the animation ends, so the label keeps its old
                // colour while it scales.
                target.setTextColor(getContext().getResources().getColorStateList(hasWhite ? R.drawable.blue_fg : R.drawable.white_fg));
            }
        });
        set.start();
    }

    /**
     * Applies the same end state as startScaleAnimator at once, colour included.
     */
    private void changeWithoutAnimator(TextView item, boolean toNew) {
        float scale = toNew ? MAX_SCALE : 1.0f;
        float transX = -(toNew ? CommonUtil.dp2pxInt(getContext(), MAX_TRANSLATION_X_DP) : 0);
        item.setScaleX(scale);
        item.setScaleY(scale);
        item.setTranslationX(transX);
        item.setTextColor(getContext().getResources().getColorStateList(toNew ? R.drawable.blue_fg : R.drawable.white_fg));
    }

    public OnYearChangeListener getOnYearChangeListener() {
        return onYearChangeListener;
    }

    public void setOnYearChangeListener(OnYearChangeListener onYearChangeListener) {
        this.onYearChangeListener = onYearChangeListener;
    }

    public boolean isHandleVisibility() {
        return handleVisibility;
    }

    public void setHandleVisibility(boolean handleVisibility) {
        this.handleVisibility = handleVisibility;
    }

    /**
     * beforeChanged fires before the highlight moves and onYearChanged after; only label taps
     * trigger them, not direct setCurrentYear calls.
     */
    public interface OnYearChangeListener {
        public void beforeChanged(String newYear);
        public void onYearChanged(String newYear);
    }
}
