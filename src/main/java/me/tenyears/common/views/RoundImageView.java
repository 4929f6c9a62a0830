/*
 * Shows an image cut to a rounded rectangle or a circle, with optional per-corner squaring, an
 * inset border gap, an overlay drawable and a pressed tint. init reads layout attributes into the
 * shape fields. onDraw paints the content, overlay and tint into an offscreen layer, then erases
 * everything outside the shape with an inverse-filled path from buildPath. setPressed drives the
 * tint, but only while the view is clickable, which init turns off and setOnClickListener turns on
 * or back off.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;

public class RoundImageView extends ImageView {

	private float radius;
	private float borderSize;

	private boolean circle;
	/**
	 * Corner flags in clockwise order: left-top, right-top, right-bottom, left-bottom; buildPath
	 * indexes them in this order, so every writer must keep it.
	 */
	private boolean[] roundCorners = new boolean[]{true, true, true, true};

	private Drawable overlayDrawable;
	private ColorDrawable touchedDrawable;

	private Paint paint;
	private Path path;
	private RectF rect;

	private boolean touching;
	private View.OnClickListener onClickListener;

	public RoundImageView(Context context) {
		super(context);
		init(null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Attribute read failures are swallowed, leaving any field not yet read at its default, and
	 * the array is recycled in every case. Without attributes the radius is 3dp converted to
	 * pixels.
	 */
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundImageView);
			try {
				overlayDrawable = ta.getDrawable(R.styleable.RoundImageView_overlay_drawable);
				setTouchedColor(ta.getColor(R.styleable.RoundImageView_touched_color, 0x26000000));
				circle = ta.getBoolean(R.styleable.RoundImageView_circle, false);
				radius = ta.getDimensionPixelSize(R.styleable.RoundImageView_radius_size, CommonUtil.dp2pxInt(getContext(), 3));
				borderSize = ta.getDimensionPixelSize(R.styleable.RoundImageView_border_size, 0);
				boolean roundCorner = ta.getBoolean(R.styleable.RoundImageView_round_corner, true);
				if (roundCorner) {
					boolean roundLeftTopCorner = ta.getBoolean(R.styleable.RoundImageView_round_leftTop_corner, true);
					boolean roundRightTopCorner = ta.getBoolean(R.styleable.RoundImageView_round_rightTop_corner, true);
					boolean roundLeftBottomCorner = ta.getBoolean(R.styleable.RoundImageView_round_leftBottom_corner, true);
					boolean roundRightBottomCorner = ta.getBoolean(R.styleable.RoundImageView_round_rightBottom_corner, true);
					// The attributes are read left-top, right-top, left-bottom, right-bottom but
					// stored clockwise to match buildPath.
					roundCorners = new boolean[]{roundLeftTopCorner, roundRightTopCorner, roundRightBottomCorner, roundLeftBottomCorner};
				} else {
					// All false makes hasRoundCorners return false, so unless circle is set,
					// onDraw saves no layer and clips nothing.
					roundCorners = new boolean[4];
				}
			} catch (Throwable e) {
			} finally {
				ta.recycle();
			}
		} else {
			setRadius(3);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		// CLEAR erases whatever the path covers in the saved layer, which is how pixels outside
		// the shape become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// onClickListener is still null here, so this turns clicking off, including a clickable
		// flag the superclass may have set from XML.
		setClickable(onClickListener == null ? false : true);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// The tint state changes only on a clickable view, and only an actual change triggers a
		// redraw.
		if (isClickable() && (touching != pressed)) {
			touching = pressed;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width > 0 && height > 0) {
			int saveLayerCount = 0;
			int saveMatrixCount = 0;
			// A layer is saved only when something will be erased, so the CLEAR pass acts only on
			// what this view drew into it.
			if (circle || hasRoundCorners()) {
				saveLayerCount = canvas.saveLayerAlpha(0, 0, width, height, 0xFF, // alpha must be <= 0xFF
						Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			}

			// The border is a transparent gap made by shrinking the content inward by borderSize
			// on each side. For width 100 and borderSize 5, the canvas shifts by 5 and scaleX is
			// 90/100 = 0.9, so the content spans 5 to 95.
			if (borderSize > 0) {
				float borderSizeDouble = 2f * borderSize;
				float scaleX = (width - borderSizeDouble) / width;
				float scaleY = (height - borderSizeDouble) / height;
				saveMatrixCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.translate(borderSize, borderSize);
				canvas.scale(scaleX, scaleY);
			}

			if (getDrawable() != null) {
				super.onDraw(canvas);
			}

			if (overlayDrawable != null) {
				overlayDrawable.setBounds(0, 0, width, height);
				overlayDrawable.draw(canvas);
			}

			if (touching && (touchedDrawable != null)) {
				touchedDrawable.setBounds(0, 0, width, height);
				touchedDrawable.draw(canvas);
			}

			// The path is drawn while the border scaling is still active, so the cut shape shrinks
			// with the content and the border band lies outside it and is cleared too.
			if (saveLayerCount != 0) {
				buildPath(width, height);
				canvas.drawPath(path, paint);
			}

			if (saveMatrixCount != 0) {
				canvas.restoreToCount(saveMatrixCount);
			}

			// Restoring the layer composites the cleared result back onto the view's canvas.
			if (saveLayerCount != 0) {
				canvas.restoreToCount(saveLayerCount);
			}
		}
	}

	/**
	 * Builds a path whose inverse fill covers everything outside the wanted shape; the path and
	 * rect are created once and reused across draws.
	 */
	private void buildPath(int width, int height) {
		if (path == null) {
			path = new Path();
			path.setFillType(Path.FillType.INVERSE_WINDING);
		} else {
			path.reset();
		}
		// Quadrant sizes used to square off corners. For 100x60, halfWidth is 50 and halfHeight is
		// 30, so the left-top square runs from 0,0 to 50,30.
		int halfWidth = (int) (width / 2f);
		int halfHeight = (int) (height / 2f);
		if (circle) {
			path.addCircle(halfWidth, halfHeight, Math.min(halfWidth, halfHeight), Path.Direction.CW);
		} else {
			if (rect == null) {
				rect = new RectF(0, 0, width, height);
			} else {
				rect.set(0, 0, width, height);
			}
			// Each unrounded corner adds its quadrant rectangle. Under winding fill the union
			// fills that corner out square, so the inverse no longer clears it.
			path.addRoundRect(rect, radius, radius, Path.Direction.CW);
			// left-top
			if (!roundCorners[0]) {
				path.addRect(0, 0, halfWidth, halfHeight, Path.Direction.CW);
			}
			// right-top
			if (!roundCorners[1]) {
				path.addRect(width - halfWidth, 0, width, halfHeight, Path.Direction.CW);
			}
			// right-bottom
			if (!roundCorners[2]) {
				path.addRect(width - halfWidth, height - halfHeight, width, height, Path.Direction.CW);
			}
			// left-bottom
			if (!roundCorners[3]) {
				path.addRect(0, height - halfHeight, halfWidth, height, Path.Direction.CW);
			}
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		this.onClickListener = onClickListener;
		// The superclass call makes the view clickable when given a listener; passing null turns
		// clicking back off, so the pressed tint stops.
		if (onClickListener == null && isClickable()) {
			setClickable(false);
		}
	}

	/**
	 * The radius is stored in pixels and converted back to whole dp here, so the result may differ
	 * from the value given to setRadius.
	 */
	public float getRadius() {
		return CommonUtil.px2dpInt(getContext(), radius);
	}

	public void setRadius(float radiusDp) {
		this.radius = CommonUtil.dp2pxInt(getContext(), radiusDp);
	}

	public boolean hasRoundCorners() {
		boolean hasRound = false;
		for (boolean round : roundCorners) {
			if (round) {
				hasRound = true;
				break;
			}
		}
		return hasRound;
	}

	/**
	 * @return {leftTopRound, rightTopRound, rightBottomRound, leftBottomRound}
	 */
	public boolean[] getRoundCorners() {
		// Returns a copy, so callers cannot change the flags that onDraw reads.
		boolean[] newRoundCorners = new boolean[4];
		System.arraycopy(roundCorners, 0, newRoundCorners, 0, 4);
		return newRoundCorners;
	}

	public void setRoundCorners(boolean leftTopCorner, boolean rightTopCorner, boolean rightBottomCorner, boolean leftBottomCorner) {
		this.roundCorners = new boolean[]{leftTopCorner, rightTopCorner, rightBottomCorner, leftBottomCorner};
	}

	public boolean isCircle() {
		return circle;
	}

	public void setCircle(boolean circle) {
		this.circle = circle;
		invalidate();
	}

	public Drawable getOverlayDrawable() {
		return overlayDrawable;
	}

	public void setOverlayDrawable(Drawable overlayDrawable) {
		this.overlayDrawable = overlayDrawable;
		invalidate();
	}

	public int getTouchedColor() {
		int touchedColor = 0;
		if (touchedDrawable != null) {
			touchedColor = touchedDrawable.getColor();
		}
		return touchedColor;
	}

	public void setTouchedColor(int touchedColor) {
		// Zero removes the tint drawable, so getTouchedColor then reports 0 and no tint is drawn.
		if (touchedColor == 0) {
			touchedDrawable = null;
		} else {
			touchedDrawable = new ColorDrawable(touchedColor);
		}
	}

	public float getBorderSize() {
		return CommonUtil.px2dpInt(getContext(), borderSize);
	}

	public void setBorderSize(float borderSizeDp) {
		this.borderSize = CommonUtil.dp2pxInt(getContext(), borderSizeDp);
	}
}
