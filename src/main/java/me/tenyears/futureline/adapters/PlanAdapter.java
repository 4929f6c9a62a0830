/*
 * Feeds a list with a dream's plans, one row per plan, grouped under date headers.
 * notifyDataSetChanged sorts the shared plan list in place and rebuilds showDeadlineMap, which
 * marks the first plan of each deadline day. getView inflates or reuses a row, sets its edge
 * padding and hands binding to ViewHolder.refreshUI, which reads that map to show or hide the
 * header. Taps, and for selfDream long presses and status taps, act only once a dream has been
 * set. The map must be rebuilt after the list is filled and before rows are drawn, since every
 * bound plan needs an entry.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.consts.TenYearsConst.FutureResult;
import me.tenyears.futureline.dialogs.PlanStatusEditDialog;
import me.tenyears.futureline.utils.TenYearsUtil;

public class PlanAdapter extends BaseAdapter {
	
	private Activity activity;
	private List<Plan> planList;
	/**
	 * Plan id to whether its row shows the date header; because it is keyed by id, plans sharing
	 * an id share one entry and the last write wins.
	 */
	private Map<Integer,Boolean> showDeadlineMap;
	private Dream dream;
	/**
	 * When true, rows also get a long-press menu and, for unfinished plans, a clickable status
	 * button.
	 */
	private boolean selfDream;
	
	/**
	 * The given list is stored as is and later sorted in place, and no grouping exists until
	 * notifyDataSetChanged runs.
	 */
	public PlanAdapter(Activity activity, List<Plan> planList){
		this.activity = activity;
		this.planList = planList;
		showDeadlineMap = new HashMap<Integer, Boolean>();
	}
	
	@Override
	public int getCount() {
		return planList.size();
	}

	@Override
	public Object getItem(int position) {
		return planList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, which shift whenever the list is re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null){
			holder = new ViewHolder();
			// Inflated against the parent without attaching, so the layout's params apply and the
			// list adds the row itself.
			convertView = LayoutInflater.from(activity).inflate(R.layout.plan_item, parent, false);
			
			holder.dateView = convertView.findViewById(R.id.dateView);
			holder.contentView = convertView.findViewById(R.id.contentView);
			holder.yearMonthView = convertView.findViewById(R.id.yearMonthView);
			holder.btnStatus = (ImageButton) convertView.findViewById(R.id.btnStatus);

			holder.txtDayOfMonth = (TextView) convertView.findViewById(R.id.txtDayOfMonth);
			holder.txtDayOfWeek = (TextView) convertView.findViewById(R.id.txtDayOfWeek);
			holder.txtYearMonth = (TextView) convertView.findViewById(R.id.txtYearMonth);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The first row gets 6dp on top and the last 6dp at the bottom, inner edges 3dp, so two
		// adjoining rows are also 6dp apart; a single row gets 6dp on both sides.
		int paddingTop = CommonUtil.dp2pxInt(activity, position == 0?6:3);
		int paddingBottom = CommonUtil.dp2pxInt(activity, position == this.getCount() - 1?6:3);
		
		convertView.setPadding(convertView.getPaddingLeft(), paddingTop,  
				convertView.getPaddingRight(), paddingBottom);  
		
		holder.refreshUI(position);
		
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// An empty list skips regrouping and keeps the old map, which no row will read.
		if(!planList.isEmpty()){
			resetGroup();
		}
		
		super.notifyDataSetChanged();
	}
	
	private void resetGroup() {
		
		showDeadlineMap.clear();
		
		// Later deadlines first, plans without a deadline first of all; same deadline by timestamp
		Collections.sort(planList, new Comparator<Plan>() {
			@Override
			public int compare(Plan o1, Plan o2) {
				int compareResult = 0;
				long ddl1 = o1.getDeadline();
				long ddl2 = o2.getDeadline();
				// Example: deadlines 100 and 200 give r = 100 > 0, so o1 sorts after o2; with o1
				// at 100 and o2 at 0, r is nonzero, ddl2 is 0, the result is 1 and o2 leads.
				long r = ddl2 - ddl1;
				
				if(r == 0){
					long time1 = o1.getTimestamp();
					long time2 = o2.getTimestamp();
					long r2 = time1 - time2;
					
					// Only the sign of the long difference is returned, so a large gap cannot wrap
					// when narrowed to int.
					compareResult = (r2 > 0)?1:((r2 < 0)?-1:0);
				}else{
					if(ddl1 == 0 || ddl2 == 0){
						compareResult = (ddl2 == 0)?1:-1;
					}else {
						compareResult = (r > 0)?1:((r < 0)?-1:0);
					}
				}
				
				return compareResult;
			}
		});
		
		// Only the first plan of each day shows the date header
		Map<Long, List<Plan>> dayPlanMap = new HashMap<Long, List<Plan>>();
		
		for(Plan plan : planList){
			// Deadlines are in seconds. This is a day count since the epoch in the device's time
			// zone, matching the dates shown in the headers. The sort keeps each day's plans
			// adjacent, so the first one met is the top row. All plans without a deadline share
			// one day and one header.
			long ddlMillis = plan.getDeadline() * 1000;
			// Example: a deadline of 86400 seconds in a zone eight hours ahead gives 86,400,000 +
			// 28,800,000 = 115,200,000 ms, and integer division by 86,400,000 yields day 1.
			long day = (ddlMillis + TimeZone.getDefault().getOffset(ddlMillis)) / 86400000;
			List<Plan> dayPlans = dayPlanMap.get(day);
			if(dayPlans == null){
				dayPlans = new ArrayList<Plan>();
				dayPlanMap.put(day,dayPlans);
				
				showDeadlineMap.put(plan.getId(), true);
			}else{
				showDeadlineMap.put(plan.getId(), false);
			}
			dayPlans.add(plan);
		}
	}

	private class ViewHolder{
		
		private View dateView;
		private View contentView;
		private TextView txtDayOfMonth;
		private TextView txtDayOfWeek;
		private View yearMonthView;
		private TextView txtYearMonth;
		
		private TextView txtTitle;
		private TextView txtStatus;
		private ImageButton btnStatus;
		
		private void refreshUI(final int position){

			// Rows are recycled, so header visibility, status line, title, icon and tap listener
			// are all set again for the plan at this position.
			final Plan plan = planList.get(position);
			FutureResult futureResult = FutureResult.getResultByStatus(plan.getStatus());
			int color = futureResult.getColor();
			
			// The map entry is unboxed, so this plan must have been grouped by the last
			// notifyDataSetChanged.
			if(showDeadlineMap.get(plan.getId())){
				dateView.setVisibility(View.VISIBLE);
				
				resetDate(plan);
			}else{
				dateView.setVisibility(View.GONE);
			}
			
			// Only delayed and failed plans show a status line, tinted with the result's color.
			if(futureResult == FutureResult.Delayed || futureResult == FutureResult.Failed){
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setTextColor(color);
				txtStatus.setText(TenYearsUtil.getFutureStatusInfo(activity, plan.getStatus(), false));
			}else{
				txtStatus.setVisibility(View.GONE);
			}
			
			txtTitle.setText(plan.getTitle());
			btnStatus.setImageResource(futureResult.getPlanIcon());
			
			contentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a dream the tap does nothing; the dream is attached to the plan
					// before it is wrapped in a feed for the detail screen.
					if(dream != null){
						plan.setDream(dream);
						
						Feed feed = Feed.createFeed(plan);
						FeedDetailActivity.startActivity(activity, feed, true);
					}
				}
			});
			
			if(selfDream){
				contentView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if(dream != null){
							plan.setDream(dream);
							Feed feed = Feed.createFeed(plan);
							// Returning true consumes the long press so the tap listener does not
							// fire as well.
							new OpenFeedMenuAction(activity, feed, null).open();
							return true;
						}
						
						return false;
					}
				});
				
				// Succeeded and failed plans lose the status button's listener and clickability;
				// any other result opens the status edit dialog.
				if(futureResult == FutureResult.Succeed || futureResult == FutureResult.Failed){
					btnStatus.setOnClickListener(null);
					btnStatus.setClickable(false);
				}else{
					btnStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dream != null){
								plan.setDream(dream);
								new PlanStatusEditDialog(activity,plan,null).show();
							}
						}
					});
				}
			}
		}

		private void resetDate(Plan plan) {
			// Deadlines are in seconds, hence the factor of 1000; Calendar.getInstance uses the
			// device time zone, as the grouping does.
			long ddl = plan.getDeadline();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ddl * 1000);

			// Zero means no deadline: a smaller grey label, lifted 3dp, and no year-month line.
			if(ddl == 0){
				txtDayOfMonth.setTextColor(ResourceUtil.getColor(activity,R.color.all_a));
				txtDayOfMonth.setTextSize(15);
				txtDayOfMonth.setTranslationY(CommonUtil.dp2pxInt(activity, 3));
				txtDayOfMonth.setText(R.string.no_deadline);
				
				yearMonthView.setVisibility(View.GONE);
			}else if(CommonUtil.isToday(cal)){
				txtDayOfMonth.setTextColor(ResourceUtil.getColor(activity,R.color.main_blue));
				txtDayOfMonth.setTextSize(24);
				txtDayOfMonth.setTranslationY(CommonUtil.dp2pxInt(activity, 1.5f));
				txtDayOfMonth.setText(R.string.today);
				
				txtYearMonth.setText(TenYearsUtil.getLongDateFormat(activity).format(cal.getTime()));
				yearMonthView.setVisibility(View.VISIBLE);
			}else{
				SimpleDateFormat dayFormat = new SimpleDateFormat(ResourceUtil.getString(activity, R.string.day_format));
				SimpleDateFormat ymformat = new SimpleDateFormat(ResourceUtil.getString(activity, R.string.year_month_format));
				txtDayOfMonth.setTextColor(ResourceUtil.getColor(activity,R.color.all_4));
				txtDayOfMonth.setTextSize(29);
				txtDayOfMonth.setTranslationY(0);

				txtDayOfMonth.setText(dayFormat.format(cal.getTime()));
				
				txtYearMonth.setText(ymformat.format(cal.getTime()));
				yearMonthView.setVisibility(View.VISIBLE);
			}
			
			txtDayOfWeek.setText(TenYearsUtil.getDayOfWeekName(activity,cal));
		}
	}
	
	public Dream getDream() {
		return dream;
	}
	
	public void setDream(Dream dream) {
		this.dream = dream;
	}

	public boolean isSelfDream() {
		return selfDream;
	}

	public void setSelfDream(boolean selfDream) {
		this.selfDream = selfDream;
	}
	
}
