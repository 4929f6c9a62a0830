/*
 * Stand-in for tourguide.tourguide.Overlay (the TourGuide library, a fork), which no registry
 * serves: the tinted layer that TourGuide lays over the screen, with a clear hole round the
 * target view. A click on the layer goes to its click listener.
 */
package tourguide.tourguide;

import android.view.View;

public class Overlay {
	public int backgroundColor = 0x99000000;
	public View.OnClickListener onClickListener;

	public Overlay setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public Overlay setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		return this;
	}
}
