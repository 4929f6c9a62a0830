/*
 * Lists topics for picking one: each row shows the topic's tag, display name and optional category
 * label, and a tap hands the chosen topic back to the calling screen as the activity result, then
 * finishes the activity. getView inflates or reuses a row and refreshUI fills it.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.utils.TenYearsUtil;

public class TopicChooserAdapter extends BaseAdapter {

	private List<Topic> topicList;
	private Activity activity;
	
	public TopicChooserAdapter(Activity activity ,List<Topic> topicList){
		this.activity = activity;
		// The list is used as given; getCount and getView read it directly, so changes to it need
		// a notifyDataSetChanged.
		this.topicList = topicList;
	}
	
	@Override
	public int getCount() {
		return topicList.size();
	}

	@Override
	public Object getItem(int position) {
		return topicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.simple_topic_item, parent, false);
			
			holder.topicView = convertView.findViewById(R.id.topicView);
			holder.topLabel = (TextView) convertView.findViewById(R.id.topLabel);
			holder.txtType = (TextView) convertView.findViewById(R.id.txtTopicType);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTopicTitle);
			
			// Styling is applied once at inflation and recycled rows keep it, so refreshUI only
			// sets content and the listener.
			holder.topicView.setBackgroundResource(R.drawable.white_item_bg);
			holder.topicView.getLayoutParams().height = CommonUtil.dp2pxInt(activity, 44);
			
			holder.txtType.setTextSize(15);
			holder.txtTitle.setTextColor(ResourceUtil.getColor(activity,R.color.black));
			holder.txtTitle.setTextSize(16);
			holder.txtTitle.setPadding(CommonUtil.dp2pxInt(activity, 8), 0, CommonUtil.dp2pxInt(activity, 10), 0);
			
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the list's width and
			// takes its content's height.
			convertView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.refreshUI(position);
		return convertView;
	}
	
	private class ViewHolder{
		
		private View topicView;
		private TextView topLabel;
		
		private TextView txtType;
		private TextView txtTitle;
		
		private void refreshUI(int position){
			final Topic topic = topicList.get(position);
			String topicCategory = topic.getCategory();
			
			txtType.setText(TenYearsUtil.getTopicTag(activity ,topic));
			txtTitle.setText(TenYearsUtil.getTopicDisplayName(activity, topic));
			
			// The listener is replaced on every bind so a recycled row returns its current topic,
			// sent under the extra key "topic" with RESULT_OK.
			topicView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("topic", topic);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			});
			
			// Null and empty categories both hide the label; otherwise the category text is shown
			// as is.
			if(topicCategory == null || topicCategory.isEmpty()){
				topLabel.setVisibility(View.GONE);
			}else{
				topLabel.setText(topicCategory);
				topLabel.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
}
