/*
 * Opens the screen a topic points at, chosen by its target type. A topic can lead to a dream's
 * home page, a person's page, a web page or a topic home. For moods, articles and plans, the item
 * is first fetched from the API and its detail screen opens only on success. The activity and
 * topic are fixed at construction, and forward() reads the target id, type and URL from the topic
 * when it is called.
 */
package me.tenyears.futureline.utils;

import android.app.Activity;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TopicHomeActivity;
import me.tenyears.futureline.beans.Article;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Topic;

public class TopicForwarder {

    private Activity activity;
    private Topic topic;

    public TopicForwarder(Activity activity, Topic topic) {
        this.activity = activity;
        this.topic = topic;
    }


    public void forward() {
        int targetId = topic.getTargetId();
        // Types 1 to 5 and 8 have their own screens; 0, 6, 7 and any unknown type fall back to the
        // topic home.
        switch (topic.getTargetType()) {
            case 1:  // Dreams.
                Dream dream = new Dream();
                dream.setId(targetId);
                // The dream carries only its id and is flagged as holding only its id.
                dream.setIdOnly(true);
                DreamHomeActivity.startActivity(activity, dream, true);
                break;

            case 2:  // Feeds.
                toFeedDetail(targetId, "moodDetail", new TypeReference<ApiResponse<Mood>>() {});
                break;

            case 3:
                toFeedDetail(targetId, "articleDetail", new TypeReference<ApiResponse<Article>>() {});
                break;

            case 4:
                toFeedDetail(targetId, "planDetail", new TypeReference<ApiResponse<Plan>>() {});
                break;

            case 5:
                PersonalActivity.startActivity(activity, targetId);
                break;

            case 8:
                CommonUtil.startWebBrowser(activity, topic.getTargetUrl());
                break;

            case 0:
            case 6:
            case 7:  // Special topic.
            default:
                TopicHomeActivity.startActivity(activity, topic);
                break;
        }
    }

    private void toFeedDetail(int feedId, String actionName,
                              TypeReference<?> typeReference) {
        ActionProperty actionProperty = new ActionProperty(activity,
                R.xml.action_feed_detail, actionName);
        // Fills the named action from action_feed_detail with the session token and the feed id.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(feedId));

        ApiAction<RootObject> action = new ApiAction<RootObject>(activity,
                actionProperty, new ApiAction.OnSuccessListener<RootObject>() {

            @Override
            public void onSuccess(ApiAction<RootObject> apiAction, ApiResponse<RootObject> response) {
                // The type reference passed to execute sets the bean class the data is parsed
                // into, so one RootObject callback serves moods, articles and plans.
                RootObject object = response.getData();
                // A response without data opens no screen.
                if (object != null) {
                    Feed feed = Feed.createFeed(object);
                    FeedDetailActivity.startActivity(activity, feed, false);
                }
            }
        }, null);
        action.execute(typeReference);
    }
}
