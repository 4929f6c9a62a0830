/*
 * Runs short ObjectAnimator animations on a View, a rotation wobble and alpha fades, each started
 * at once with an accelerate-decelerate interpolator.
 */
package me.tenyears.common.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * <p>
 * Animator Util
 * </p>
 * 
 * 动画工具类
 */
public class AnimatorUtil {

    /**
     * Makes the view wobble like a spring.
     * 
     * @param target Target view.
     */
    public static void jumpAsSpring(View target) {
        // Swings 20 degrees left and right three times and ends back at 0, all within 300 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(target, "rotation", 0f, -20f,
                0f, 20f, 0f, -20f, 0f, 20f, 0f, -20f, 0f, 20f, 0f);
        oa.setDuration(300);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        oa.start();
    }

    public static void fade(View target, boolean in) {
        fade(target, in, 300L);
    }

    public static void fade(View target, boolean in, long duration) {
        ObjectAnimator oa;
        // The fade always starts from fully transparent or fully opaque, not from the view's
        // current alpha.
        if (in) {
            oa = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
        } else {
            oa = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        }
        oa.setDuration(duration);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        oa.start();
    }

    public static void switchFade(View target) {
        // Only an alpha of exactly 0 or 1 toggles; a view partway through a fade, such as at 0.5,
        // is left alone.
        if (target.getAlpha() == 0f) {
            fade(target, true);
        } else if (target.getAlpha() == 1f) {
            fade(target, false);
        }
    }
}
