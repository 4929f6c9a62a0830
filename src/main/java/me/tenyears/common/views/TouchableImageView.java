/*
 * Image view that dims its image with a multiply color filter while pressed and restores it on
 * release. A flag lets this press feedback work even when the view itself is not clickable.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchableImageView extends ImageView {

	private boolean touching, ignoreClickable;
	
	public TouchableImageView(Context context) {
		super(context);
	}
	
	public TouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onPressChanged() {
		if(touching) setColorFilter(0xffCCCCCC, PorterDuff.Mode.MULTIPLY); // 按下时变暗
		else setColorFilter(null); // 释放，使用原始颜色
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// touching records the last applied state, so repeated setPressed calls with the same
		// value don't reapply the filter.
		if((ignoreClickable || isClickable()) && touching != pressed) {
			touching = pressed;
			onPressChanged();
		}
	}

	/** 是否忽略相关view的{@link #isClickable()}属性 */
	public boolean isIgnoreClickable() {
		return ignoreClickable;
	}

	/** 是否忽略相关view的{@link #isClickable()}属性 */
	public void setIgnoreClickable(boolean ignoreClickable) {
		// Changing the flag leaves any filter already applied as it is; only the next setPressed
		// is affected.
		this.ignoreClickable = ignoreClickable;
	}
	
}
