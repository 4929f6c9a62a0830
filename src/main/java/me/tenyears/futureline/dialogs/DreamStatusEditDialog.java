/*
 * Lets the user change a dream's status and deadline, or only its deadline when dateOnly is set.
 * The changed Dream is handed to a DataChangedCallback, and doEdit itself sends no request.
 */
package me.tenyears.futureline.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;

/**
 * Dream edit action dialog.
 * 
 */
public class DreamStatusEditDialog extends StatusEditDialog {
	private Dream dream;
	private DataChangedCallback callback;
	private boolean dateOnly;

	public DreamStatusEditDialog() {
	}

	/**
	 * @param activity
	 *            the activity.
	 */
	public DreamStatusEditDialog(Activity activity, Dream dream,
			DataChangedCallback callback) {
		super(activity, ResourceUtil.getString(activity,
				R.string.edit_dream_status));
		this.dream = dream;
		this.callback = callback;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		// dateOnly is read only here, so it must be set before the dialog is created for the date
		// wheel to replace the button group.
		if (dateOnly) {
			buttonGroup.setVisibility(View.GONE);
			wheelParent.setVisibility(View.VISIBLE);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (!dateOnly) {
			super.onClick(v);
		} else {
			// In date-only mode only the OK button acts and every other view is ignored. OK
			// without a positive deadline leaves the dialog open.
			if (v.getId() == R.id.btnOk) {
				long deadline = getSelectedDeadline();
				if (deadline > 0) {
					doEdit(2, deadline);
					dialog.dismiss();
				}
			}
		}
	}

	@Override
	protected void doEdit(int status, long deadline) {
		// A negative status or a non-positive deadline leaves that field unchanged. The callback
		// is called unconditionally, so it must be non-null.
		if (status >= 0) {
			dream.setStatus(status);
		}
		if (deadline > 0) {
			dream.setDeadline(deadline);
		}

		callback.dataChanged(dream);
	}

	/**
	 * @return the dateOnly
	 */
	public boolean isDateOnly() {
		return dateOnly;
	}

	/**
	 * @param dateOnly
	 *            the dateOnly to set
	 */
	public void setDateOnly(boolean dateOnly) {
		this.dateOnly = dateOnly;
		setTitle(ResourceUtil.getString(activity,
				dateOnly ? R.string.edit_dream_date
						: R.string.edit_dream_status));
	}

	public static interface DataChangedCallback {
		void dataChanged(Dream updatedDream);
	}
}
