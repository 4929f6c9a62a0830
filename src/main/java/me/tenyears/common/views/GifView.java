/*
 * Plays an animated GIF decoded with Movie, stretched to fill the view. While attached, each
 * onDraw picks the frame for the time since the first draw and calls invalidate, so the view
 * redraws continuously. setGifStream takes over the stream and closes the one it replaces, and
 * detaching closes the current stream and drops the movie. The constructor sets a software layer
 * for this view.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {

    private boolean attached;
    private InputStream gifStream;
    private Movie movie;
    private int duration;
    private long start;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!attached) {
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
            long now = SystemClock.uptimeMillis();
            // Elapsed time wraps by duration: with duration 1200 and 2500 ms elapsed the frame
            // time is 100.
            if (start == 0) {
                start = now;
            }
            if (movie != null) {
                int time = (int)((now - start) % duration);
                // The two axes scale independently, so aspect ratio is not kept: a 100x50 GIF in a
                // 300x300 view scales by 3 and 6.
                float scaleWidth = (float)getWidth() / (float)movie.width();
                float scaleHeight = (float) getHeight() / (float)movie.height();
                canvas.scale(scaleWidth, scaleHeight);
                movie.setTime(time);
                movie.draw(canvas, 0, 0);
                // Keeps the redraw loop going; it stops only when movie is null or the view is
                // detached.
                invalidate();
            }
        }
    }

    public InputStream getGifStream() {
        return gifStream;
    }

    /**
     * A stream that fails to decode leaves movie null and nothing is drawn; a duration of zero or
     * less becomes 1000 so the modulo in onDraw never divides by zero.
     */
    public void setGifStream(InputStream gifStream) {
        InputStream oldStream = this.gifStream;
        this.gifStream = gifStream;
        movie = Movie.decodeStream(gifStream);
        duration = movie != null ? movie.duration() : 0;
        duration = duration <= 0 ? 1000 : duration;
        start = 0;
        if (oldStream != null) {
            try {
                oldStream.close();
            } catch(Throwable t) {
                Log.e(GifView.class.getSimpleName() + ".setGifStream(InputStream)", t.getMessage(), t);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching, nothing is drawn on reattach until setGifStream is called again.
        attached = false;
        start = 0;
        movie = null;
        if (gifStream != null) {
            try {
                gifStream.close();
                gifStream = null;
            } catch (Throwable t) {
                Log.e(GifView.class.getSimpleName() + ".onDetachedFromWindow()", t.getMessage(), t);
            }
        }
        super.onDetachedFromWindow();
    }
}
