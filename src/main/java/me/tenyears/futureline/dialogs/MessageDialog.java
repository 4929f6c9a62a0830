/*
 * Shows simple message and confirm dialogs built from layout resources. Each static helper creates
 * a MessageDialog with an anonymous DialogCallback and calls show. That callback fills the header
 * and content text and wires each button to dismiss the fragment before running an optional
 * Runnable. onCreateDialog inflates the layout and builds the Dialog only once, then caches it. On
 * that first build it calls initChildren, and it calls afterCreated on every call, so listeners
 * are attached only once.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import me.tenyears.futureline.R;

/**
 * 信息窗口管理器
 * 
 */
public class MessageDialog extends MenuDialog {

	/**
	 * 显示一个提示窗口
	 * 
	 * @param activity
	 * @param title
	 *            信息标题
	 * @param message
	 *            信息内容
	 * @param action
	 *            点击按钮的后续操作
	 * 
	 */
	public static void showDefaultMessageDialog(final Activity activity, final String title, final String message, final Runnable action) {
		// The three-argument constructor passes theme 0, so onCreateDialog falls back to
		// R.style.MessageDialog.
		new MessageDialog(activity, R.layout.message_dialog, new DialogCallback() {
			@Override
			public void initChildren(final DialogFragment fragment, Dialog dialog) {
				((TextView) dialog.findViewById(R.id.header)).setText(title);
				((TextView) dialog.findViewById(R.id.content)).setText(message);
				dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the action runs, so the action sees a
						// closed dialog; a null action just closes it.
						fragment.dismiss();
						if (action != null)
							action.run();
					}
				});
			}

			@Override
			public void afterCreated(DialogFragment fragment, Dialog dialog) {
			}

		}).show();
	}

	/**
	 * 显示一个确认窗口
	 * 
	 * @param activity
	 * @param title
	 *            对话框标题
	 * @param message
	 *            对话框内容
	 * @param okButtonLabel
	 *            确定按钮名
	 * @param okAction
	 *            点击确定按钮的后续操作
	 * @param cancelAction
	 *            点击取消按钮的后续操作
	 */
	public static void showDefaultConfirmDialog(final Activity activity, final String title, final String message, final String okButtonLabel, final Runnable okAction, final Runnable cancelAction) {
		new MessageDialog(activity, R.layout.confirm_dialog, new DialogCallback() {
			@Override
			public void initChildren(final DialogFragment fragment, Dialog dialog) {
				((TextView) dialog.findViewById(R.id.header)).setText(title);
				((TextView) dialog.findViewById(R.id.content)).setText(message);
				TextView btnOk = (TextView) dialog.findViewById(R.id.btnOk);
				// A null label leaves the button text defined in the confirm layout.
				if (okButtonLabel != null)
					btnOk.setText(okButtonLabel);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.dismiss();
						if (okAction != null)
							okAction.run();
					}
				});
				// Cancel follows the same order as OK: dismiss first, then the optional
				// cancelAction.
				dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.dismiss();
						if (cancelAction != null)
							cancelAction.run();
					}
				});
			}

			@Override
			public void afterCreated(DialogFragment fragment, Dialog dialog) {
			}
		}).show();
	}

	/**
	 * Zero means no custom theme; onCreateDialog then uses R.style.MessageDialog.
	 */
	private int themeResId;

	public MessageDialog() {
	}

	public MessageDialog(Activity activity, int contentViewId, DialogCallback callback) {
		this(activity, contentViewId, 0, callback);
	}

	public MessageDialog(Activity activity, int contentViewId, int themeResId, DialogCallback callback) {
		super(activity, contentViewId, true, callback);
		this.themeResId = themeResId;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cached Dialog is reused on later calls, so the view is not inflated again and
		// initChildren does not rebind listeners.
		if (this.dialog == null) {
			View view = this.activity.getLayoutInflater().inflate(this.contentViewId, null);
			dialog = new Dialog(activity, themeResId != 0 ? themeResId : R.style.MessageDialog);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			// The back key can still cancel the dialog, but a tap outside it cannot.
			dialog.setCanceledOnTouchOutside(false);
			if (this.callback != null)
				this.callback.initChildren(this, this.dialog);
		}
		// Unlike initChildren, afterCreated runs each time the fragment asks for its dialog,
		// including when the cached one is reused.
		if (this.callback != null)
			this.callback.afterCreated(this, this.dialog);
		return this.dialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning false consumes no key, so default handling goes on, such as the back key
		// cancelling the cancelable dialog.
		return false;
	}
}
