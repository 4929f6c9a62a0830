/*
 * Draws a two-layer circle inside a radio button: an outer circle in a border color, and a smaller
 * circle in the drawable color inset by a thin ring. Checking or unchecking the button triggers a
 * redraw.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class AvatarRadioButton extends RadioButton {
	private Paint paint = new Paint();
	private RectF oval = new RectF();
	private int outSize = CommonUtil.dp2pxInt(getContext(), 1);
	private int drawableSize = CommonUtil.dp2pxInt(getContext(), 20);
	private int drawableX = CommonUtil.dp2pxInt(getContext(), 20);
	private int drawableColor, outColor;
	
	public AvatarRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		drawableColor = ResourceUtil.getColor(context, R.color.main_blue);
		outColor = ResourceUtil.getColor(context, R.color.main_grey_border);
				
		paint.setAntiAlias(true);
		setWillNotDraw(false);
		
		this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				invalidate();
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = drawableSize;
		int top = getPaddingTop();
		int height = getHeight() - getPaddingBottom() - top;
		// Centres the circle vertically in the area inside the padding, pushed down by 1px; e.g.
		// top 10, inner height 60, size 20 gives y = 1 + 10 + 20 = 31.
		float y = 1 + top + (height - size) / 2f;
		
		paint.setColor(outColor);
		oval.set(drawableX, y, drawableX + size, y + size);
		canvas.drawOval(oval, paint);
		
		// Shrinks the size by the ring width on both sides, so a 20dp circle with a 1dp ring
		// leaves an 18dp inner circle, inset 1dp, and a ring of the outer color shows around it.
		size -= outSize * 2;
		y = 1 + top + (height - size) / 2f;
		paint.setColor(drawableColor);
		oval.set(drawableX + outSize, y, drawableX + outSize + size, y + size);
		canvas.drawOval(oval, paint);
	}
	
	public int getDrawableColor() {
		return drawableColor;
	}

	public void setDrawableColor(int drawableColor) {
		this.drawableColor = drawableColor;
		invalidate();
	}

	public int getDrawableSize() {
		return drawableSize;
	}

	public void setDrawableSize(int drawableSize) {
		// Unlike setDrawableColor, this does not call invalidate, so the new size only shows on
		// the next redraw.
		this.drawableSize = drawableSize;
	}
}
