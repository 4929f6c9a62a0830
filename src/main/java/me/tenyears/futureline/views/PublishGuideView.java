/*
 * Image view that acts as a press-and-hold guide: touching down plays a scale-up on itself and a
 * slide-down on the attached view, and lifting or cancelling plays the reverse pair. The
 * animationStarted flag keeps the two sides paired, so repeated DOWN events start nothing new and
 * an UP without a prior start does nothing. The attached view must be set before the first touch,
 * because both directions call attachmentView.startAnimation without a null check.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import me.tenyears.futureline.R;

public class PublishGuideView extends ImageView {
	private View attachmentView;
	private Animation scaleUp;
	private Animation scaleDown;
	private Animation translateDown;
	private Animation translateUp;
	private boolean animationStarted = false;

	public PublishGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only DOWN, UP and CANCEL act. Every event is consumed, so touches never reach views below.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopAnimation();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startAnimation();
		}
		// consume event
		return true;
	}

	private void startAnimation() {
		if (!animationStarted) {
			// Animations are loaded once and reused. The forward pair fills after, so the enlarged
			// and moved state holds while the finger stays down.
			if (scaleUp == null) {
				scaleUp = AnimationUtils.loadAnimation(getContext(),
						R.anim.scale_up);
				scaleUp.setFillAfter(true);
				scaleUp.setFillBefore(false);
				scaleUp.setFillEnabled(true);
			}
			if (translateDown == null) {
				translateDown = AnimationUtils.loadAnimation(getContext(),
						R.anim.translate_down);
				translateDown.setFillAfter(true);
				translateDown.setFillBefore(false);
				translateDown.setFillEnabled(true);

			}
			animationStarted = true;
			// This is View.startAnimation(Animation), not the private no-argument method of the
			// same name.
			startAnimation(scaleUp);
			attachmentView.startAnimation(translateDown);
		}
	}

	private void stopAnimation() {
		if (animationStarted) {
			// The reverse animations keep the fill settings from their resource files.
			if (scaleDown == null) {
				scaleDown = AnimationUtils.loadAnimation(getContext(),
						R.anim.scale_down);
			}
			if (translateUp == null) {
				translateUp = AnimationUtils.loadAnimation(getContext(),
						R.anim.translate_up);
			}
			animationStarted = false;
			startAnimation(scaleDown);
			attachmentView.startAnimation(translateUp);
		}
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();
		if (attachmentView != null) {
			attachmentView.clearAnimation();
		}
		// Resetting the flag lets the next DOWN start the forward animations again even though no
		// UP was seen.
		animationStarted = false;
	}

	public View getAttachmentView() {
		return attachmentView;
	}

	public void setAttachmentView(View attachmentView) {
		this.attachmentView = attachmentView;
	}

}
