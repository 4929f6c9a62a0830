/*
 * Full-screen menu that animates in the mood, plan and article publish buttons, then opens the
 * chosen publish screen with the Dream from the intent. On entry, startAnimations(true, …) pops
 * the buttons in one after another with a bounce. On exit it slides the button row off the bottom
 * and rotates out the close button. Back and close fade the whole content out and finish once the
 * fade ends, while a publish click opens the chosen screen and finishes on a timer. backCalled and
 * publishCalled make each exit path run only once.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.futureline.beans.Dream;

/**
 * Show the publish activity types: mood, plan, article.
 */
public class PublishActivity extends TenYearsActivity {
    private View contentView;
    private ViewGroup buttonParent;
    private ImageButton btnClose;
    /**
     * One-shot guards, set on the first back or publish click and never reset, so repeated taps
     * cannot start an exit twice.
     */
    private boolean backCalled, publishCalled;

    /** Dream passed on to the chosen publish screen. */
    private Dream dream;

    public static void startActivity(Activity currentActivity, Dream dream) {
        Intent intent = new Intent(currentActivity, PublishActivity.class);
        intent.putExtra("dream", dream);
        currentActivity.startActivity(intent);
        // Exit animation 0 keeps the calling screen still while this one fades in.
        currentActivity.overridePendingTransition(R.anim.fade_in_short, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        CommonUtil.hideStatusBarIfSupported(this);
        CompatibilityUtil.setStatusBarDarkMode(this, true);

        dream = (Dream) getIntent().getSerializableExtra("dream");

        contentView = CommonUtil.getContentView(this);
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        buttonParent = (ViewGroup) findViewById(R.id.buttonParent);

        // The entrance animation runs 300 ms after onCreate.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimations(true, false);
            }
        }, 300);
    }

    private void startAnimations(boolean in, boolean hideContentView) {
        if(in) {
            int buttonCount = buttonParent.getChildCount();
            // Counts only animated buttons, so skipped ones leave no gap: with children A, B
            // tagged "true", C, A starts at 0 ms and C at 100 ms.
            int offsetRatio = 0;
            for(int i = 0; i < buttonCount; i++) {
                View button = buttonParent.getChildAt(i);
                Object tag = button.getTag();

                // Skip buttons tagged "true" and clear their tag
                if(tag != null && Boolean.toString(true).equalsIgnoreCase(String.valueOf(tag))) {
                    button.setTag(null);
                    continue;
                }
                button.startAnimation(createButtonAnimation(true, offsetRatio * 100));
                button.setVisibility(View.VISIBLE);
                offsetRatio++;
            }
            btnClose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_fade_in));
            btnClose.setVisibility(View.VISIBLE);
        } else {
            // Distance from the row's top to the bottom of the content, so the row ends just below
            // it: a height of 1920 with the row at y 1400 gives a 520 px slide.
            float toY = contentView.getHeight() - buttonParent.getY();
            TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toY);
            translate.setDuration(300);

            buttonParent.startAnimation(translate);
            btnClose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_fade_out));
            buttonParent.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.INVISIBLE);

            // Only the back path passes true; the publish path leaves the content visible and
            // finishes on its own timer.
            if(hideContentView) {
                Animation fadeOutShorter = AnimationUtils.loadAnimation(this, R.anim.fade_out_shorter);
                // Waits 200 ms so the buttons are partway out before the backdrop starts to fade.
                fadeOutShorter.setStartOffset(200);
                fadeOutShorter.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentView.setVisibility(View.INVISIBLE);
                        // Finishing from onAnimationEnd keeps the screen up until the fade has
                        // fully run.
                        finish();
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                contentView.startAnimation(fadeOutShorter);
            }
        }

    }

    /**
     * Scales around the view's centre, from 0 to 1 when in is true and from 1 to 0 otherwise, with
     * an 800 ms bounce; startOffset staggers the buttons.
     */
    private Animation createButtonAnimation(boolean in, long startOffset) {
        Animation animation = null;
        if(in) {
            animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setStartOffset(startOffset);
        animation.setInterpolator(new BounceInterpolator());
        animation.setDuration(800);
        return animation;
    }

    @Override
    public void finish() {
        super.finish();
        // Defaults to no transition; onPublishClick sets its own right after calling finish().
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The first call starts the exit; later calls, including those from onClosePressed, do
        // nothing.
        if(!backCalled) {
            backCalled = true;
            startAnimations(false, true);
        }
    }

    public void onPublishClick(final View view) {
        if(publishCalled) return;
        publishCalled = true;

        AnimatorUtil.jumpAsSpring(view);

        // The row starts sliding out 100 ms after the tap, once the spring on the tapped view has
        // begun.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimations(false, false);
            }
        }, 100);

        // The next screen opens 330 ms after the tap, 230 ms into the 300 ms slide that began at
        // 100 ms. The view id picks the screen, and any other id only finishes.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (view.getId()) {
                    case R.id.btnMood:
                        PublishMoodActivity.startActivity(PublishActivity.this, dream);
                        break;
                    case R.id.btnPlan:
                        PublishPlanActivity.startActivity(PublishActivity.this, dream, null);
                        break;
                    case R.id.btnArticle:
                        PublishArticleActivity.startActivity(PublishActivity.this, dream);
                        break;
                }
                finish();
                // Called after finish(), so this fade replaces the no-animation transition set
                // there.
                overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
            }
        }, 300 + 30);
    }

    public void onClosePressed(View view) {
        onBackPressed();
    }
}
