/*
 * Image button that dims its image with a multiply color filter while pressed and restores it on
 * release, but only while the button is clickable.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TouchableImageButton extends ImageButton {

	private boolean touching;
	
	public TouchableImageButton(Context context) {
		super(context);
	}
	
	public TouchableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onPressChanged() {
		if(touching) setColorFilter(0xffCCCCCC, PorterDuff.Mode.MULTIPLY); // 按下时变暗
		else setColorFilter(null); // 释放，使用原始颜色
	}
	
	@Override 
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// The filter changes only on a real press or release of a clickable button; a repeated
		// call with the same state is ignored.
		if(isClickable() && touching != pressed) {
			touching = pressed;
			onPressChanged();
		}
	}
	
}
