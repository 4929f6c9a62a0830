/*
 * Masks the whole view, background included, to the alpha of a shape drawable, then draws an
 * optional border drawable on top. draw() renders the view into a cached offscreen bitmap from
 * getEmptyCanvas and adds the pressed tint. It then draws the shape with DST_IN, so only pixels
 * under opaque parts of the shape survive, and copies the bitmap to the real canvas. Without a
 * shape, a size or any content, it falls back to normal drawing plus the tint.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.tenyears.common.R;
import me.tenyears.common.utils.ResourceUtil;

public class ShapeImageView extends ImageView {
	
	/**
	 * DST_IN keeps the existing pixels scaled by the alpha of what is drawn, which turns the shape
	 * into a mask.
	 */
	private static final PorterDuffXfermode XFERMODE_DST_IN = new PorterDuffXfermode (PorterDuff.Mode.DST_IN);

	private Drawable shapeDrawable, borderDrawable;
	private int touchedColor;

	private Bitmap bitmap;
	private Canvas emptyCanvas;
	private Paint paint;
	
	private boolean touching;

	public ShapeImageView(Context context) {
		super(context);
		init(null);
	}

	public ShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ShapeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ShapeImageView);
			try {
				shapeDrawable = ta.getDrawable(R.styleable.ShapeImageView_shape);
				borderDrawable = ta.getDrawable(R.styleable.ShapeImageView_border);
				touchedColor = ta.getColor(R.styleable.ShapeImageView_touched_color, 0x26000000);
			} catch (Throwable e) {
			} finally {
				ta.recycle();
			}
		}
		// Clicking is turned off here, but setPressed still updates the tint whenever a pressed
		// state arrives.
		setClickable(false); //ShapeImageView don't support click
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override
    public void draw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (shapeDrawable != null && width > 0 && height > 0 &&
				(getDrawable() != null || getBackground() != null)) {
			// The superclass draws into the offscreen bitmap rather than the real canvas, so its
			// output can be masked afterwards.
			Canvas newCanvas = getEmptyCanvas(width, height);
			super.draw(newCanvas);
			if (touching && touchedColor != 0) {
				newCanvas.drawColor(touchedColor);
			}
			
			// Draw shape drawable to newCanvas.
			shapeDrawable.mutate();
			if (shapeDrawable instanceof BitmapDrawable) {
				((BitmapDrawable) shapeDrawable).getPaint().setXfermode(XFERMODE_DST_IN);
			} else if (shapeDrawable instanceof NinePatchDrawable) {
				((NinePatchDrawable) shapeDrawable).getPaint().setXfermode(XFERMODE_DST_IN);
			} else if (shapeDrawable instanceof ShapeDrawable) {
				((ShapeDrawable) shapeDrawable).getPaint().setXfermode(XFERMODE_DST_IN);
			}
			if (paint == null) {
				paint = new Paint();
			}
			shapeDrawable.setBounds(0, 0, width, height);
			shapeDrawable.draw(newCanvas);
			// Draw newCanvas to Canvas.
			canvas.drawBitmap(bitmap, 0, 0, paint);
			
			// The border goes on the real canvas after masking, so the shape does not cut it.
			if (borderDrawable != null) { // Draw border.
				borderDrawable.setBounds(0, 0, width, height);
				borderDrawable.draw(canvas);
			}
		} else {
			super.draw(canvas);
			if (touching && touchedColor != 0) {
				canvas.drawColor(touchedColor);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Nulling the bitmap makes getEmptyCanvas create a fresh one on the next draw and rebind
		// emptyCanvas to it.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (touching != pressed) {
			touching = pressed;
			invalidate();
		}
	}

	private Canvas getEmptyCanvas(int width, int height) {
		// A new bitmap is made only when the size changes; otherwise the old one is reused and
		// cleared, so the previous frame does not show through.
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			if (emptyCanvas == null) {
				emptyCanvas = new Canvas(bitmap);
			} else {
				emptyCanvas.setBitmap(bitmap);
			}
		} else {
			// Clear View
			emptyCanvas.drawColor(0x00000000, android.graphics.PorterDuff.Mode.CLEAR);
		}
		return emptyCanvas;
	}

	public Drawable getShapeDrawable() {
		return shapeDrawable;
	}

	public void setShapeDrawable(Drawable shapeDrawable) {
		this.shapeDrawable = shapeDrawable;
	}

	/**
	 * If the resource fails to load, the shape is set to null and drawing falls back to the
	 * unmasked path.
	 */
	public void setShapeDrawable(int resId) {
		try {
			this.shapeDrawable = ResourceUtil.getDrawable(getContext(), resId);
		} catch (Throwable t) {
			this.shapeDrawable = null;
		}
	}

	public Drawable getBorderDrawable() {
		return borderDrawable;
	}

	public void setBorderDrawable(Drawable borderDrawable) {
		this.borderDrawable = borderDrawable;
	}
	
	public void setBorderDrawable(int resId) {
		try {
			this.borderDrawable = ResourceUtil.getDrawable(getContext(), resId);
		} catch (Throwable t) {
			this.borderDrawable = null;
		}
	}

	public int getTouchedColor() {
		return touchedColor;
	}

	/**
	 * Zero turns off the tint in both drawing paths.
	 */
	public void setTouchedColor(int touchedColor) {
		this.touchedColor = touchedColor;
	}
}
