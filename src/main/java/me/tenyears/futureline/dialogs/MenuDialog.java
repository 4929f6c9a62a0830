/*
 * Base for the app's pop-up menus: a DialogFragment whose dialog sits either centered or full
 * width at the bottom of the screen. onCreateDialog builds the Dialog once from the content layout
 * and theme, then reuses it. A DialogCallback wires the children on that first build and is called
 * again after every creation. show throttles repeated calls, dismiss swallows failures, and the
 * menu key is mapped to the activity's onOptionsMenuClosed. Subclasses choose the theme through
 * getThemeResId and may replace createDialog.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;

/**
 * Menu dialog shown at the bottom of the screen or in its center.
 * 
 */
public class MenuDialog extends DialogFragment implements DialogInterface.OnKeyListener {
	/**
	 * Set only by the full constructor; it is null in a copy the framework re-creates, which
	 * onCreate removes.
	 */
	protected Activity activity;
	private boolean showInCenter;
	protected int contentViewId;
	protected DialogCallback callback;
	/**
	 * Cached Dialog; once it is set, later onCreateDialog calls reuse it without inflating again.
	 */
	protected Dialog dialog;
	
	/**
	 * Time in milliseconds of the last successful show. It starts at 0, so the first call passes
	 * the one-second check.
	 */
	private long lastShowTime;

	public MenuDialog() {
	}

	public MenuDialog(Activity activity, int contentViewId,
			boolean showInCenter, DialogCallback callback) {
		this.activity = activity;
		this.contentViewId = contentViewId;
		this.showInCenter = showInCenter;
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy that the framework re-creates after its activity was re-created has lost the
		// activity and the callbacks, so it is removed unshown.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (this.dialog == null) {
			this.dialog = createDialog();

			Point screenSize = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

			WindowManager.LayoutParams layoutParams = this.dialog.getWindow()
					.getAttributes();
			layoutParams.gravity = showInCenter ? Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL
					: Gravity.FILL_HORIZONTAL | Gravity.BOTTOM;
			// The width is the full screen width in pixels in both modes.
			layoutParams.width = screenSize.x;

			View contentView = LayoutInflater.from(activity).inflate(
					contentViewId, null);
			this.dialog.setContentView(contentView);

			// Read after setContentView, because inflating with a null parent leaves the view
			// without layout params until it is attached.
			ViewGroup.LayoutParams contentViewLP = contentView.getLayoutParams();
			this.dialog.setCancelable(true);
			this.dialog.setCanceledOnTouchOutside(true);

			this.dialog.setOnKeyListener(this);

			// The 30dp side margins apply only to plain MenuDialog instances shown centered;
			// subclasses keep the margins their layouts set.
			if (getClass() == MenuDialog.class && showInCenter
					&& contentViewLP != null
					&& (contentViewLP instanceof ViewGroup.MarginLayoutParams)) {
				int margin = CommonUtil.dp2pxInt(activity, 30);
				((ViewGroup.MarginLayoutParams) contentViewLP).leftMargin = margin;
				((ViewGroup.MarginLayoutParams) contentViewLP).rightMargin = margin;
			}

			if (this.callback != null) {
				// initChildren runs once per cached Dialog, whereas afterCreated below runs on
				// every call.
				this.callback.initChildren(this, this.dialog);
			}
		}

		if (this.callback != null) {
			this.callback.afterCreated(this, this.dialog);
		}

		return this.dialog;
	}

	protected Dialog createDialog() {
		return new Dialog(this.activity, getThemeResId());
	}

	protected int getThemeResId() {
		return showInCenter ? R.style.CenterMenuDialog : R.style.MenuDialog;
	}
	
	public void show() {
		long current = System.currentTimeMillis();
		// ignore repeated calls within one second
		if (current - lastShowTime >= 1000) {
			try {
				FragmentManager fm = activity.getFragmentManager();
				this.show(fm, null);
				lastShowTime = current;
			} catch (Throwable e) {
				// Any failure of show is logged rather than thrown.
				Log.e("MenuDialog.show", e.getMessage(), e);
			}
		}
	}

	@Override
	public void dismiss() {
		// Any failure while dismissing is dropped, so callers can dismiss without guarding.
		try {
			super.dismiss();
		} catch (Throwable t) {
			// ignore it
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only a completed, uncanceled release of the menu key is consumed and forwarded as
		// onOptionsMenuClosed(null); all other keys return false for default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_UP
				&& !event.isCanceled()) {
			activity.onOptionsMenuClosed(null);
			handled = true;
		}

		return handled;
	}

	/**
	 * @return the callback
	 */
	public DialogCallback getCallback() {
		return callback;
	}

	/**
	 * @param callback
	 *            the callback to set
	 */
	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	/**
	 * initChildren wires views once on the first build, and afterCreated runs after each
	 * onCreateDialog with that same Dialog.
	 */
	public static interface DialogCallback {
		void initChildren(DialogFragment dialogFragment, Dialog dialog);

		void afterCreated(DialogFragment dialogFragment, Dialog dialog);
	}
}
