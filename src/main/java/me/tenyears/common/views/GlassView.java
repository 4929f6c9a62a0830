package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;

/**
 * <p>An indeterminate progress View with consuming all touch event and its background</p>
 * 
 */
public class GlassView extends LinearLayout implements View.OnTouchListener {
	private View iconView;
	private TextView infoView;
	private Animation animation;
	private boolean busying;
	
	/**
	 * Methods for init object
	 * 
	 * @param context Context for accessing resources
	 */
	public GlassView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Methods for init object
	 * 
	 * @param context Context for accessing resources
	 * @param attributeSet Attributes from XML resources
	 */
	public GlassView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	// Init parameters of this GlassView
	private void init(Context context) {
		animation = AnimationUtils.loadAnimation(context, R.anim.glass_view_rotate);
		
		int hp = CommonUtil.dp2pxInt(context, 10.0f);
		int vp = CommonUtil.dp2pxInt(context, 50.0f);
		
		// 0xCC alpha over black dims what lies behind to about 80% opacity while the view is
		// shown.
		setBackgroundColor(0xCC000000);
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
		// Bottom padding (50dp) is larger than the sides (10dp), so the centered content sits
		// above the true middle.
		setPadding(hp, 0, hp, vp);
		
		// Touches reach onTouch, which always returns true, so nothing underneath responds while
		// this view is visible.
		setOnTouchListener(this);
		animation.setDuration(1000000);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.glass_view, this);
		
		iconView = view.findViewById(R.id.glassImage);
		infoView = (TextView) view.findViewById(R.id.glassText);
		// Starts hidden; only start() makes it visible.
		setVisibility(GONE);
	}
	
	/**
	 * Method for start to show this View
	 * 
	 * @param info Extra information when showing this View
	 */
	public void start(String info) {
		busying = true;
		infoView.setText(info);
		setVisibility(VISIBLE);
		iconView.startAnimation(animation);
	}
	
	/**
	 * Stop showing this Object
	 */
	public void stop() {
		iconView.clearAnimation();
		setVisibility(GONE);
		busying = false;
	}
	
	/**
	 * Set Extra Information
	 * 
	 * @param info Extra Information
	 */
	public void setInfo(String info) {
		infoView.setText(info);
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true; // consume all touch events
	}
	
	/**
	 * Check If this Object is working, means it is displaying at the UI
	 * 
	 * @return Whether this object is working or not
	 */
	public boolean isBusying() {
		// Tracks start()/stop() calls only; showing or hiding the view directly does not change
		// it.
		return busying;
	}
}
