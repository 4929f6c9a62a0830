/*
 * Stand-in for tourguide.tourguide.TourGuide (the TourGuide library, a fork), which no registry
 * serves: TourGuide.init(activity).with(technique).setPointer(..).setToolTip(..).setOverlay(..)
 * .playOn(target) lays a tinted overlay with a clear hole round the target over the activity's
 * window, a pointer on the target's centre and a tooltip bubble below it; cleanUp() removes them.
 * Clicks on the overlay go to the Overlay's listener; clicks on the pointer or the bubble go to
 * the ToolTip's pointer listener.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Collects its settings from the chained calls, and the technique it is given is never read
 * afterwards. playOn first calls cleanUp to remove any earlier guide, then builds a full-window
 * GuideView on the decor view. GuideView takes the pointer and overlay settings when it is built,
 * but reads the tooltip's gravity and margins again on each measure and layout. On each layout and
 * draw it measures the target relative to itself. The bubble is kept inside the side margins and
 * moves above the target when it would cross the bottom margin. The hole's radius is half the
 * target's longer side, but never less than 30 dp.
 */
public class TourGuide {

	public enum Technique {
		Click
	}

	private final Activity activity;
	private Technique technique;
	private Pointer pointer;
	private ToolTip toolTip;
	private Overlay overlay;
	private GuideView guideView;

	private TourGuide(Activity activity) {
		this.activity = activity;
	}

	public static TourGuide init(Activity activity) {
		return new TourGuide(activity);
	}

	public TourGuide with(Technique technique) {
		this.technique = technique;
		return this;
	}

	public TourGuide setPointer(Pointer pointer) {
		this.pointer = pointer;
		return this;
	}

	public TourGuide setToolTip(ToolTip toolTip) {
		this.toolTip = toolTip;
		return this;
	}

	public TourGuide setOverlay(Overlay overlay) {
		this.overlay = overlay;
		return this;
	}

	/** Shows the guide over target. */
	public TourGuide playOn(View target) {
		cleanUp();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		guideView = new GuideView(activity, target);
		decor.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return this;
	}

	/** Removes the guide. */
	public void cleanUp() {
		if (guideView != null && guideView.getParent() instanceof ViewGroup) {
			((ViewGroup) guideView.getParent()).removeView(guideView);
		}
		guideView = null;
	}

	private static int dp(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Overlay, pointer and bubble, placed from the target's position on every layout. */
	private class GuideView extends FrameLayout {
		private final View target;
		private final View pointerView;
		private final TextView tipView;
		private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path overlayPath = new Path();
		private final int[] targetLocation = new int[2];
		private final int[] selfLocation = new int[2];
		private final float holeRadius;

		GuideView(Context context, View target) {
			super(context);
			this.target = target;
			setWillNotDraw(false);
			holeRadius = dp(context, 30);
			overlayPaint.setStyle(Paint.Style.FILL);
			overlayPaint.setColor(overlay != null ? overlay.backgroundColor : 0x99000000);
			setClickable(true);
			if (overlay != null && overlay.onClickListener != null)
				setOnClickListener(overlay.onClickListener);

			View.OnClickListener pointerListener = toolTip != null ? toolTip.onPointerClickListener : null;
			if (pointer != null) {
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(pointer.color);
				circle.setAlpha(0xCC);
				pointerView = new View(context);
				pointerView.setBackground(circle);
				pointerView.setClickable(true);
				if (pointerListener != null)
					pointerView.setOnClickListener(pointerListener);
				int size = dp(context, 20);
				addView(pointerView, new LayoutParams(size, size));
			} else {
				pointerView = null;
			}
			if (toolTip != null) {
				tipView = new TextView(context);
				tipView.setText(toolTip.title);
				tipView.setTextColor(0xFFFFFFFF);
				tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				int padding = dp(context, 10);
				tipView.setPadding(padding, padding, padding, padding);
				if (toolTip.backgroundDrawableResId != 0)
					tipView.setBackgroundResource(toolTip.backgroundDrawableResId);
				else
					tipView.setBackgroundColor(0xFF333333);
				tipView.setClickable(true);
				if (pointerListener != null)
					tipView.setOnClickListener(pointerListener);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				addView(tipView, lp);
			} else {
				tipView = null;
			}
		}

		/** Target bounds relative to this view: left, top, right, bottom. */
		private int[] targetBounds() {
			target.getLocationOnScreen(targetLocation);
			getLocationOnScreen(selfLocation);
			int left = targetLocation[0] - selfLocation[0];
			int top = targetLocation[1] - selfLocation[1];
			return new int[] { left, top, left + target.getWidth(), top + target.getHeight() };
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (tipView != null) {
				// The bubble may use the width between its left and right margins.
				int width = MeasureSpec.getSize(widthMeasureSpec) - dp(getContext(), toolTip.marginLeftDp)
						- dp(getContext(), toolTip.marginRightDp);
				tipView.setMaxWidth(Math.max(0, width));
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int[] bounds = targetBounds();
			int centerX = (bounds[0] + bounds[2]) / 2;
			int centerY = (bounds[1] + bounds[3]) / 2;
			if (pointerView != null) {
				int half = pointerView.getMeasuredWidth() / 2;
				pointerView.layout(centerX - half, centerY - half, centerX + half, centerY + half);
			}
			if (tipView != null) {
				int width = tipView.getMeasuredWidth();
				int height = tipView.getMeasuredHeight();
				int horizontal = toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				int x;
				if (horizontal == Gravity.LEFT) {
					x = bounds[2] - width;
				} else if (horizontal == Gravity.RIGHT) {
					x = bounds[0];
				} else {
					x = centerX - width / 2;
				}
				int minX = dp(getContext(), toolTip.marginLeftDp);
				int maxX = getWidth() - dp(getContext(), toolTip.marginRightDp) - width;
				x = Math.max(minX, Math.min(x, maxX));
				int y = bounds[3] + dp(getContext(), toolTip.marginTopDp);
				if (y + height > getHeight() - dp(getContext(), toolTip.marginBottomDp)) {
					// No room below the target: the bubble goes above it.
					y = bounds[1] - dp(getContext(), toolTip.marginBottomDp) - height;
				}
				tipView.layout(x, y, x + width, y + height);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int[] bounds = targetBounds();
			float radius = Math.max(holeRadius, Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]) / 2f);
			overlayPath.reset();
			overlayPath.setFillType(Path.FillType.EVEN_ODD);
			overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			overlayPath.addCircle((bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f, radius, Path.Direction.CW);
			canvas.drawPath(overlayPath, overlayPaint);
		}
	}
}
