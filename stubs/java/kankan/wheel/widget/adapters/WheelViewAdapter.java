/*
 * Stand-in for the android-wheel library (kankan.wheel.widget.adapters), which no registry
 * serves: what a WheelView asks of its items.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	/** Number of items on the wheel. */
	int getItemsCount();

	/** View showing the item at index; convertView is an earlier view that may be reused. */
	View getItem(int index, View convertView, ViewGroup parent);
}
