/*
 * Radio button that paints its own button drawable, centred horizontally and placed vertically by
 * its gravity. It can add a small filled circle at the drawable's top-right corner as a mark. Both
 * setButtonDrawable overloads keep a copy of the drawable because onDraw paints from that field.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class TabButton extends RadioButton {
	private final float CIRCLE_MARK_RADIUS;
	private boolean drawCircleMark;
	private Drawable mButtonDrawable;
	private Paint paint;
	private int mButtonResource;

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, onDraw would not run for this view.
		setWillNotDraw(false);
		// Radius of 4.5 dp, converted to whole pixels once per instance.
		CIRCLE_MARK_RADIUS = CommonUtil.dp2pxInt(context, 4.5f);
	}
	
	public void setButtonDrawable(int resid) {
		super.setButtonDrawable(resid);
		// Setting the same non-zero resource again skips reloading the drawable, though the
		// superclass is still updated first.
		if (resid != 0 && resid == mButtonResource) {
			return;
		}
		mButtonResource = resid;
		mButtonDrawable = ResourceUtil.getDrawable(getContext(), mButtonResource);
	}

	public void setButtonDrawable(Drawable drawable) {
		super.setButtonDrawable(drawable);
		mButtonDrawable = drawable;
	}
	
	public boolean isDrawCircleMark() {
		return drawCircleMark;
	}

	public void setDrawCircleMark(boolean drawCircleMark) {
		this.drawCircleMark = drawCircleMark;
		// postInvalidate schedules a redraw and may be called off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This override does not call super.onDraw, so only the drawable and the mark are painted
		// here. With no drawable, nothing is drawn.
		final Drawable buttonDrawable = mButtonDrawable;
		if (buttonDrawable != null) {
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			final int drawableHeight = buttonDrawable.getIntrinsicHeight();
			final int drawableWidth = buttonDrawable.getIntrinsicWidth();
			final int height = getHeight(); // 控件高度
			int y = 0;

			// TOP and any other vertical gravity keep y at 0. For example, a height of 100 with a
			// 40 px drawable gives y 60 for BOTTOM and 30 for CENTER_VERTICAL.
			switch (verticalGravity) {
			case Gravity.BOTTOM:
				y = height - drawableHeight;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (height - drawableHeight) / 2;
				break;
			}
			int x = (getWidth() - drawableWidth) / 2; // 横向居中
			int drawableRight = x + drawableWidth;
			buttonDrawable.setBounds(x, y, drawableRight, y + drawableHeight);
			buttonDrawable.draw(canvas);
			if (isDrawCircleMark()) {
				if (paint == null) {
					paint = new Paint();
					paint.setColor(ResourceUtil.getColor(getContext(),R.color.notification_color));
					paint.setAntiAlias(true);
				}
				// The centre sits half a radius right of and below the drawable's top-right
				// corner. With radius 9, right edge 60 and y 10, it lands at (64.5, 14.5), so the
				// circle overlaps the corner.
				float cx = drawableRight + CIRCLE_MARK_RADIUS / 2;
				float cy = y + CIRCLE_MARK_RADIUS / 2;
				canvas.drawCircle(cx, cy, CIRCLE_MARK_RADIUS, paint);
			}
		}
	}
	
}
