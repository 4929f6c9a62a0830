/*
 * Shows a paged carousel of recommended dreams, four cards per page and at most three pages, with
 * a row of indicator dots under it. load requests the "dreams" discover action and, on success,
 * runs onDataLoaded on the UI thread. onDataLoaded replaces dataList, rebuilds one dot per page
 * and installs a fresh DataPagerAdapter. The adapter inflates pages on demand, fills each card
 * through fillCard and records card views in cardMap by data id, so onDreamChanged can refill a
 * visible card in place or reload the module after a deletion. Subclasses swap the title, page
 * layout, request and card filling through the protected and public methods they override.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.HotDreamActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * Discovery hot dreams;
 */
public class DiscoveryDreamView extends LinearLayout {

	/**
	 * Items from the latest load; the adapter reads them by index as position * 4 + card slot, so
	 * only the first twelve are ever shown.
	 */
	protected List<RootObject> dataList;
	protected PagerAdapter adapter;
	/**
	 * Maps a data id to the card view that currently shows it. Entries are added in
	 * instantiateItem, removed in destroyItem and cleared on every reload; a repeated id keeps
	 * only the last card put.
	 */
	protected Map<Integer, View> cardMap;

	private ViewPager viewPager;
	private RadioGroup radioGroup;
	private View emptyView;

	public DiscoveryDreamView(Context context) {
		super(context);
		init();
	}

	public DiscoveryDreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from both constructors; inflating with attachToRoot true makes this view the root, so
	 * the found children are its own descendants.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		Context context = getContext();

		View layout = LayoutInflater.from(context).inflate(R.layout.discovery_dream_view, this, true);

		final DiscoveryModuleTitle moduleTitle = (DiscoveryModuleTitle) layout.findViewById(R.id.moduleTitle);
		viewPager = (ViewPager) layout.findViewById(R.id.dreamViewPager);
		radioGroup = (RadioGroup) layout.findViewById(R.id.dreamRadioGroup);
		emptyView = layout.findViewById(R.id.emptyView);

		cardMap = new HashMap<Integer, View>();
		dataList = new ArrayList<RootObject>();
		// Keeps the checked dot in step with the shown page, which needs a radio child for every
		// page position; onDataLoaded adds exactly one per page.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				radioGroup.check(radioGroup.getChildAt(position).getId());
			}
		});
		// Called from the constructor, so an override runs before any subclass field initializers.
		initTitle(moduleTitle);
	}

	/**
	 * Init the title for dream, dreamer module.
	 * @param moduleTitle
	 */
	protected void initTitle(DiscoveryModuleTitle moduleTitle) {
		moduleTitle.initTitle(
				R.drawable.icon_discovery_favorite,
				R.string.recommended_dream, CommonUtil.dp2pxInt(getContext(), 7));
		moduleTitle.setOnMoreClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view must live in an Activity context for this cast to hold.
				HotDreamActivity.startActivity((Activity) getContext());
			}
		});
	}

	/**
	 * Only the success path touches the views and the listener; the listener may be null, as
	 * onDreamChanged passes when it reloads.
	 */
	public void load(final DiscoveryFragment.OnDataLoadedListener listener) {
		final Context context = getContext();
		ActionProperty actionProperty = new ActionProperty(
				context, R.xml.action_discover, "dreams");
		actionProperty.fillArgumentValues(
				RuntimeInfo.getToken(context),// token;
				null,
				"0",
				"0",
				null,
				"1",
				null
			);
		ApiAction<List<RootObject>> action = new ApiAction<List<RootObject>>(
				context, actionProperty,
				new ApiAction.OnSuccessListener<List<RootObject>>() {
			@Override
			public void onSuccess(ApiAction<List<RootObject>> action,
					final ApiResponse<List<RootObject>> response) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDataLoaded(response.getData());
						if (listener != null) {
							listener.onDataLoaded(DiscoveryDreamView.this);
						}
					}
				});
			}
		}, null);
		action.setShowErrorInfo(false);
		// The response is parsed as a list of Dream, which is what the cast in fillCard requires
		// of every item.
		action.execute(new TypeReference<ApiResponse<List<Dream>>>() {});
	}

	/**
	 * Touches views, so it must run on the UI thread. newDataList must not be null, since addAll
	 * rejects it. Old dots and card mappings are dropped first because every old page is discarded
	 * with the old adapter.
	 */
	protected void onDataLoaded(List<RootObject> newDataList) {
		emptyView.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		radioGroup.clearCheck();
		radioGroup.removeAllViews();
		cardMap.clear();

		dataList.clear();
		dataList.addAll(newDataList);
		Context context = getContext();

		// For example 10 items give 3 pages and 3 dots; an empty list gives none and leaves no dot
		// checked.
		int pageCount = getPageCount();
		int radioSize = CommonUtil.dp2pxInt(context, 4.5f);
		int radioMargin = CommonUtil.dp2pxInt(context, 3);
		for (int i = 0; i < pageCount; i++) {
			RadioButton radio = new RadioButton(context);
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(radioSize, radioSize);
			lp.rightMargin = radioMargin;
			lp.leftMargin = radioMargin;
			radio.setLayoutParams(lp);
			radio.setBackgroundResource(R.drawable.grey_navi_radio_circle_bg);
			// The dots only indicate position: no button image, not clickable and disabled, so
			// taps cannot change the selection.
			radio.setButtonDrawable(null);
			radio.setClickable(false);
			radio.setEnabled(false);
			radioGroup.addView(radio);
		}
		if (pageCount > 0) {
			((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
		}
		// Assigning the field here is what later lets onDreamChanged tell that a load has
		// completed.
		viewPager.setAdapter(adapter = new DataPagerAdapter());
	}

	/**
	 * Get page count for dream or dreamer, most 12 dreams and dreamers in total.
	 * @return
	 */
	private int getPageCount() {
		// Float division lets ceil see the fraction: 5 items give 1.25, so 2 pages; 20 items give
		// 5, capped at 3.
		return Math.min((int) Math.ceil((float)dataList.size() / 4), 3);
	}

	protected int getPageResId() {
		return R.layout.discovery_dream_page;
	}

	private class DataPagerAdapter extends PagerAdapter {
		/**
		 * Must match the four card ids looked up in each page and the divisor used in
		 * getPageCount.
		 */
		private final int PAGE_SIZE = 4;// page size = 4;

		@Override
		public int getCount() {
			return getPageCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page is removed before its ids are unmapped. A hidden card has no tag, so
			// toString throws and the catch ends the loop; hidden cards always follow filled ones,
			// so every filled card is unmapped first.
			View page = (View)object;
			View[] cards = {
					page.findViewById(R.id.card1),
					page.findViewById(R.id.card2),
					page.findViewById(R.id.card3),
					page.findViewById(R.id.card4),
			};
			container.removeView(page);
			try {
				for (View card : cards) {
					int dataId = Integer.parseInt(card.getTag().toString());
					cardMap.remove(dataId);
				}
			} catch (Throwable e) {
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());

			// Inflated without a parent, so it is added to the container explicitly below.
			View page = inflater.inflate(getPageResId(), null);
			View[] cards = {
					page.findViewById(R.id.card1),
					page.findViewById(R.id.card2),
					page.findViewById(R.id.card3),
					page.findViewById(R.id.card4),
			};

			int dreamCount = dataList.size();
			// Example with 10 items: page 0 gets 10 and shows 4; page 2 gets 10 - 8 = 2, and 2 / 4
			// is 0, so 2 % 4 = 2 cards show and the last two are hidden.
			int displayViewCount = dreamCount - position * PAGE_SIZE;
			if (displayViewCount / PAGE_SIZE > 0) {
				displayViewCount = PAGE_SIZE;
			} else {
				displayViewCount = displayViewCount % PAGE_SIZE;
			}

			container.addView(page);

			for (int i = 0; i < PAGE_SIZE; i++) {
				if (i < displayViewCount) {
					RootObject data = dataList.get(position * PAGE_SIZE + i);
					fillCard(cards[i], data);
					// The id tag lets destroyItem find and remove this card's cardMap entry.
					cards[i].setTag(data.getId());
					cardMap.put(data.getId(), cards[i]);
				} else {
					cards[i].setVisibility(View.GONE);
				}
			}
			return page;
		}
	}

	/**
	 * Fill the discovery dream card's UI;
	 * @param convertView
	 * @param data
	 */
	protected void fillCard(View convertView, RootObject data) {
		final Context context = getContext();
		// Every item must be a Dream, or this cast throws.
		final Dream dream = (Dream) data;
		TextView dreamStatus = (TextView) convertView.findViewById(R.id.dreamStatus);
		TextView dreamTitle = (TextView) convertView.findViewById(R.id.dreamTitle);
		TextView dreamTime = (TextView) convertView.findViewById(R.id.dreamTime);
		TextView dreamSummary = (TextView) convertView.findViewById(R.id.dreamSummary);
		ImageView imgDream = (ImageView) convertView.findViewById(R.id.imgDream);

		dreamTitle.setText(dream.getTitle());
		dreamTime.setText(TenYearsUtil.getDreamTimeInterval(context, dream));
		dreamSummary.setText(dream.getText());
		ResourceUtil.loadImage(imgDream, dream.getImage(), 0, 0);
		dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(context, dream.getStatus(), true));
		TenYearsConst.FutureResult result = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
		int color = result.getColor();
		// One radius repeated for all eight values, an x and y pair for each corner, rounds all
		// four corners of the status badge equally.
		float r = CommonUtil.dp2pxInt(context, 10);
		float[] radii = {r, r, r, r, r, r, r, r};
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
		background.getPaint().setColor(color);
		CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, background);

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DreamHomeActivity.startActivity((Activity) context, dream, true);
			}
		});
	}

	/**
	 * Notify the module that some dream has changed, modified or deleted;
	 * @param changedDream
	 * @param deleted
	 */
	public synchronized void onDreamChanged(Dream changedDream, boolean deleted) {
		// Does nothing before the first load. Only Dream items with the same id match. An edit
		// keeps the stored moods by copying them onto changedDream, replaces the list entry and
		// refills the card; a deletion leaves the list alone and reloads the whole module, so
		// pages and dots are rebuilt from the server.
		if (adapter != null) {
			int index = 0, targetIndex = -1;
			for (RootObject data : dataList) {
				if (data instanceof Dream && (data.getId() == changedDream.getId())) {
					targetIndex = index;
					if (deleted)
						break;
					else {
						changedDream.setMoods(((Dream)data).getMoods());
						dataList.set(index, changedDream);
						break;
					}
				}
				index++;
			}
			if (targetIndex >= 0) {
				if (deleted) {
					load(null);
				} else {
					// No card is mapped when its page is not instantiated; that page is filled
					// from dataList, which already holds changedDream, when it is next created.
					View cardView = cardMap.get(changedDream.getId());
					if (cardView != null) {
						fillCard(cardView, changedDream);
					}
				}
			}
		}
	}

}
