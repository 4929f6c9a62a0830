/*
 * A horizontal title bar holding an icon with text and a "more" button. Owners call initTitle to
 * set the icon and text, and setOnMoreClickListener to handle the button.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

/**
 * Title part for discovery view;
 */
public class DiscoveryModuleTitle extends LinearLayout {

	private TextView titleView;
	private TextView btnMore;

	private View.OnClickListener onMoreClickListener;

	public DiscoveryModuleTitle(Context context) {
		super(context);
		init();
	}

	public DiscoveryModuleTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.discovery_module_title, this, true);
		titleView = (TextView) layout.findViewById(R.id.titleView);
		btnMore = (TextView) layout.findViewById(R.id.btnMore);

		// These come in left, top, right, bottom order, so index 2 is the drawable on the right of
		// the button.
		Drawable[] drawables = btnMore.getCompoundDrawables();

		setGravity(Gravity.BOTTOM);
		setOrientation(HORIZONTAL);
		setPadding(
				CommonUtil.dp2pxInt(getContext(), 12),
				0, 0, 0);


		// Moving the bounds down by 5.5dp shifts the right icon lower without changing its size.
		if (drawables[2] != null) {
			int dimen = CommonUtil.dp2pxInt(getContext(), 5.5f);
			drawables[2].setBounds(0, dimen, drawables[2].getIntrinsicWidth(),
					dimen + drawables[2].getIntrinsicHeight());
		}
	}

	/**
	 * iconTopMargin is in pixels; it moves the icon down by offsetting its bounds, which
	 * setCompoundDrawables uses as they are.
	 */
	public void initTitle(int drawableId, int stringId, int iconTopMargin) {
		Drawable drawable = ResourceUtil.getDrawable(getContext(), drawableId);
		int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, iconTopMargin, drawable.getIntrinsicWidth(), iconTopMargin + height);
        titleView.setCompoundDrawables(drawable, null, null, null);
        titleView.setText(stringId);
	}

	public View.OnClickListener getOnMoreClickListener() {
		return onMoreClickListener;
	}

	/**
	 * The field keeps the listener so the getter can return it; passing null clears the button's
	 * listener.
	 */
	public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
		btnMore.setOnClickListener(this.onMoreClickListener);
	}

	public void setMoreVisibility(int visibility) {
		btnMore.setVisibility(visibility);
	}
}
