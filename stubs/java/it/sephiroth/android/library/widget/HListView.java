/*
 * Stand-in for it.sephiroth.android.library.widget.HListView (the HListView library), which no
 * registry serves: a horizontal list over a ListAdapter. Header views, the adapter's rows and
 * footer views are laid out from left to right with getDividerWidth() pixels between rows, and
 * the rows are rebuilt whenever the adapter's data changes. The divider width comes from the
 * layout attribute hlv_dividerWidth when the app declares it.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {
	private final LinearLayout rowParent;
	private final List<View> headerViews = new ArrayList<View>();
	private final List<View> footerViews = new ArrayList<View>();
	/** Views made by the adapter, by position, offered back as convertView on the next rebuild. */
	private final List<View> rowViews = new ArrayList<View>();
	private ListAdapter adapter;
	private int dividerWidth;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildRows();
		}

		@Override
		public void onInvalidated() {
			rowViews.clear();
			rebuildRows();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int attr = context.getResources().getIdentifier("hlv_dividerWidth", "attr", context.getPackageName());
		if (attrs != null && attr != 0) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
			dividerWidth = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}
		rowParent = new LinearLayout(context);
		rowParent.setOrientation(LinearLayout.HORIZONTAL);
		rowParent.setGravity(Gravity.CENTER_VERTICAL);
		addView(rowParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void addHeaderView(View view) {
		headerViews.add(view);
		rebuildRows();
	}

	public void addFooterView(View view) {
		footerViews.add(view);
		rebuildRows();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		rowViews.clear();
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		rebuildRows();
	}

	public int getDividerWidth() {
		return dividerWidth;
	}

	public void setDividerWidth(int dividerWidth) {
		this.dividerWidth = dividerWidth;
		rebuildRows();
	}

	private void rebuildRows() {
		rowParent.removeAllViews();
		GradientDrawable divider = new GradientDrawable();
		divider.setColor(0x00000000);
		divider.setSize(dividerWidth, 1);
		rowParent.setDividerDrawable(divider);
		rowParent.setShowDividers(dividerWidth > 0 ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
		List<View> rows = new ArrayList<View>(headerViews);
		int count = adapter == null ? 0 : adapter.getCount();
		List<View> made = new ArrayList<View>();
		for (int i = 0; i < count; i++) {
			// With several row types a row could come back to a position of another type, so
			// rows are only reused when the adapter has one type.
			View convertView = i < rowViews.size() && adapter.getViewTypeCount() == 1 ? rowViews.get(i) : null;
			View row = adapter.getView(i, convertView, rowParent);
			made.add(row);
			rows.add(row);
		}
		rowViews.clear();
		rowViews.addAll(made);
		rows.addAll(footerViews);
		for (View row : rows) {
			if (row.getParent() instanceof ViewGroup)
				((ViewGroup) row.getParent()).removeView(row);
			ViewGroup.LayoutParams source = row.getLayoutParams();
			LinearLayout.LayoutParams lp;
			if (source instanceof LinearLayout.LayoutParams) {
				lp = (LinearLayout.LayoutParams) source;
			} else if (source instanceof ViewGroup.MarginLayoutParams) {
				lp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) source);
			} else if (source != null) {
				lp = new LinearLayout.LayoutParams(source);
			} else {
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			rowParent.addView(row, lp);
		}
	}
}
