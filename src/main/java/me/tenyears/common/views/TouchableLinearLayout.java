package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import me.tenyears.common.R;

/**
 * LinearLayout that draws an overlay (touched_drawable) over its content while pressed, and an optional
 * border (border_drawable) over its content at all times. Its pressed state is passed on to the
 * linkage views, so that e.g. an icon and a label elsewhere light up together with it.
 */
public class TouchableLinearLayout extends LinearLayout {

	private final TouchableOverlay overlay;

	public TouchableLinearLayout(Context context) {
		this(context, null);
	}

	public TouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlay = new TouchableOverlay(context, attrs, R.styleable.TouchableLinearLayout,
				R.styleable.TouchableLinearLayout_touched_drawable, R.styleable.TouchableLinearLayout_border_drawable);
		setWillNotDraw(false);
	}

	public void setLinkageViews(View... linkageViews) {
		overlay.linkageViews = linkageViews;
	}

	public void setTouchedDrawable(Drawable touchedDrawable) {
		overlay.touchedDrawable = touchedDrawable;
		invalidate();
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		overlay.setLinkagePressed(pressed);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		overlay.draw(this, canvas);
	}
}
