/*
 * Keeps a horizontal row of TextView tabs in step with a ViewPager. setViewPager registers a page
 * listener and builds one tab per adapter page; tapping a tab sets the pager's current item, and
 * the listener feeds the scroll position back. Two positions are kept: currentPosition with its
 * offset follows the scroll and drives the indicator and auto-scroll, while selectedPosition
 * changes only on page selection and drives the text colour. The strip scrolls itself so the
 * active tab stays scrollOffset from the left edge, and onDraw paints over the tabs.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;

/**
 * Row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. Tapping a tab
 * shows its page; a coloured indicator under the tabs follows the pager while it scrolls, above a
 * thin underline across the whole strip, with dividers between the tabs. The current tab's title
 * uses the selected text colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Only child of the scroll view; a tab's index equals its page index, which onDraw and
	 * scrollToChild rely on.
	 */
	private LinearLayout tabsContainer;
	private android.support.v4.view.ViewPager pager;

	private int tabCount;
	/**
	 * Page at the left of the current scroll; currentPositionOffset is its fraction from 0 to 1
	 * towards the next page.
	 */
	private int currentPosition;
	private float currentPositionOffset;
	/**
	 * Page last reported as selected; it only decides which tab gets selectedTextColor.
	 */
	private int selectedPosition;

	private Paint rectPaint;
	private Paint dividerPaint;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int dividerWidth;
	private int tabPadding;
	/**
	 * Distance kept between the active tab's left edge and the strip's left edge when
	 * auto-scrolling.
	 */
	private int scrollOffset;
	private int tabBackgroundResId;
	private boolean shouldExpand;
	private boolean textAllCaps = true;

	private int textSize;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;

	/**
	 * Last scroll target; scrollToChild skips scrollTo when the target has not changed.
	 */
	private int lastScrollX;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the tab container stretch to the strip's width, which weighted tabs need when
		// shouldExpand is set.
		setFillViewport(true);
		// Makes sure onDraw runs, since the indicator, underline and dividers are drawn there.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = CommonUtil.dp2pxInt(context, 3);
		underlineHeight = CommonUtil.dp2pxInt(context, 1);
		dividerPadding = CommonUtil.dp2pxInt(context, 12);
		dividerWidth = CommonUtil.dp2pxInt(context, 1);
		tabPadding = CommonUtil.dp2pxInt(context, 24);
		scrollOffset = CommonUtil.dp2pxInt(context, 52);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

		if (attrs != null) {
			// Attributes override the dp defaults set above; the text size and text colours are
			// not read here and keep their defaults.
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
			try {
				indicatorColor = ta.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
				underlineColor = ta.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
				dividerColor = ta.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
				indicatorHeight = ta.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
				underlineHeight = ta.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
				dividerPadding = ta.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
				tabPadding = ta.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPadding);
				scrollOffset = ta.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
				tabBackgroundResId = ta.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
				shouldExpand = ta.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
				textAllCaps = ta.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, textAllCaps);
			} finally {
				ta.recycle();
			}
		}

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dividerWidth);
	}

	public void setViewPager(android.support.v4.view.ViewPager pager) {
		this.pager = pager;
		// Tabs are built from the adapter, so the pager must already have one.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		// Needs setViewPager to have run first, because the pager supplies the adapter and the
		// current item.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		// The indicator and the text colour both restart at the pager's current page with no
		// offset.
		currentPosition = selectedPosition = pager.getCurrentItem();
		currentPositionOffset = 0;
		updateTabStyles();
		// Posted because tab positions are only known once the new tabs have been laid out.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is fixed per tab, so each tab selects its own page; the pager's
				// callbacks then update the strip.
				pager.setCurrentItem(position);
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		// With shouldExpand the tabs share the width equally by weight; otherwise each tab is as
		// wide as its text plus tabPadding on both sides.
		LinearLayout.LayoutParams lp = shouldExpand
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tabsContainer.addView(tab, position, lp);
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			View v = tabsContainer.getChildAt(i);
			if (tabBackgroundResId != 0) {
				v.setBackgroundResource(tabBackgroundResId);
			}
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				// The size is applied in pixels, so setTextSize expects pixels too.
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
				tab.setAllCaps(textAllCaps);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		// Ignores calls made before any tabs exist, or with a position beyond the rebuilt tabs.
		if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// The first tab with no offset scrolls to its own left edge, so the strip rests at its
		// start. Otherwise the tab is kept scrollOffset from the edge. Example: tab left 400,
		// offset 60 and scrollOffset 156 give 304.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();

		// indicator under the current tab, moving towards the next one while the pager scrolls
		rectPaint.setColor(indicatorColor);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab != null) {
			float lineLeft = currentTab.getLeft();
			float lineRight = currentTab.getRight();
			// Blends towards the next tab by the scroll fraction. Example: offset 0.25, current
			// tab 0..100 and next tab 100..250 give an indicator from 25 to 137.5.
			if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
				View nextTab = tabsContainer.getChildAt(currentPosition + 1);
				lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
				lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
			}
			canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
		}

		// underline across the whole strip
		rectPaint.setColor(underlineColor);
		// Drawn after the indicator, so it paints over the indicator's bottom underlineHeight
		// pixels. It spans the tab container, which can be wider than the visible strip.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// dividers between tabs
		dividerPaint.setColor(dividerColor);
		// No divider is drawn after the last tab; each divider runs from dividerPadding below the
		// top to dividerPadding above the bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null) {
				// Scrolls by the same fraction of the current tab's width, so the strip moves
				// smoothly with the pager.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
				// Snaps to the settled page once the pager stops scrolling.
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			// Only the text colours change here; the indicator follows onPageScrolled.
			updateTabStyles();
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Tab layout params are fixed when the tabs are created, so the tabs are rebuilt. Without
		// a pager the flag is only stored for the next rebuild.
		if (pager != null) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Colours and heights are read only in onDraw, so a redraw is enough.
	 */
	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	/**
	 * @param textSizePx text size in pixels
	 */
	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		// Reapplies size and colours to the existing tabs without rebuilding them.
		updateTabStyles();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}
}
