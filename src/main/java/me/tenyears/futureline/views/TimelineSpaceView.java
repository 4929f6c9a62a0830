/*
 * Plain spacer view that draws a vertical line over its full height 79dp from the left, using the
 * same translucent white color and 2dp width as TimelineItem, so the line continues between
 * timeline rows.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.tenyears.common.utils.CommonUtil;

/**
 * 绘制时间线竖线的间隔view
 */
public class TimelineSpaceView extends View {

    private int lineLeft;
    private Paint paint;

    public TimelineSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineLeft = CommonUtil.dp2pxInt(context, 79);
        paint = new Paint();
        paint.setColor(0x55FFFFFF);
        paint.setStrokeWidth(CommonUtil.dp2pxInt(getContext(), 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(lineLeft, 0, lineLeft, getHeight(), paint);
    }
}
