/*
 * Stand-in for tourguide.tourguide.ToolTip (the TourGuide library, a fork), which no registry
 * serves: the text bubble that TourGuide shows below the target view. The fork's names are kept:
 * setOnPoninterOnClickListener is the listener for clicks on the pointer and on the bubble, and
 * setTipViewMaginsDp sets the bubble's margins in dp. Gravity.LEFT puts the bubble to the left
 * (its right edge at the target's right edge), Gravity.RIGHT to the right, otherwise centred.
 */
package tourguide.tourguide;

import android.view.Gravity;
import android.view.View;

public class ToolTip {
	public String title;
	public int backgroundDrawableResId;
	public int gravity = Gravity.CENTER;
	public int marginLeftDp, marginTopDp, marginRightDp, marginBottomDp;
	public View.OnClickListener onPointerClickListener;

	public ToolTip setTitle(String title) {
		this.title = title;
		return this;
	}

	public ToolTip setBackgroundDrawable(int backgroundDrawableResId) {
		this.backgroundDrawableResId = backgroundDrawableResId;
		return this;
	}

	public ToolTip setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public ToolTip setTipViewMaginsDp(int left, int top, int right, int bottom) {
		this.marginLeftDp = left;
		this.marginTopDp = top;
		this.marginRightDp = right;
		this.marginBottomDp = bottom;
		return this;
	}

	public ToolTip setOnPoninterOnClickListener(View.OnClickListener listener) {
		this.onPointerClickListener = listener;
		return this;
	}
}
