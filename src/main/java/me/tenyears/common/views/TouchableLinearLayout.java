package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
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

	private Drawable touchedDrawable;
	private Drawable borderDrawable;
	private View[] linkageViews;

	public TouchableLinearLayout(Context context) {
		super(context);
		touchedDrawable = new ColorDrawable(0x26000000);
		setWillNotDraw(false);
	}

	public TouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TouchableLinearLayout);
		try {
			touchedDrawable = ta.getDrawable(R.styleable.TouchableLinearLayout_touched_drawable);
			borderDrawable = ta.getDrawable(R.styleable.TouchableLinearLayout_border_drawable);
		} finally {
			ta.recycle();
		}
		if (touchedDrawable == null) {
			touchedDrawable = new ColorDrawable(0x26000000);
		}
		setWillNotDraw(false);
	}

	public void setLinkageViews(View... linkageViews) {
		this.linkageViews = linkageViews;
	}

	public void setTouchedDrawable(Drawable touchedDrawable) {
		this.touchedDrawable = touchedDrawable;
		invalidate();
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		if (linkageViews != null) {
			for (View view : linkageViews) {
				if (view != null) {
					view.setPressed(pressed);
				}
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (borderDrawable != null) {
			borderDrawable.setBounds(0, 0, getWidth(), getHeight());
			borderDrawable.draw(canvas);
		}
		if (isPressed() && touchedDrawable != null) {
			touchedDrawable.setBounds(0, 0, getWidth(), getHeight());
			touchedDrawable.draw(canvas);
		}
	}
}
