package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.tenyears.common.utils.CommonUtil;

public class TimelineItem extends RelativeLayout {

    private boolean drawLine;
    private int lineLeft;
    private Paint paint;
    private int position;
    private int firstTop;

    public TimelineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this the line would never be drawn.
        setWillNotDraw(false);
        lineLeft = CommonUtil.dp2pxInt(context, 79);
        firstTop = CommonUtil.dp2pxInt(context, 35);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawLine) {
            // The paint is built on the first draw that needs it and reused afterwards.
            if (paint == null) {
                paint = new Paint();
                paint.setColor(0x55FFFFFF);
                paint.setStrokeWidth(CommonUtil.dp2pxInt(getContext(), 2));
            }
            // 首项的竖线从 firstTop 处开始
            float top = position == 0?firstTop:0;
            canvas.drawLine(lineLeft, top, lineLeft, getHeight(), paint);
        }
    }

    public boolean isDrawLine() {
        return drawLine;
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
    }

    /**
     * Returns the position stored by setPosition; only position 0 changes where the line starts.
     */
    public int isPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getFirstTop() {
        return firstTop;
    }

    /**
     * 设置首项线段的顶部偏移
     */
    public void setFirstTop(int firstTop) {
        this.firstTop = firstTop;
    }
}
