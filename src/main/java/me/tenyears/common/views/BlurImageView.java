/*
 * ImageView that shows a blurred copy of bitmap images and paints an optional overlay drawable
 * over the whole view after normal drawing. setImageDrawable replaces plain BitmapDrawables and
 * Picasso drawables with a BitmapDrawable holding a blurred bitmap, keeps the original in
 * sourceDrawable and holds the blurred bitmap in lastBlurBitmap. That bitmap is recycled when a
 * new one replaces it or when the view is detached, and onAttachedToWindow rebuilds it from the
 * source. Any other drawable type is shown unchanged.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.tenyears.common.R;
import me.tenyears.common.utils.FastBlur;

/**
 * 对图片做模糊处理并可叠加覆盖层的ImageView
 */
public class BlurImageView extends ImageView {

    private static final int DEFAULT_BLUR_RADIUS = 2;
    private Drawable overlayDrawable;
    private Bitmap lastBlurBitmap;
    private int blurRadius;
    private boolean initialized;
    private Drawable sourceDrawable;

    public BlurImageView(Context context) {
        super(context);
        init(null);

    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (attrs != null) {
            // overlay_drawable and blur_radius come from XML; the radius defaults to 2 when the
            // attribute is missing.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BlurImageView);
            try {
                overlayDrawable = ta.getDrawable(R.styleable.BlurImageView_overlay_drawable);
                blurRadius = ta.getInteger(R.styleable.BlurImageView_blur_radius, DEFAULT_BLUR_RADIUS);
            } catch (Throwable e) {
            } finally {
                ta.recycle();
            }
        } else {
            blurRadius = DEFAULT_BLUR_RADIUS;
        }
        // The parent constructor may set an XML image before the fields exist, so it passes
        // through unblurred. Setting it again here, once initialized, produces the blurred copy.
        initialized = true;
        Drawable source = getDrawable();
        if (source != null) {
            setImageDrawable(source);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The overlay is drawn after the content and stretched to the full view, and only once the
        // view has a size.
        if (overlayDrawable != null && width > 0 && height > 0) {
            overlayDrawable.setBounds(0, 0, width, height);
            overlayDrawable.draw(canvas);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!initialized) {
            super.setImageDrawable(drawable);
            return;
        }
        boolean isSetSource = true;
        Bitmap blurBitmap = null;
        try {
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Context context = getContext();
                        String name = drawable.getClass().getName();
                        // An exact class-name match means subclasses are not blurred; they fall
                        // through and are set unchanged.
                        // Picasso's own drawable class is not public, so it is matched by name and
                        // its blurred copy is a plain BitmapDrawable.
                        if (name.equals("com.squareup.picasso.PicassoDrawable")) {
                            blurBitmap = FastBlur.createBlurBitmap(bitmap, blurRadius, 0.2f, false);
                            super.setImageDrawable(new BitmapDrawable(context.getResources(), blurBitmap));
                            isSetSource = false;
                        } else if (name.equals(BitmapDrawable.class.getName())) {
                            blurBitmap = FastBlur.createBlurBitmap(bitmap, blurRadius, 0.2f, false);
                            super.setImageDrawable(new BitmapDrawable(context.getResources(), blurBitmap));
                            isSetSource = false;
                        }
                        if (!isSetSource) {
                            // Marks the original drawable as not visible, since only its blurred
                            // copy is shown.
                            drawable.setVisible(false, false);
                        }
                        // Recycles the previous blurred bitmap only after the new drawable has
                        // replaced it, so a bitmap is never recycled while still displayed.
                        recycle();
                        // If the blur returned the input bitmap itself, it is not recorded, so the
                        // caller's bitmap is never recycled here.
                        if (blurBitmap != bitmap) {
                            lastBlurBitmap = blurBitmap;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // On any failure the view is cleared and shows no image.
            drawable = null;
        }
        if (isSetSource) {
            super.setImageDrawable(drawable);
        }
        // The source is kept only when a blurred copy is shown, because only then must it be
        // blurred again after detaching.
        sourceDrawable = isSetSource ? null : drawable;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The blurred bitmap is released when the view leaves the window and is made again
        // from the source when the view is attached again.
        if (lastBlurBitmap != null) {
            // The displayed drawable is removed before its bitmap is recycled. This also leaves
            // getDrawable() null, which is what tells onAttachedToWindow to rebuild.
            super.setImageDrawable(null);
        }
        recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sourceDrawable != null && getDrawable() == null) {
            setImageDrawable(sourceDrawable);
        }
    }

    private void recycle() {
        if (lastBlurBitmap != null && !lastBlurBitmap.isRecycled()) {
            lastBlurBitmap.recycle();
            lastBlurBitmap = null;
        }
    }

    public Drawable getOverlayDrawable() {
        return overlayDrawable;
    }

    /**
     * The view is not invalidated here, so a new overlay appears at the next redraw.
     */
    public void setOverlayDrawable(Drawable overlayDrawable) {
        this.overlayDrawable = overlayDrawable;
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    /**
     * A new radius applies only to the next setImageDrawable call; the image already shown is not
     * blurred again.
     */
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }
}
