/*
 * Shows a bottom menu of report options in which every direct child of dialogContent acts as a
 * button. Any tap closes the menu, and any choice other than cancel only shows a success toast.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;

/**
 * The Expose Menu.
 * 
 */
public class ExposeMenuDialog extends MenuDialog {

	public ExposeMenuDialog() {
	}

	public ExposeMenuDialog(Activity activity) {
		super(activity, R.layout.expose_menu, false, null);

		setCallback(new ExposeCallback());
	}

	@Override
	protected int getThemeResId() {
		return R.style.MenuDialogWithoutPadding;
	}

	private class ExposeCallback implements DialogCallback, View.OnClickListener {
		@Override
		public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
			ViewGroup dialogContent = (ViewGroup) dialog
					.findViewById(R.id.dialogContent);
			int itemCount = dialogContent.getChildCount();
			// Children are wired by position, so an item added to the layout needs no change here,
			// and each one counts as a report choice unless its id is btnCancel.
			for (int i = 0; i < itemCount; ++i) {
				View child = dialogContent.getChildAt(i);
				child.setOnClickListener(this);
			}
		}

		@Override
		public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
			// Nothing to do.
		}

		@Override
		public void onClick(View v) {
			dismiss();
			int id = v.getId();
			if (id != R.id.btnCancel) {
				ToastUtil.showSuccessToast(activity, R.string.expose_success);
			}
		}
	}
}
