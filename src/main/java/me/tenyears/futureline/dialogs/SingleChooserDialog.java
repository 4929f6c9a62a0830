/*
 * Shows a bottom-sheet wheel picker for one string from a fixed array. show(selectedItem)
 * throttles calls to one per second, stores the preselection and shows the fragment.
 * onCreateDialog builds and sizes the dialog only once. Then, on every call, it sets the title and
 * scrolls the wheel to the stored item. The OK button reads the wheel's current item and passes
 * its index and text to the OnChosenListener. The dialog is dismissed unless that listener returns
 * false.
 */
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

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * 通用选择弹出层
 * 
 */
public class SingleChooserDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Returning false keeps the picker open; with no listener set, OK always dismisses.
	 */
	public interface OnChosenListener {
		/**
		 * 选定项时调用此方法
		 * 
		 * @param index
		 *            索引下标
		 * @param value
		 *            选定项值
		 * 
		 * @return 返回真执行自动关闭切面条，反之则不执行该操作
		 */
		boolean onChosen(int index, String value);
	}

	/**
	 * Reads the enclosing dialog's wheelView to find the current item, so it works only after
	 * wheelView is assigned in onCreateDialog.
	 */
	private class ChooserArrayAdapter extends ArrayWheelAdapter<String> {
		public ChooserArrayAdapter(String[] items) {
			super(SingleChooserDialog.this.activity, items);
		}

		@SuppressLint("RtlHardcoded")
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Base style for every row: grey text, 17.5sp, normal weight, 32dp tall, centered.
			view.setTextColor(0xFF6A6A6A);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
			view.setTypeface(null, Typeface.NORMAL);
			view.setHeight((int) TenYearsUtil.dp2px(SingleChooserDialog.this.activity, 32));
			view.setGravity(Gravity.CENTER);
		}

		@Override
		public void configureTextView(int index, TextView view) {
			super.configureTextView(index, view);
			// The row matching the wheel's current item at configure time is drawn in main_blue;
			// every other row is reset to grey.
			if (index == SingleChooserDialog.this.wheelView.getCurrentItem())
				view.setTextColor(ResourceUtil.getColor(SingleChooserDialog.this.activity, R.color.main_blue));
			else
				view.setTextColor(0xFF6A6A6A);
		}

		public String getCurrentItemText() {
			return this.getItemText(SingleChooserDialog.this.wheelView.getCurrentItem()).toString();
		}
	}

	private Activity activity;
	private OnChosenListener onChosenListener;
	private WheelView wheelView;
	private Dialog dialog;
	/**
	 * Time in milliseconds of the last successful show, used by the one-second throttle in show.
	 */
	private long lastShowTime;
	private String[] items;
	/**
	 * Dialog height in pixels; zero or less selects a default of 200dp.
	 */
	private int height;
	private String title;
	private String selectedItem;

	public SingleChooserDialog(Activity activity, String title, String[] items, int height) {
		this.activity = activity;
		this.title = title;
		this.items = items;
		this.height = height;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Dialog and its wheel adapter are built once, so later shows reuse the same items
		// array.
		if (this.dialog == null) {
			dialog = new Dialog(this.activity, R.style.CommonChooserDialog);
			View view = this.activity.getLayoutInflater().inflate(R.layout.single_chooser_dialog, null);
			WindowManager.LayoutParams dlgLayout = this.dialog.getWindow().getAttributes();
			Point point = new Point();
			this.activity.getWindowManager().getDefaultDisplay().getSize(point);
			this.dialog.setCancelable(true);
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.setContentView(view);
			this.wheelView = (WheelView) this.dialog.findViewById(R.id.wheelView);
			dlgLayout.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
			// Width is the full display width in pixels, with the dialog anchored to the bottom
			// edge.
			dlgLayout.width = point.x;
			dlgLayout.height = this.height > 0 ? this.height : CommonUtil.dp2pxInt(this.activity, 200);
			this.wheelView.setViewAdapter(new ChooserArrayAdapter(items));
			this.dialog.findViewById(R.id.btnOk).setOnClickListener(this);
		}
		TextView txtTitle = (TextView) this.dialog.findViewById(R.id.title);
		txtTitle.setText(title);
		// Runs on every creation call, so each show(selectedItem) repositions the cached wheel to
		// the new preselection.
		setWheelSelected(this.selectedItem);
		return this.dialog;
	}

	/**
	 * 弹出选择窗口
	 * 
	 * @param selectedItem
	 */
	public void show(String selectedItem) {
		long currentTime = System.currentTimeMillis();
		// Example: a call 600 ms after a successful show is ignored, while one 1000 ms or more
		// later goes through. lastShowTime is updated only after show returns, so a failed attempt
		// does not block a retry.
		if (currentTime - this.lastShowTime >= 1000) {
			try {
				this.selectedItem = selectedItem;
				FragmentManager fm = this.activity.getFragmentManager();
				this.show(fm, null);
				this.lastShowTime = currentTime;
			} catch (Throwable e) {
				// Any failure while showing is logged and swallowed, so the caller never sees an
				// exception.
				Log.e("SingleChooserDialog.show", e.getMessage(), e);
			}
		}
	}

	private void setWheelSelected(String selectedItem) {
		ChooserArrayAdapter adapter = (ChooserArrayAdapter) this.wheelView.getViewAdapter();
		// Falls back to index 0 when no item equals selectedItem, including when selectedItem is
		// null, since equals(null) is false.
		int selected = 0;
		int size = adapter.getItemsCount();
		for (int i = 0; i < size; i++) {
			// With duplicate items, the first match wins.
			if (adapter.getItemText(i).equals(selectedItem)) {
				selected = i;
				break;
			}
		}
		this.wheelView.setCurrentItem(selected);
	}

	@Override
	public void onClick(View v) {
		ChooserArrayAdapter adapter = (ChooserArrayAdapter) this.wheelView.getViewAdapter();
		String result = adapter.getCurrentItemText();
		// Defaults to true so that OK dismisses when no listener is set.
		boolean toDismiss = true;
		if (this.onChosenListener != null)
			toDismiss = this.onChosenListener.onChosen(this.wheelView.getCurrentItem(), result);
		if (toDismiss)
			this.dialog.dismiss();
	}

	@Override
	public void dismiss() {
		// Any Throwable from the framework dismiss is ignored, so callers may call dismiss without
		// guarding it.
		try {
			super.dismiss();
		} catch (Throwable e) {
			// ignore this
		}
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public OnChosenListener getOnChosenListener() {
		return this.onChosenListener;
	}

	public void setOnChosenListener(OnChosenListener onChosenListener) {
		this.onChosenListener = onChosenListener;
	}
}
