package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import me.tenyears.common.R;

/**
 * RelativeLayout that draws an overlay (touched_drawable) over its content while pressed, and an optional
 * border (border_drawable) over its content at all times. Its pressed state is passed on to the
 * linkage views, so that e.g. an icon and a label elsewhere light up together with it.
 */
public class TouchableRelativeLayout extends RelativeLayout {

	private final TouchableOverlay overlay;

	public TouchableRelativeLayout(Context context) {
		this(context, null);
	}

	public TouchableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		overlay = new TouchableOverlay(context, attrs, R.styleable.TouchableRelativeLayout,
				R.styleable.TouchableRelativeLayout_touched_drawable, R.styleable.TouchableRelativeLayout_border_drawable);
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
