package me.tenyears.common.views;

import android.support.v4.widget.SwipeRefreshLayout;

public interface Refreshable {

	/**
	 * Upper bound for the absolute header translation. RefreshableListView clamps drags to it.
	 */
	public int getMaxTranslationY();

	/**
	 * 获取头部刷新控件
	 */
	public SwipeRefreshLayout getRefreshView();

	/**
	 * 头部开始移动
	 */
	public void onHeaderMoveStarted();

	/**
	 * 头部结束移动
	 */
	public void onHeaderMoveFinished();

	/**
	 * 头部正在移动
	 */
	public void onHeaderMoved(float translationY);

	/**
	 * 如果需要的话，触发加载更多事件
	 */
	public void loadMoreIfNeeded(RefreshableListView listView);
	
	/**
	 * 惯性滑动
	 * 
	 * @param flingDown 是否是向下滑动
	 * @param velocity 惯性滑动速率
	 */
	public void onVerticalFling(boolean flingDown, float velocity);

}
