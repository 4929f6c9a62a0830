/*
 * Stand-in for the android-wheel library (kankan.wheel.widget.adapters.ArrayWheelAdapter),
 * which no registry serves: wheel items taken from an array, each shown as a TextView.
 * configureTextView(int, TextView) is the fork's per-item hook, called after the common styling.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	/** Default text colour of an item. */
	public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	/** Default text size of an item, in sp. */
	public static final int DEFAULT_TEXT_SIZE = 24;

	protected Context context;
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	/** Text of the item at index, or null outside the array. */
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			T item = items[index];
			return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
		}
		return null;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= items.length)
			return null;
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		configureTextView(view);
		configureTextView(index, view);
		view.setText(getItemText(index));
		return view;
	}

	/** Styling common to every item. */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
		view.setSingleLine(true);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	/** Styling of the item at index (for example the current one); nothing by default. */
	public void configureTextView(int index, TextView view) {
	}
}
