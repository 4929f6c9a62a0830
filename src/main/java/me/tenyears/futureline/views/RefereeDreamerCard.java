/*
 * A card stack of CardSlidePanel that shows each user on a RefereeDreamerCardItemView.
 * createCardView and bindCard are overridden as a pair: the base bindCard casts to CardItemView,
 * and the cast here expects the view made by this createCardView.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.tenyears.futureline.beans.User;

/**
 * CardSlidePanel of recommended dreamers, shown as RefereeDreamerCardItemView cards.
 */
public class RefereeDreamerCard extends CardSlidePanel {

	public RefereeDreamerCard(Context context) {
		super(context);
	}

	public RefereeDreamerCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createCardView() {
		return new RefereeDreamerCardItemView(getContext());
	}

	@Override
	protected void bindCard(View cardView, User user) {
		((RefereeDreamerCardItemView) cardView).fillData(user);
	}
}
