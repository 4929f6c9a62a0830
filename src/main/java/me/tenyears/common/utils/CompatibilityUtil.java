/*
 * Runs newer platform view APIs and falls back to older equivalents when a call throws, which
 * includes a NoSuchMethodError on older SDKs. The dark-mode helper reaches a vendor window class
 * and method by reflection and ignores any failure.
 */
package me.tenyears.common.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CompatibilityUtil {
	
	/**
	 * 设置背景图，兼容sdk 16以前的版本
	 * @param view
	 * @param drawable
	 */
	@SuppressWarnings("deprecation")
	public static void setViewBackgroundDrawable(View view, Drawable drawable) {
		try {
			// `setBackground` exists from API 16. On older SDKs the error is caught and the
			// deprecated call is used.
			view.setBackground(drawable);
		} catch (Throwable e) {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * RelativeLayout layoutParams 移除某个rule，兼容sdk 17以前的版本
	 * @param lp
	 * @param verb
	 */
	public static void removeRelativeLayoutRule(RelativeLayout.LayoutParams lp, int verb) {
		try {
			lp.removeRule(verb);
		} catch (Throwable e) {
			// `removeRule` exists from API 17. Setting the verb's anchor to 0 clears the rule on
			// older SDKs.
			lp.addRule(verb, 0);
		}
	}

	/**
	 * GridView的Item横向间距，兼容sdk 16以前的版本
	 * @param grid
	 * @param defaultValue
	 * @return
	 */
	public static int getHorizontalSpacing(GridView grid, int defaultValue) {
		int result = defaultValue;
		try {
			// On failure `defaultValue` is returned.
			result = grid.getHorizontalSpacing();
		} catch (Throwable e) {
		}
		return result;
	}
	
	/** 
	 * 设置状态栏黑色字体 仅适用于MIUI
	 * @param actvity
	 * @param darkmode
	 */
	public static void setStatusBarDarkMode(Activity actvity, boolean darkmode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		try {
			Window window = actvity.getWindow();
			Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			// The field is static, so the argument to `getInt` is ignored.
			int darkModeFlag = field.getInt(clazz);
			Method setExtraFlagsMethod = window.getClass().getMethod("setExtraFlags", int.class,int.class);
			int flag = 0;
			if (darkmode) {
				flag = darkModeFlag;
			}
			// The mask is always the dark-mode bit, and the value is either that bit or 0, so the
			// call sets or clears only that bit.
			setExtraFlagsMethod.invoke(window, flag, darkModeFlag);
		} catch (Throwable e) {
		}
	}
}
