/*
 * Shows a full-size overlay with a message and an icon that swings from side to side while some
 * work is busy. `start` makes the overlay visible and, once it is laid out, builds and starts the
 * swing animator. `stop` cancels it and hides the overlay. The `busying` flag decides whether
 * `setInfo` restarts the overlay and whether attaching to a window resumes the animation. While
 * visible, the overlay takes every touch.
 */
package me.tenyears.futureline.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.tenyears.futureline.R;

public class GlassView extends FrameLayout implements View.OnTouchListener {
	private View contentView, iconView;
	private TextView infoView;
	private ObjectAnimator animator;
	private boolean busying;

	public GlassView(Context context) {
		super(context);
		init(context);
	}

	public GlassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.glass_view, this);
		contentView = findViewById(R.id.contentView);
		iconView = findViewById(R.id.glassImage);
		infoView = (TextView) findViewById(R.id.glassText);
		setOnTouchListener(this);
		setVisibility(View.GONE);
	}

	/**
	 * The swing covers half the free width: the icon moves between -dx and dx, where dx is a
	 * quarter of the padded width minus the icon width. For example, a width of 600 with 20 px
	 * padding on each side and a 160 px icon gives dx = (560 - 160) / 4 = 100, and a duration of
	 * 1800 ms per sweep.
	 */
	private void resetAnimator() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		int activeWidth = contentView.getWidth() - contentView.getPaddingLeft()
				- contentView.getPaddingRight();
		int dx = (activeWidth - iconView.getLayoutParams().width) / 4;
		animator = ObjectAnimator.ofFloat(iconView, "translationX", -dx, dx);
		animator.setDuration(dx * 18);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.setRepeatMode(ObjectAnimator.REVERSE);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		iconView.setTranslationX(-dx);
		iconView.setVisibility(View.VISIBLE);
	}

	public void start(String info) {
		busying = true;
		infoView.setText(info);
		iconView.setVisibility(View.INVISIBLE);
		setVisibility(View.VISIBLE);
		// Posted, because right after leaving GONE the content has no width yet; running after
		// layout gives `resetAnimator` real sizes.
		infoView.post(new Runnable() {
			@Override
			public void run() {
				resetAnimator();
				animator.start();
			}
		});
	}

	public void stop() {
		// Posted to the same UI queue, so a `stop` right after `start` runs after start's pending
		// runnable and still ends hidden.
		iconView.post(new Runnable() {
			@Override
			public void run() {
				if (animator != null) {
					animator.cancel();
				}
				setVisibility(View.GONE);
				busying = false;
			}
		});
	}

	public void setInfo(String info, boolean restart) {
		if (busying && restart) {
			start(info);
		} else {
			infoView.setText(info);
		}
	}

	public void setInfo(String info) {
		setInfo(info, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching cancels the animator, so a view that is re-attached while still busy starts
		// swinging again.
		if (busying && animator != null && !animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	public boolean isBusying() {
		return busying;
	}
}
