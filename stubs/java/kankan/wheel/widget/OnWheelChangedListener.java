/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which no registry serves:
 * the listener told when a WheelView's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/**
	 * Called when the current item of the wheel changes.
	 *
	 * @param wheel the wheel whose current item changed
	 * @param oldValue the item that was current before
	 * @param newValue the item that is current now
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
