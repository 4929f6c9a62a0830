package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing its picture fitted to the view, zoomable with a pinch or a double tap (up to
 * maxZoom times the fitted size) and movable by dragging while zoomed. A single tap is a click and
 * a long press a long click. While zoomed it reports that it can scroll horizontally, so a parent
 * ViewPager leaves the drag to the picture until its edge is reached.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private Matrix imageMatrix = new Matrix();
	private float maxZoom = 3f;
	// zoom relative to the fitted size
	private float currentZoom = 1f;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (currentZoom > MIN_ZOOM) {
					zoomBy(MIN_ZOOM / currentZoom, e.getX(), e.getY());
				} else {
					zoomBy(Math.min(DOUBLE_TAP_ZOOM, maxZoom) / currentZoom, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (currentZoom > MIN_ZOOM) {
					imageMatrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
					return true;
				}
				return false;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
		if (currentZoom > this.maxZoom) {
			zoomBy(this.maxZoom / currentZoom, getWidth() / 2f, getHeight() / 2f);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	/**
	 * Fits the picture inside the view, centred, at zoom 1.
	 */
	private void resetZoom() {
		// called from the super constructor before the fields exist
		if (imageMatrix == null) {
			return;
		}
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		currentZoom = MIN_ZOOM;
		imageMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			int dw = drawable.getIntrinsicWidth();
			int dh = drawable.getIntrinsicHeight();
			float fit = Math.min((float) viewWidth / dw, (float) viewHeight / dh);
			imageMatrix.setScale(fit, fit);
			imageMatrix.postTranslate((viewWidth - dw * fit) / 2f, (viewHeight - dh * fit) / 2f);
		}
		setImageMatrix(imageMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float newZoom = Math.max(MIN_ZOOM, Math.min(currentZoom * factor, maxZoom));
		factor = newZoom / currentZoom;
		currentZoom = newZoom;
		imageMatrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
	}

	private RectF getImageRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		imageMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the picture centred along an axis where it is smaller than the view, and keeps its
	 * edges at or beyond the view's edges along an axis where it is larger.
	 */
	private void fixTranslation() {
		RectF rect = getImageRect();
		if (rect != null) {
			int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			float dx = 0, dy = 0;
			if (rect.width() <= viewWidth) {
				dx = (viewWidth - rect.width()) / 2f - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < viewWidth) {
				dx = viewWidth - rect.right;
			}
			if (rect.height() <= viewHeight) {
				dy = (viewHeight - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < viewHeight) {
				dy = viewHeight - rect.bottom;
			}
			imageMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(imageMatrix);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getImageRect();
		if (currentZoom <= MIN_ZOOM || rect == null) {
			return false;
		}
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (direction < 0) {
			return rect.left < -1f;
		}
		return rect.right > viewWidth + 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
