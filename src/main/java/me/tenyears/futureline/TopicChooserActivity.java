/*
 * Lets the user pick a topic, reusing the topic list screen with its own adapter and list styling.
 * It is opened for a result with request code 6. On a fresh load, before the base class shows the
 * page, it labels one already-joined topic as recent and one other as hot.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.adapters.TopicChooserAdapter;
import me.tenyears.futureline.beans.Topic;

public class TopicChooserActivity extends TopicListActivity {

    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, TopicChooserActivity.class);
        currentActivity.startActivityForResult(intent, 6);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }
	
	@Override
	protected void initListView() {
        ListView listView = refreshView.getListView();
		topicList = new ArrayList<Topic>();
		adapter = new TopicChooserAdapter(this, topicList);
        listView.setDivider(ResourceUtil.getDrawable(this, R.drawable.grey_divider));
        listView.setDividerHeight(1);
        listView.setSelector(ResourceUtil.getDrawable(this, R.color.transparent));
        listView.setBackgroundColor(ResourceUtil.getColor(this, R.color.main_grey_bg));
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
	}

    /**
     * 在服务端返回的数据 加两个类型 分别为 最近参与 和 热门话题
     */
    @Override
    protected void refreshTopics(List<Topic> list, boolean isAdd, boolean hasMore) {

        // Only a first page (isAdd false) is labelled. The loop keeps the first involved topic and
        // stops at the first uninvolved one. With [joined A, joined B, other C, other D], A is
        // marked recent and C hot. If the first item is uninvolved, recentTopic stays null and no
        // labels are set.
        if (!isAdd){
            Topic recentTopic = null;
            Topic hotTopic = null;
            for (Topic topic : list) {
                if (topic.isInvolved() && recentTopic == null) {
                    recentTopic = topic;
                } else if (!topic.isInvolved()) {
                    hotTopic = topic;
                    break;
                }
            }
            if (recentTopic != null && hotTopic != null) {
                recentTopic.setCategory(ResourceUtil.getString(this, R.string.recent_participation));
                hotTopic.setCategory(ResourceUtil.getString(this, R.string.hot_topic));
            }
        }
        super.refreshTopics(list, isAdd, hasMore);
    }

    @Override
	protected int getTitleResId() {
		return R.string.topic;
	}

	@Override
	protected int getPageLimit() {
		return 50;
	}

    @Override
    protected String getTypeForLoad() {
        return "4";
    }
}
