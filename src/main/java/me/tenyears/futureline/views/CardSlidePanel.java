package me.tenyears.futureline.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.User;

/**
 * A stack of user cards. The top card follows the finger; let go far enough to the left or right
 * and it flies off that side, and the next card comes up. The buttons card_left_btn and
 * card_right_btn of the same screen throw the top card to their side.
 */
public class CardSlidePanel extends FrameLayout {

	public interface CardSwitchListener {
		/** The card of index is now on top. */
		void onShow(int index);

		/**
		 * The card of index has left the stack.
		 * 
		 * @param type
		 *            VANISH_TYPE_LEFT or VANISH_TYPE_RIGHT
		 */
		void onCardVanish(int index, int type);

		void onItemClick(View cardView, int index);
	}

	public static final int VANISH_TYPE_LEFT = 0;
	public static final int VANISH_TYPE_RIGHT = 1;

	/** Cards shown in the stack at once. */
	private static final int VIEW_COUNT = 3;
	private static final float SCALE_STEP = 0.05f;

	/** Cards from the top of the stack down. */
	private List<View> cardViews = new ArrayList<View>();
	private List<User> dataList = new ArrayList<User>();
	private CardSwitchListener cardSwitchListener;
	/** Index in dataList of the top card. */
	private int showingIndex;
	private int yOffsetStep;
	private int touchSlop;
	private float downX, downY;
	private boolean dragging;
	private boolean touchOnTopCard;
	private boolean animating;

	public CardSlidePanel(Context context) {
		this(context, null);
	}

	public CardSlidePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		yOffsetStep = CommonUtil.dp2pxInt(context, 10);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** A new card view. */
	protected View createCardView() {
		CardItemView cardView = new CardItemView(getContext());
		// Following is done by throwing the card to the right.
		cardView.isShowFollowView(false);
		return cardView;
	}

	/** Shows user on a card view made by createCardView. */
	protected void bindCard(View cardView, User user) {
		((CardItemView) cardView).fillData(user);
	}

	public void setCardSwitchListener(CardSwitchListener cardSwitchListener) {
		this.cardSwitchListener = cardSwitchListener;
	}

	public void fillData(List<User> userList) {
		this.dataList = userList != null ? userList : new ArrayList<User>();
		this.showingIndex = 0;
		this.animating = false;
		if (cardViews.isEmpty()) {
			// Cards go below any views the layout put in the panel; the bottom card first.
			for (int i = 0; i < VIEW_COUNT; i++) {
				View cardView = createCardView();
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				addView(cardView, 0, lp);
				cardViews.add(cardView);
				cardView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == cardViews.get(0) && cardSwitchListener != null && showingIndex < dataList.size())
							cardSwitchListener.onItemClick(v, showingIndex);
					}
				});
			}
		}
		resetCards();
		if (cardSwitchListener != null && showingIndex < dataList.size())
			cardSwitchListener.onShow(showingIndex);
	}

	/** Binds the cards to the users from showingIndex on and stacks them. */
	private void resetCards() {
		for (int depth = 0; depth < cardViews.size(); depth++) {
			View cardView = cardViews.get(depth);
			int index = showingIndex + depth;
			cardView.animate().setListener(null).cancel();
			cardView.setTranslationX(0);
			cardView.setRotation(0);
			cardView.setTranslationY(depth * yOffsetStep);
			cardView.setScaleX(1 - depth * SCALE_STEP);
			cardView.setScaleY(1 - depth * SCALE_STEP);
			if (index < dataList.size()) {
				bindCard(cardView, dataList.get(index));
				cardView.setVisibility(View.VISIBLE);
			} else {
				cardView.setVisibility(View.GONE);
			}
		}
	}

	/** Throws the top card off to one side. */
	public void vanishTopCard(final int type) {
		if (animating || cardViews.isEmpty() || showingIndex >= dataList.size())
			return;
		animating = true;
		View topCard = cardViews.get(0);
		float width = getWidth() > 0 ? getWidth() : topCard.getWidth();
		float toX = (type == VANISH_TYPE_RIGHT ? 1 : -1) * width * 1.5f;
		topCard.animate().translationX(toX).rotation(type == VANISH_TYPE_RIGHT ? 20 : -20).setDuration(250)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						onCardVanished(type);
					}
				}).start();
	}

	private void onCardVanished(int type) {
		cardViews.get(0).animate().setListener(null);
		int vanishedIndex = showingIndex;
		// The thrown card goes to the bottom of the stack and shows the next user in turn.
		View topCard = cardViews.remove(0);
		cardViews.add(topCard);
		removeView(topCard);
		addView(topCard, 0, topCard.getLayoutParams());
		showingIndex++;
		resetCards();
		animating = false;
		if (cardSwitchListener != null) {
			cardSwitchListener.onCardVanish(vanishedIndex, type);
			if (showingIndex < dataList.size())
				cardSwitchListener.onShow(showingIndex);
		}
	}

	/** Puts the top card back in place. */
	private void restoreTopCard() {
		View topCard = cardViews.get(0);
		topCard.animate().translationX(0).translationY(0).rotation(0).setDuration(200).setListener(null).start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		View root = getRootView();
		View btnLeft = root.findViewById(R.id.card_left_btn);
		View btnRight = root.findViewById(R.id.card_right_btn);
		if (btnLeft != null) {
			btnLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					vanishTopCard(VANISH_TYPE_LEFT);
				}
			});
		}
		if (btnRight != null) {
			btnRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					vanishTopCard(VANISH_TYPE_RIGHT);
				}
			});
		}
	}

	private boolean isOnTopCard(float x, float y) {
		if (cardViews.isEmpty() || showingIndex >= dataList.size())
			return false;
		View topCard = cardViews.get(0);
		Rect rect = new Rect();
		topCard.getHitRect(rect);
		return rect.contains((int) x, (int) y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			touchOnTopCard = !animating && isOnTopCard(downX, downY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchOnTopCard && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
				dragging = true;
				ViewParent parent = getParent();
				if (parent != null)
					parent.requestDisallowInterceptTouchEvent(true);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no card took the touch: keep it when it is on the top card.
			return touchOnTopCard;
		case MotionEvent.ACTION_MOVE:
			if (!touchOnTopCard)
				return false;
			dragging = dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
			if (dragging) {
				View topCard = cardViews.get(0);
				float dx = event.getX() - downX;
				topCard.setTranslationX(dx);
				topCard.setTranslationY(event.getY() - downY);
				topCard.setRotation(getWidth() > 0 ? dx / getWidth() * 20 : 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				float dx = event.getX() - downX;
				if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
					vanishTopCard(dx > 0 ? VANISH_TYPE_RIGHT : VANISH_TYPE_LEFT);
				} else {
					restoreTopCard();
				}
			} else if (touchOnTopCard && event.getActionMasked() == MotionEvent.ACTION_UP) {
				cardViews.get(0).performClick();
			}
			dragging = false;
			touchOnTopCard = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
