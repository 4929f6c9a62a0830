/*
 * Places its children by tag instead of by gravity: three equal text areas in a row across the
 * top, and three square tiles along the bottom with a gap between tiles. onMeasure works out the
 * height from the width alone, stores each child's position and size in its own LayoutParams, and
 * onLayout applies them as stored. If the parent has no height yet, onMeasure also sets the
 * parent's height from the tile size.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import me.tenyears.common.utils.CommonUtil;

public class DreamCardBottomLayout extends FrameLayout {

    /**
     * Tag values that children must carry to be placed; a child with any other tag, or with no
     * tag, is never assigned a position and keeps x and y at 0.
     */
    public static final String TEXT_1 = "text1";
    public static final String TEXT_2 = "text2";
    public static final String TEXT_3 = "text3";
    public static final String RECT_1 = "rect1";
    public static final String RECT_2 = "rect2";
    public static final String RECT_3 = "rect3";

    /**
     * Converted from dp once in the constructor; statTextHeight is the height of the text row
     * above the tiles.
     */
    private int textAreaLeftRightPadding;
    private int feedViewGap;
    private int statTextHeight;

    public DreamCardBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        feedViewGap = CommonUtil.dp2pxInt(context, 9);
        statTextHeight = CommonUtil.dp2pxInt(context, 54.5f);
        textAreaLeftRightPadding = CommonUtil.dp2pxInt(context, 50);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example with padding 0, a 27 px gap and width 1082: the tiles share 1028 px, each is 342
        // px, and the remainder is 2.
        int feedViewWidthTotal = width - paddingLeft - paddingRight - 2 * feedViewGap;
        int feedViewHeight = feedViewWidthTotal / 3;
        int deltaWidth = feedViewWidthTotal - feedViewHeight * 3;
        // The measured height ignores the height spec: padding plus the text row plus one tile
        // height.
        int height = paddingTop + paddingBottom + feedViewHeight + statTextHeight;
        // This equals paddingTop + statTextHeight, so every text area is exactly statTextHeight
        // tall.
        int rectY = height - feedViewHeight - paddingBottom;
        // Text columns use the horizontal inset only, not the view padding, and the remainder of
        // the division is left unused.
        int textWidth = (width - 2 * textAreaLeftRightPadding) / 3;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // String.valueOf turns a missing tag into "null", which matches no case.
            String tag = String.valueOf(child.getTag());
            switch (tag) {
                case TEXT_1:
                    lp.x = textAreaLeftRightPadding;
                    lp.y = paddingTop;
                    lp.width = textWidth;
                    lp.height = rectY - paddingTop;
                    break;
                case TEXT_2:
                    lp.x = textAreaLeftRightPadding + textWidth;
                    lp.y = paddingTop;
                    lp.width = textWidth;
                    lp.height = rectY - paddingTop;
                    break;
                case TEXT_3:
                    lp.x = textAreaLeftRightPadding + textWidth * 2;
                    lp.y = paddingTop;
                    lp.width = textWidth;
                    lp.height = rectY - paddingTop;
                    break;
                case RECT_1:
                    lp.x = paddingLeft;
                    lp.y = rectY;
                    // The 0 to 2 leftover pixels go to the outer tiles so the row fills the width:
                    // with a remainder of 2, tile 1 is 343 px, tile 2 starts at 370, and tile 3
                    // starts at 739 and is 343 px, ending at 1082; with a remainder of 1, only
                    // tile 3 grows.
                    lp.width = feedViewHeight + (deltaWidth == 2 ? 1 : 0);
                    lp.height = feedViewHeight;
                    break;
                case RECT_2:
                    lp.x = paddingLeft + feedViewHeight + feedViewGap + (deltaWidth == 2 ? 1 : 0);
                    lp.y = rectY;
                    lp.width = feedViewHeight;
                    lp.height = feedViewHeight;
                    break;
                case RECT_3:
                    lp.x = paddingLeft + (feedViewHeight + feedViewGap) * 2 + (deltaWidth == 2 ? 1 : 0);
                    lp.y = rectY;
                    lp.width = feedViewHeight + (deltaWidth > 0 ? 1 : 0);
                    lp.height = feedViewHeight;
                    break;
            }
        }
        setMeasuredDimension(width, height);
        // The parent's height is only written while the parent reports zero height, that is,
        // before it has been laid out.
        View parent = (View)this.getParent();
        if (parent != null && parent.getHeight() <= 0) {
            parent.getLayoutParams().height = feedViewHeight + CommonUtil.dp2pxInt(getContext(), 149 + 94.5f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
            // Children go where onMeasure put them, using the stored width and height rather than
            // each child's measured size.
            child.layout(layoutParams.x,
                layoutParams.y,
                layoutParams.x + layoutParams.width,
                layoutParams.y + layoutParams.height);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get this LayoutParams type, which the casts in onMeasure and
        // onLayout need.
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        /**
         * Offsets from this layout's left and top edges, written during measure and read in
         * onLayout.
         */
        private int x, y;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

}
