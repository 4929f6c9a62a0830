/*
 * Offers a bottom sheet with three status choices: succeeded, failed, or delayed to a new date
 * picked on year, month and day wheels. Each call to onCreateDialog clears the radio group, hides
 * the wheels and resets them to today. Checking delayed reveals the wheels. OK maps the choice to
 * a status code and a deadline in epoch seconds, then passes them to the abstract doEdit. A
 * delayed date before today shows a warning and keeps the dialog open.
 */
package me.tenyears.futureline.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;

import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;

/**
 * 状态编辑切面条
 * 
 */
public abstract class StatusEditDialog extends DateChooserDialog implements RadioGroup.OnCheckedChangeListener {

	protected RadioGroup buttonGroup;
	protected View wheelParent;

	protected StatusEditDialog() {
	}

	public StatusEditDialog(Activity activity, String title) {
		super(activity, title);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built once; wheelYear, wheelMonth and wheelDay are fields inherited from
		// DateChooserDialog and are assigned here.
		if (this.dialog == null) {
			dialog = new Dialog(this.activity, R.style.CommonChooserDialog);
			View view = this.activity.getLayoutInflater().inflate(R.layout.status_edit_dialog, null);
			WindowManager.LayoutParams dlgLayout = this.dialog.getWindow().getAttributes();
			Point point = new Point();
			this.activity.getWindowManager().getDefaultDisplay().getSize(point);
			this.dialog.setCancelable(true);
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.setContentView(view);
			((TextView) dialog.findViewById(R.id.txtTitle)).setText(getTitle());
			buttonGroup = (RadioGroup) dialog.findViewById(R.id.buttonGroup);
			wheelParent = dialog.findViewById(R.id.wheelParent);
			wheelYear = (WheelView) this.dialog.findViewById(R.id.wheelYear);
			wheelMonth = (WheelView) this.dialog.findViewById(R.id.wheelMonth);
			wheelDay = (WheelView) this.dialog.findViewById(R.id.wheelDay);
			dlgLayout.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
			dlgLayout.width = point.x;

			wheelYear.setViewAdapter(new ChooserArrayAdapter(activity, wheelYear, getYears()));
			wheelMonth.setViewAdapter(new ChooserArrayAdapter(activity, wheelMonth, MONTHS));
			wheelDay.setViewAdapter(new ChooserArrayAdapter(activity, wheelDay, getDays(0, 0)));
			this.dialog.findViewById(R.id.btnOk).setOnClickListener(this);
			// This dialog listens to changes on the year and month wheels only; the day wheel has
			// no changing listener.
			wheelYear.addChangingListener(this);
			wheelMonth.addChangingListener(this);
		}
		// The listener is removed while the check is cleared so the reset does not trigger
		// onCheckedChanged, then it is attached again.
		this.buttonGroup.setOnCheckedChangeListener(null);
		this.buttonGroup.clearCheck();
		this.buttonGroup.setOnCheckedChangeListener(this);
		this.wheelParent.setVisibility(View.GONE);
		// Each creation resets the wheels to the current date, so an earlier pick is not kept.
		Calendar value = Calendar.getInstance();
		setWheelSelected(value);
		return this.dialog;
	}

	@Override
	public void onClick(View v) {
		// With no radio button checked, both defaults survive: -1 and 0 skip doEdit, and the
		// dialog just closes.
		int status = -1;
		long deadline = 0;
		switch (this.buttonGroup.getCheckedRadioButtonId()) {
		case R.id.btnSucceed:
			status = 0;
			// Success and failure use the current time in seconds as the deadline.
			deadline = System.currentTimeMillis() / 1000;
			break;
		case R.id.btnFailed:
			status = 1;
			deadline = System.currentTimeMillis() / 1000;
			break;
		case R.id.btnDelayed:
			deadline = getSelectedDeadline();
			if (deadline > 0) {
				status = 2;
			} else {
				// A zero deadline means getSelectedDeadline rejected the date and showed a toast,
				// so the dialog stays open for another pick.
				return;
			}
			break;
		}
		if (status >= 0 || deadline > 0) {
			doEdit(status, deadline);
		}
		this.dialog.dismiss();
	}

	/**
	 * 获取选中的时间
	 */
	protected long getSelectedDeadline() {
		long selected = getSelectedSecond();

		// 检查时间是否有效
		Calendar now = Calendar.getInstance();
		// The selected day's 23:59:59 is compared with today truncated through the HOUR, MINUTE
		// and SECOND fields. Example: picking today passes, while picking yesterday gives
		// yesterday 23:59:59, which is earlier, so the result becomes 0.
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		if (selected < now.getTimeInMillis() / 1000) {
			ToastUtil.showWarningToast(this.activity, R.string.realize_date_incorrect);
			selected = 0;
		}
		return selected;
	}

	private long getSelectedSecond() {
		// Wheel texts are parsed as integers, so every wheel item must be a plain number string or
		// parseInt throws.
		int year = Integer.parseInt(((ChooserArrayAdapter) wheelYear.getViewAdapter()).getCurrentItemText());
		int month = Integer.parseInt(((ChooserArrayAdapter) wheelMonth.getViewAdapter()).getCurrentItemText());
		int day = Integer.parseInt(((ChooserArrayAdapter) wheelDay.getViewAdapter()).getCurrentItemText());
		// Calendar months are zero-based, so a month wheel showing "3" becomes 2. The time is set
		// to 23:59:59 local so the deadline covers the whole chosen day.
		Calendar calendar = new GregorianCalendar(year, month - 1, day, 23, 59, 59);
		return calendar.getTimeInMillis() / 1000;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the delayed choice shows the date wheels; succeeded and failed hide them, and other
		// ids change nothing.
		switch (checkedId) {
		case R.id.btnSucceed:
		case R.id.btnFailed:
			if (this.wheelParent.getVisibility() != View.GONE)
				this.wheelParent.setVisibility(View.GONE);
			break;
		case R.id.btnDelayed:
			if (this.wheelParent.getVisibility() != View.VISIBLE)
				this.wheelParent.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 执行编辑操作
	 * 
	 * @param status
	 * @param deadline
	 */
	protected abstract void doEdit(int status, long deadline);
}
