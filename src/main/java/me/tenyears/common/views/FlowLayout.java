/*
 * Measures and places the visible children in rows that wrap at the available width, sizing each
 * child by its measured size plus its margins. onMeasure walks the children once to find the
 * widest row and the total height. onLayout repeats the same wrap test with the same spacing, so
 * children land where the measured size assumed. The layout-params overrides give every child
 * MarginLayoutParams, which both passes cast to.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.tenyears.common.utils.CommonUtil;

/**
 * Lays its children out left to right, starting a new row when the next child does not fit the
 * width. Children keep their own size and margins; rows are separated by the vertical spacing and
 * children within a row by a horizontal spacing of 10dp.
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing;
	/**
	 * Gap in pixels between rows. It is 0 until setVerticalSpacing is called and is added only
	 * between rows, never above the first.
	 */
	private int verticalSpacing;

	public FlowLayout(Context context) {
		super(context);
		horizontalSpacing = CommonUtil.dp2pxInt(context, 10);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalSpacing = CommonUtil.dp2pxInt(context, 10);
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an unspecified width every child fits in one row, so nothing wraps; otherwise a row
		// is limited to the width inside the padding.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0, lineHeight = 0, usedWidth = 0, totalHeight = 0;
		boolean firstLine = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Width the row would reach with this child; the spacing is added only when the row
			// already holds a child. Example: limit 300, spacing 30, children 120, 120 and 100
			// give 120, then 270, then 400, so the third child wraps.
			int needed = lineWidth == 0 ? childWidth : lineWidth + horizontalSpacing + childWidth;
			// A child that starts a row is never wrapped, so a child wider than the limit still
			// gets a row of its own.
			if (lineWidth > 0 && needed > maxLineWidth) {
				// new row
				totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
				firstLine = false;
				usedWidth = Math.max(usedWidth, lineWidth);
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth = needed;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		// Closes the last row, because the loop only closes a row when a later child wraps; with
		// no visible children both sizes stay 0.
		if (lineWidth > 0) {
			totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = totalHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Same rule as onMeasure: x already includes the gap after the previous child, so this
			// test matches needed exceeding the row limit, and a row's first child never moves
			// down.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth + horizontalSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	/**
	 * Accepting only MarginLayoutParams keeps the casts in onMeasure and onLayout from failing;
	 * other params are converted by generateLayoutParams.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}
}
