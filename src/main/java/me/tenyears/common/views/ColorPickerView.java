/*
 * Keeps a colour as hue, saturation and value, and draws it as a shaded square plus a vertical hue
 * strip, each with a white marker. onSizeChanged lays out both areas and builds the strip's
 * gradient; onDraw rebuilds the square's shader only when the hue has changed. A press chooses
 * which area a gesture edits, later moves update that component through pick, and each pick
 * redraws and notifies the listener, while setColor only redraws.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.tenyears.common.utils.CommonUtil;

/**
 * Colour picker: a saturation/brightness square for the current hue on the left and a hue bar on
 * the right. Touching or dragging in either picks a colour and tells the listener.
 */
public class ColorPickerView extends View {

	public static interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private OnColorChangedListener onColorChangedListener;

	// hue 0..360, saturation and value 0..1
	private float hue = 0f;
	private float saturation = 1f;
	private float value = 1f;

	private RectF svRect = new RectF();
	private RectF hueRect = new RectF();
	private int hueBarWidth;
	private int spacing;

	private Paint svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float markerRadius;
	/**
	 * The hue the square's shader was built for; -1 matches no real hue, which forces a rebuild on
	 * the next draw.
	 */
	private float shaderHue = -1f;

	// 0 none, 1 square, 2 hue bar
	private int touchTarget;

	public ColorPickerView(Context context) {
		super(context);
		init(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		hueBarWidth = CommonUtil.dp2pxInt(context, 24);
		spacing = CommonUtil.dp2pxInt(context, 12);
		markerRadius = CommonUtil.dp2pxInt(context, 6);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(CommonUtil.dp2pxInt(context, 2));
		markerPaint.setColor(Color.WHITE);
	}

	public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
		this.onColorChangedListener = onColorChangedListener;
	}

	public int getColor() {
		return Color.HSVToColor(new float[] { hue, saturation, value });
	}

	/**
	 * Shows the given colour as picked; the listener is not told.
	 */
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		float bottom = h - getPaddingBottom();
		// Math.max keeps each area's left edge from passing its right edge when the view is
		// narrower than the strip plus its spacing.
		svRect.set(left, top, Math.max(left, right - hueBarWidth - spacing), bottom);
		hueRect.set(Math.max(left, right - hueBarWidth), top, right, bottom);
		int[] hueColors = new int[7];
		for (int i = 0; i < hueColors.length; i++) {
			// Hues run from 360 down to 0 in six 60-degree steps, so the strip goes top to bottom
			// in the same direction as the hue-to-y mapping in onDraw and pick.
			hueColors[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hueColors, null, Shader.TileMode.CLAMP));
		// The new size moves the square, so its shader is rebuilt on the next draw.
		shaderHue = -1f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (svRect.width() <= 0 || svRect.height() <= 0) {
			return;
		}
		if (shaderHue != hue) {
			shaderHue = hue;
			int pureColor = Color.HSVToColor(new float[] { hue, 1f, 1f });
			Shader saturationShader = new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pureColor,
					Shader.TileMode.CLAMP);
			Shader valueShader = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK,
					Shader.TileMode.CLAMP);
			// Multiplying the white-to-black vertical gradient by the white-to-pure-hue horizontal
			// one gives full brightness at the top, black at the bottom and more saturation toward
			// the right.
			svPaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
		}
		canvas.drawRect(svRect, svPaint);
		canvas.drawRect(hueRect, huePaint);

		float x = svRect.left + saturation * svRect.width();
		float y = svRect.top + (1f - value) * svRect.height();
		canvas.drawCircle(x, y, markerRadius, markerPaint);

		// Hue 120 lands two thirds of the way down the strip: (1 - 120/360) of its height.
		float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
		canvas.drawRect(hueRect.left, hueY - markerRadius / 3f, hueRect.right, hueY + markerRadius / 3f, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (svRect.contains(x, y)) {
				touchTarget = 1;
			} else if (hueRect.contains(x, y)) {
				touchTarget = 2;
			} else {
				touchTarget = 0;
				// Returning false for a press outside both areas means this view receives no
				// further events from that gesture.
				return false;
			}
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			pick(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			pick(x, y);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchTarget = 0;
			return true;
		}
		return true;
	}

	private void pick(float x, float y) {
		if (touchTarget == 1) {
			// Clamping pins a finger dragged past the square to its edge; value is inverted so the
			// top row is full brightness.
			saturation = clamp((x - svRect.left) / svRect.width());
			value = 1f - clamp((y - svRect.top) / svRect.height());
		} else if (touchTarget == 2) {
			// The top of the strip gives 360 and the bottom gives 0.
			hue = (1f - clamp((y - hueRect.top) / hueRect.height())) * 360f;
		} else {
			return;
		}
		invalidate();
		if (onColorChangedListener != null) {
			onColorChangedListener.onColorChanged(getColor());
		}
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}
}
