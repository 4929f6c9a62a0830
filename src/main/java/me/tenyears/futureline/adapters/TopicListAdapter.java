/*
 * Adapts a list of topics for a ListView. A recycled row keeps its ViewHolder in its tag, and
 * refreshUI sets the title, the tag text and the cover from the topic at that position. Each row
 * also gets its own click listener, rebuilt on every bind, which hands its topic to
 * TopicForwarder.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.utils.TopicForwarder;

/**
 * Topic (or special) rows with cover, tag and title. Tapping a row opens what the topic points
 * to.
 */
public class TopicListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Topic> topicList;

	public TopicListAdapter(Activity activity, List<Topic> topicList) {
		this.activity = activity;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.topic_list_item, parent, false);
			holder = new ViewHolder();
			holder.imgCover = (ImageView) convertView.findViewById(R.id.imgCover);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtTag = (TextView) convertView.findViewById(R.id.txtTag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row view is passed in so that the click listener can be attached to the whole row.
		holder.refreshUI(topicList.get(position), convertView);
		return convertView;
	}

	private class ViewHolder {
		private ImageView imgCover;
		private TextView txtTitle, txtTag;

		private void refreshUI(final Topic topic, View convertView) {
			txtTitle.setText(TenYearsUtil.getTopicDisplayName(activity, topic));
			txtTag.setText(TenYearsUtil.getTopicTag(activity, topic));
			ResourceUtil.loadImage(imgCover, topic.getImage(), 0, 0);
			// The listener is replaced on each bind so that a recycled row does not open the topic
			// it showed before; topic is final so the anonymous listener can capture it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new TopicForwarder(activity, topic).forward();
				}
			});
		}
	}
}
