/*
 * Sets a view's background between two colours according to how far content has scrolled, and
 * returns the fraction used. Both overloads turn a scroll distance into (distance - minOffset) /
 * totalOffset, capped at 1, then paint the view transparent, opaque or a blend made by
 * ResourceUtil.getGradientColor. The view's tag holds the last state (one of the three constants)
 * between calls, so a view already marked fully transparent or fully opaque is not repainted. If
 * other code puts a different object in that tag, the next call treats the view as being in
 * neither end state and repaints it.
 */
package me.tenyears.common.utils;

import android.view.View;
import android.widget.AbsListView;

import me.tenyears.common.properties.IntegerProperty;

public enum GradientState {
    Gradient, Invisible, Visible;

    /**
     * 渐变状态重设
     *
     * @param view                    AbsListView
     * @param firstVisibleItemIndex   视窗第一项在数据源中的位置
     * @param fromView                起始view
     * @param minOffset               起始刻度数
     * @param totalOffset             结束刻度数
     * @param fromViewInvisibleColor  不可见时fromView的颜色
     * @param fromViewVisibleColor    完全可见时fromView的颜色
     * @return 渐变百分比
     */
    public static float resetGradient(AbsListView view, int firstVisibleItemIndex, View fromView, int minOffset, int totalOffset, int fromViewInvisibleColor, int fromViewVisibleColor) {
        float gradient = 1;
        Object fromViewState = fromView.getTag();

        // Only while item 0 is the first visible item can the top of child 0 give the scroll
        // distance; once it has scrolled off, the view is simply made opaque. getChildAt(0)
        // returns null on an empty list, so the list needs at least one child here.
        if (firstVisibleItemIndex <= 0) {
            // 计算渐变百分比
            int scrollY = -view.getChildAt(0).getTop() - minOffset;
            // Example: minOffset 100, totalOffset 200 and child top -200 give scrollY 100 and
            // gradient 0.5. A top of -400 gives 300 / 200 = 1.5, which is capped to 1.
            gradient = Math.min(1, scrollY / (float) totalOffset);
            // A negative fraction means the list has scrolled less than minOffset, and it is
            // treated the same as 0.
            if (gradient <= 0 && fromViewState != Invisible) {
                // 完全透明
                fromView.setBackgroundColor(fromViewInvisibleColor);
                fromView.setTag(Invisible);
            } else if (gradient == 1 && fromViewState != Visible) {
                // 完全不透明
                fromView.setBackgroundColor(fromViewVisibleColor);
                fromView.setTag(Visible);
            } else if (gradient > 0 && gradient < 1) {
                fromView.setBackgroundColor(ResourceUtil.getGradientColor(gradient, fromViewInvisibleColor, fromViewVisibleColor));
                fromView.setTag(Gradient);
            }
        } else if (fromViewState != Visible) {
            // 完全不透明
            fromView.setBackgroundColor(fromViewVisibleColor);
            fromView.setTag(Visible);
        }
        return gradient;
    }

    /**
     * 渐变状态重设
     *
     * @param translationY            滚动距离
     * @param fromView                起始view
     * @param minOffset               起始刻度数
     * @param totalOffset             结束刻度数
     * @param fromViewInvisibleColor  不可见时fromView的色彩
     * @param fromViewVisibleColor    完全可见时fromView的色彩
     * @return 渐变百分比
     */
    public static float resetGradient(IntegerProperty translationY, View fromView, int minOffset, int totalOffset, int fromViewInvisibleColor, int fromViewVisibleColor) {
        float gradient = 1;
        Object fromViewState = fromView.getTag();

        // The distance comes from the tracked translation rather than a child's top. For example,
        // value 150 with minOffset 50 and totalOffset 200 gives 100 / 200 = 0.5.
        int scrollY = translationY.getValue() - minOffset;
        // Beyond totalOffset the fraction would exceed 1, so that case goes straight to the opaque
        // branch and the method returns 1.
        if (scrollY <= totalOffset) {
            // 计算渐变百分比
            gradient = Math.min(1, scrollY / (float) totalOffset);
            if (gradient <= 0 && fromViewState != Invisible) {
                // 完全透明
                fromView.setBackgroundColor(fromViewInvisibleColor);
                fromView.setTag(Invisible);
            } else if (gradient == 1 && fromViewState != Visible) {
                // 完全不透明
                fromView.setBackgroundColor(fromViewVisibleColor);
                fromView.setTag(Visible);
            } else if (gradient > 0 && gradient < 1) {
                fromView.setBackgroundColor(ResourceUtil.getGradientColor(gradient, fromViewInvisibleColor, fromViewVisibleColor));
                fromView.setTag(Gradient);
            }
        } else if (fromViewState != Visible) {
            // 完全不透明
            fromView.setBackgroundColor(fromViewVisibleColor);
            fromView.setTag(Visible);
        }
        return gradient;
    }
}
