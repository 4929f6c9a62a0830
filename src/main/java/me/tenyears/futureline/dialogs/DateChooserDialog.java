package me.tenyears.futureline.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * 日期选择弹出层
 * 
 * Year, month and day wheels at the bottom of the screen. OK hands the chosen date to the
 * OnDateChosenListener, with the month 1-based.
 */
public class DateChooserDialog extends DialogFragment implements View.OnClickListener, OnWheelChangedListener {

	public interface OnDateChosenListener {
		/**
		 * 选定日期时调用此方法
		 * 
		 * @param month
		 *            1-based month
		 * @return 返回真执行自动关闭切面条，反之则不执行该操作
		 */
		boolean onDateChosen(int year, int month, int day);
	}

	/** Years shown: this year and the ones after it. */
	private static final int YEAR_COUNT = 30;

	/** Month wheel values, 1-based numbers as text. */
	protected static final String[] MONTHS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };

	/**
	 * Wheel adapter that styles items as 17.5sp grey text in 32dp-high rows and colours the
	 * wheel's current item blue.
	 */
	protected class ChooserArrayAdapter extends ArrayWheelAdapter<String> {
		private WheelView wheelView;

		public ChooserArrayAdapter(Activity activity, WheelView wheelView, String[] items) {
			super(activity, items);
			this.wheelView = wheelView;
		}

		@SuppressLint("RtlHardcoded")
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextColor(0xFF6A6A6A);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
			view.setTypeface(null, Typeface.NORMAL);
			view.setHeight((int) TenYearsUtil.dp2px(activity, 32));
			view.setGravity(Gravity.CENTER);
		}

		@Override
		public void configureTextView(int index, TextView view) {
			super.configureTextView(index, view);
			if (index == this.wheelView.getCurrentItem())
				view.setTextColor(ResourceUtil.getColor(activity, R.color.main_blue));
			else
				view.setTextColor(0xFF6A6A6A);
		}

		public String getCurrentItemText() {
			return this.getItemText(this.wheelView.getCurrentItem()).toString();
		}
	}

	protected Activity activity;
	protected Dialog dialog;
	protected WheelView wheelYear, wheelMonth, wheelDay;
	private String title;
	private OnDateChosenListener onDateChosenListener;
	private Calendar selectedDate;
	private long lastShowTime;

	public DateChooserDialog() {
	}

	public DateChooserDialog(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy that the framework re-creates after its activity was re-created has lost the
		// activity, the listener and the subclasses' data, so it is removed unshown.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (this.dialog == null) {
			dialog = new Dialog(this.activity, R.style.CommonChooserDialog);
			View view = this.activity.getLayoutInflater().inflate(R.layout.date_chooser_dialog, null);
			WindowManager.LayoutParams dlgLayout = this.dialog.getWindow().getAttributes();
			Point point = new Point();
			this.activity.getWindowManager().getDefaultDisplay().getSize(point);
			this.dialog.setCancelable(true);
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.setContentView(view);
			wheelYear = (WheelView) this.dialog.findViewById(R.id.wheelYear);
			wheelMonth = (WheelView) this.dialog.findViewById(R.id.wheelMonth);
			wheelDay = (WheelView) this.dialog.findViewById(R.id.wheelDay);
			dlgLayout.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
			dlgLayout.width = point.x;

			wheelYear.setViewAdapter(new ChooserArrayAdapter(activity, wheelYear, getYears()));
			wheelMonth.setViewAdapter(new ChooserArrayAdapter(activity, wheelMonth, MONTHS));
			wheelDay.setViewAdapter(new ChooserArrayAdapter(activity, wheelDay, getDays(0, 0)));
			this.dialog.findViewById(R.id.btnOk).setOnClickListener(this);
			wheelYear.addChangingListener(this);
			wheelMonth.addChangingListener(this);
		}
		TextView txtTitle = (TextView) this.dialog.findViewById(R.id.txtTitle);
		txtTitle.setText(this.title);
		txtTitle.setVisibility(this.title == null ? View.GONE : View.VISIBLE);
		// A null selected date shows today.
		setWheelSelected(this.selectedDate != null ? this.selectedDate : Calendar.getInstance());
		return this.dialog;
	}

	/**
	 * 弹出选择窗口
	 */
	public void show() {
		long currentTime = System.currentTimeMillis();
		// Calls within 1000 ms of the last show are ignored, which blocks double-taps.
		if (currentTime - this.lastShowTime >= 1000) {
			try {
				FragmentManager fm = this.activity.getFragmentManager();
				this.show(fm, null);
				this.lastShowTime = currentTime;
			} catch (Throwable e) {
				Log.e("DateChooserDialog.show", e.getMessage(), e);
			}
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable e) {
			// ignore this
		}
	}

	/**
	 * 设置选中日期
	 * 
	 * @param date
	 *            the date the wheels show on the next show; null shows today
	 */
	public void selectDate(Calendar date) {
		this.selectedDate = date;
	}

	/**
	 * Year wheel values: this year and the next ones, as text.
	 */
	protected String[] getYears() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		String[] years = new String[YEAR_COUNT];
		for (int i = 0; i < YEAR_COUNT; i++)
			years[i] = String.valueOf(thisYear + i);
		return years;
	}

	/**
	 * Day wheel values of a month, as text. The month is 1-based; with no year or month (0) all 31
	 * days are given.
	 */
	protected String[] getDays(int year, int month) {
		int count = 31;
		if (year > 0 && month > 0)
			count = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		String[] days = new String[count];
		for (int i = 0; i < count; i++)
			days[i] = String.valueOf(i + 1);
		return days;
	}

	/**
	 * Turns the wheels to the given date. A year outside the year wheel leaves it on its first
	 * year.
	 */
	protected void setWheelSelected(Calendar date) {
		String year = String.valueOf(date.get(Calendar.YEAR));
		ChooserArrayAdapter yearAdapter = (ChooserArrayAdapter) wheelYear.getViewAdapter();
		int yearIndex = 0;
		for (int i = 0; i < yearAdapter.getItemsCount(); i++) {
			if (yearAdapter.getItemText(i).toString().equals(year)) {
				yearIndex = i;
				break;
			}
		}
		wheelYear.setCurrentItem(yearIndex);
		wheelMonth.setCurrentItem(date.get(Calendar.MONTH));
		resetDays();
		wheelDay.setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);
	}

	/** Fills the day wheel with the days of the chosen year and month, keeping the chosen day. */
	private void resetDays() {
		int year = Integer.parseInt(((ChooserArrayAdapter) wheelYear.getViewAdapter()).getCurrentItemText());
		int month = Integer.parseInt(((ChooserArrayAdapter) wheelMonth.getViewAdapter()).getCurrentItemText());
		int day = wheelDay.getCurrentItem();
		String[] days = getDays(year, month);
		wheelDay.setViewAdapter(new ChooserArrayAdapter(activity, wheelDay, days));
		wheelDay.setCurrentItem(Math.min(day, days.length - 1));
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A change of year or month changes the number of days.
		if (wheel == wheelYear || wheel == wheelMonth)
			resetDays();
	}

	@Override
	public void onClick(View v) {
		int year = Integer.parseInt(((ChooserArrayAdapter) wheelYear.getViewAdapter()).getCurrentItemText());
		int month = Integer.parseInt(((ChooserArrayAdapter) wheelMonth.getViewAdapter()).getCurrentItemText());
		int day = Integer.parseInt(((ChooserArrayAdapter) wheelDay.getViewAdapter()).getCurrentItemText());
		boolean toDismiss = true;
		if (this.onDateChosenListener != null)
			toDismiss = this.onDateChosenListener.onDateChosen(year, month, day);
		if (toDismiss)
			this.dialog.dismiss();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnDateChosenListener(OnDateChosenListener onDateChosenListener) {
		this.onDateChosenListener = onDateChosenListener;
	}
}
