/*
 * Stand-in for tourguide.tourguide.Pointer (the TourGuide library, a fork), which no registry
 * serves: the round marker that TourGuide draws on the centre of the target view.
 */
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
	public int color = Color.WHITE;
}
