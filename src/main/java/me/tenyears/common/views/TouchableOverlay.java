package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * What the touchable layouts share: an overlay (touched_drawable) drawn over the content while
 * pressed, an optional border (border_drawable) drawn over it at all times, and linkage views that
 * take on the layout's pressed state.
 */
class TouchableOverlay {

	Drawable touchedDrawable = new ColorDrawable(0x26000000);
	private Drawable borderDrawable;
	View[] linkageViews;

	/** Reads the two drawables from the layout's styleable, at the given indexes. */
	TouchableOverlay(Context context, AttributeSet attrs, int[] styleable, int touchedIndex, int borderIndex) {
		if (attrs == null) {
			return;
		}
		TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
		try {
			Drawable touched = ta.getDrawable(touchedIndex);
			if (touched != null) {
				touchedDrawable = touched;
			}
			borderDrawable = ta.getDrawable(borderIndex);
		} finally {
			ta.recycle();
		}
	}

	void setLinkagePressed(boolean pressed) {
		if (linkageViews != null) {
			for (View view : linkageViews) {
				if (view != null) {
					view.setPressed(pressed);
				}
			}
		}
	}

	void draw(View layout, Canvas canvas) {
		if (borderDrawable != null) {
			borderDrawable.setBounds(0, 0, layout.getWidth(), layout.getHeight());
			borderDrawable.draw(canvas);
		}
		if (layout.isPressed() && touchedDrawable != null) {
			touchedDrawable.setBounds(0, 0, layout.getWidth(), layout.getHeight());
			touchedDrawable.draw(canvas);
		}
	}
}
