/*
 * Plays a short shaking rotation on a view.
 */
package me.tenyears.futureline.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class AnimatorUtil {

    public static void jumpAsSpring(View targetView){
        // The view swings to -20 and then +20 degrees three times, returning to 0 each time, in
        // 300 ms.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(targetView, "rotation", 0f, -20f, 0f, 20f, 0f, -20f, 0f, 20f, 0f, -20f, 0f, 20f, 0);
        rotationAnimator.setDuration(300);
        rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotationAnimator.start();
    }
}
