/*
 * Draws a filled rectangle, rounded rectangle or oval and centers one line of text over it. The
 * shape and its fill come from ShapeDrawable, using the color given to setColor. A separate
 * anti-aliased paint holds the text color, typeface, bold flag, alpha and color filter. Width,
 * height and text size start at -1, which means they follow the drawable's bounds at draw time
 * until a caller sets them.
 */
package me.tenyears.common.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

public class TextDrawable extends ShapeDrawable {
	/**
	 * Stays -1 until setSize is called. While it is -1, draw uses the bounds height and
	 * getIntrinsicHeight reports -1, which Drawable treats as having no intrinsic size.
	 */
	private int height = -1;
	private int width = -1;
	private int color;
	private String text;
	private int textColor = Color.BLACK;
	private float textSize = -1;
	private Typeface font;
	private boolean bold;
	private Paint textPaint;
	
	public TextDrawable() {
		this(ShapeType.Rect, 0);
	}
	
	public TextDrawable(final ShapeType shapeType, final float radius) {
		super();
		this.textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL);
		switch (shapeType) {
		case Rect:
			setShape(new RectShape());
			break;
		case RoundRect:
			// Eight values give an x and y radius for each of the four corners, all equal here.
			// The null inset arguments make the shape solid.
			float[] radii = new float[] {
					radius, radius, radius, radius,
					radius, radius, radius, radius};
			setShape(new RoundRectShape(radii, null, null));
			break;
		case Oval:
			setShape(new OvalShape());
			break;
		}
	}
	@Override
	public void draw(final Canvas canvas) {
		// The shape is painted first so that the text lands on top of it.
		super.draw(canvas);
		final Rect bounds = getBounds();
		int count = canvas.save();
		// Text is laid out in local coordinates measured from the bounds' top-left corner, and
		// restoreToCount below undoes this translation.
		canvas.translate(bounds.left, bounds.top);
		
		final int width = this.width < 0 ? bounds.width() : this.width;
		final int height = this.height < 0 ? bounds.height() : this.height;
		
		// This is integer division, so a 101 by 80 area gives a default text size of 40.
		final float textSize = this.textSize < 0 ? Math.min(width, height) / 2 : this.textSize;
		textPaint.setColor(textColor);
        textPaint.setFakeBoldText(this.bold);
        textPaint.setTypeface(font);
        textPaint.setTextSize(textSize);
        // Centers the baseline vertically. Ascent is negative, so with height 100, ascent -30 and
        // descent 8 the baseline is (100 - (-22)) / 2 = 61.
        float textY = (height - (textPaint.descent() + textPaint.ascent())) / 2;
        if (text != null) {
            canvas.drawText(text, width / 2, textY, textPaint);
        }
        canvas.restoreToCount(count);
	}
	
	public void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setColor(int color) {
		this.color = color;
        getPaint().setColor(color);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	public void setFont(Typeface font) {
		this.font = font;
	}
	
	public Typeface getFont() {
		return font;
	}
	
	public void setBold(boolean bold) {
		this.bold = bold;
	}
	
	public boolean isBold() {
		return bold;
	}
	
	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
	}
	
	@Override
	public int getAlpha() {
		return this.textPaint.getAlpha();
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		this.textPaint.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return this.width;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return this.height;
	}
	
	public enum ShapeType {
		Rect, RoundRect, Oval;
	}
	
}
