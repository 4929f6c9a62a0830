package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable image view whose minimum zoom fills the view with the image.
 */
public class AlbumPreviewView extends ImageViewTouch {
	private float filledScale;

	public AlbumPreviewView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * zoom back to the filled scale when released below it
	 */
	@Override
	public boolean onUp(final MotionEvent e) {
		boolean result = true;
		// While the flag set in setImageDrawableInternal is on, no snap-back happens and false is
		// returned.
		if (getBitmapChanged()) {
			result = false;
		} else {
			// Never snaps below the library's own minimum scale.
			final float min_scale = Math.max(filledScale, getMinScale());
			if (getScale() < min_scale) {
				zoomTo(min_scale, 50L);
			}
		}
		return result;
	}
	
	/**
	 * Ratio of the longer side to the shorter side of the drawable bounds. For example, 400x300
	 * gives 1.333. A zero side gives Infinity, or NaN when both sides are zero.
	 */
	private float calculateFilledScale(Drawable drawable) {
		float bitmapWidth = 0f;
		float bitmapHeight = 0f;
		
		final Rect bounds = drawable.getBounds();
		final int w = bounds.right - bounds.left;
		final int h = bounds.bottom - bounds.top;
		
		bitmapWidth = w;
		bitmapHeight = h;

		// ratio of the longer side to the shorter side
		float scale = Math.max(bitmapWidth, bitmapHeight) / Math.min(bitmapWidth, bitmapHeight);
		
		filledScale = scale;
		return scale;
	}

	@Override
	protected void setImageDrawableInternal( final Drawable drawable, final Matrix initial_matrix, float min_zoom, final float max_zoom )
	{
		mBaseMatrix.reset();

		super.setImageDrawableInternal( drawable, initial_matrix, min_zoom, max_zoom );

		float normal_scale = calculateFilledScale(drawable);
		
		// max zoom is 3 times the filled scale
		float _max_zoom = 3 * normal_scale;
		// -1 means the caller gave no maximum. A caller maximum only wins when it is larger. For
		// example, a filled scale of 1.333 gives a default maximum of 4.0.
		if ( max_zoom != -1 )
		{
			_max_zoom = Math.max( max_zoom, _max_zoom );
		}
		

		// The caller's min_zoom is ignored. The filled scale is always the minimum.
		mMinZoom = normal_scale;
		mMaxZoom = _max_zoom;

		mMinZoomDefined = true;
		mMaxZoomDefined = true;

		if ( initial_matrix != null )
		{
			mNextMatrix = new Matrix( initial_matrix );
		}

		// onUp skips its snap-back while this is set.
		mBitmapChanged = true;

		updateDrawable(drawable);
		
		requestLayout();
	}
}
