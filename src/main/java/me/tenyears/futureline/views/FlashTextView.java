/*
 * Draws the text with a soft white band that sweeps across it in a loop, starting 500 ms after
 * construction. Each flash frame renders the text into an offscreen bitmap, paints the gradient
 * band over it with SRC_ATOP so only text pixels are lit, copies the result to the screen and
 * invalidates to request the next frame. Detaching releases the paints and cached bitmap, and
 * attaching rebuilds the paints.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * Flash text view.
 */
public class FlashTextView extends TextView {

    private boolean leftToRight = true;
    private Paint paint;
    private Canvas newCanvas;
    private boolean drawFlash;
    private Bitmap highlightBitmap;
    private Paint highlightPaint;
    private Rect selfRect;
    /**
     * Pixels the band moves per drawn frame.
     */
    private static final int STEP = 2;
    /**
     * highlightX is the band's left edge in view pixels and is negative while the band enters from
     * the left.
     */
    private int highlightX, highlightWidth;

    public FlashTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.highlightPaint = new Paint();
        this.highlightWidth = (int) TenYearsUtil.dp2px(context, 40);
        this.highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                FlashTextView.this.drawFlash = true;
                FlashTextView.this.invalidate();
            }

        }, 500);
    }

    /**
     * The first call after creation or reattach only places the band just past the entry edge.
     * Later calls move it by STEP and wrap once it has fully left: with a 120 px band and 200 px
     * width moving right, it starts at -120, gains 2 px per frame and returns to -120 after
     * reaching 200.
     */
    private void resetHighlightRect(int width, int height) {
        if (this.selfRect == null) {
            this.selfRect = new Rect(0, 0, width, height);
            if (this.leftToRight) {
                this.highlightX = -this.highlightWidth;
            } else {
                this.highlightX = width;
            }
        } else {
            if (this.leftToRight) {
                if (this.highlightX < width) {
                    this.highlightX += STEP;
                } else {
                    this.highlightX = -this.highlightWidth;
                }
            } else {
                if (this.highlightX > -this.highlightWidth) {
                    this.highlightX -= STEP;
                } else {
                    this.highlightX = width;
                }
            }
        }
    }

    private void createHighlightBitmap(int height) {
        this.highlightBitmap = Bitmap.createBitmap(this.highlightWidth, height,
                Bitmap.Config.ARGB_4444);
        // Alpha rises from 0 to 255 over the first third, stays opaque in the middle and falls
        // over the last third. With a 120 px band, alphaWidth is 40: w = 20 gives 127, and w = 100
        // gives 255 - 127 = 128.
        int alphaWidth = this.highlightWidth / 3;
        int rightAlphaStart = (this.highlightWidth - alphaWidth);
        for (int w = 0; w < this.highlightWidth; w++) {
            int alpha = 255;
            if (w < alphaWidth) {
                alpha = (w * 255) / alphaWidth;
            } else if (w > rightAlphaStart) {
                alpha = 255 - ((w - rightAlphaStart) * 255) / alphaWidth;
            }
            for (int h = 0; h < height; h++) {
                this.highlightBitmap.setPixel(w, h, (alpha << 24)
                        | 0x00ffffff);
            }
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        if (!this.drawFlash) {
            super.onDraw(canvas);
        } else {
            int width = getWidth();
            int height = getHeight();
            if (this.newCanvas == null) {
                this.newCanvas = new Canvas();
            }
            if (this.highlightBitmap == null) {
                createHighlightBitmap(height);
            }
            // A fresh bitmap holds only this frame's text, so SRC_ATOP lights text pixels alone.
            // It is recycled once copied.
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_4444);
            resetHighlightRect(width, height);
            this.newCanvas.setBitmap(bitmap);
            super.onDraw(this.newCanvas);
            this.newCanvas.drawBitmap(this.highlightBitmap, this.highlightX, 0,
                    this.highlightPaint);
            canvas.drawBitmap(bitmap, this.selfRect, this.selfRect, this.paint);
            bitmap.recycle();
            // Invalidating from onDraw keeps the sweep redrawing every frame.
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.paint == null) {
            this.paint = new Paint();
        }
        if (this.highlightPaint == null) {
            this.highlightPaint = new Paint();
            this.highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling these makes the next draw rebuild the band bitmap and restart its position.
        this.newCanvas = null;
        this.paint = null;
        this.highlightPaint = null;
        this.selfRect = null;
        if (this.highlightBitmap != null) {
            this.highlightBitmap.recycle();
            this.highlightBitmap = null;
        }
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    public void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
    }
}
