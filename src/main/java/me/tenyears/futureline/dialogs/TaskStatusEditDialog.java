/*
 * Sends a mood edit request with a new status and an optional deadline. Only after the server
 * reports success does it copy both onto the local Mood and broadcast a feed rebuilt from it. The
 * Mood passed to the constructor is shared with the success callback and changed in place.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

public class TaskStatusEditDialog extends StatusEditDialog {
    private Mood mood;

    public TaskStatusEditDialog(Activity activity, Mood mood, String title) {
        super(activity, title);
        this.mood = mood;
    }

    @Override
    protected void doEdit(final int status, final long deadline) {
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_mood_edit);
        // A deadline of 0 or less means none was chosen, so the reminder argument stays null
        // instead of becoming the string "0".
        String reminderTime = null;
        if (deadline > 0L) {
            reminderTime = String.valueOf(deadline);
        }
        // Arguments fill the action template in order, and the two nulls leave those positions
        // without a value.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(mood.getId()), null, null,
                reminderTime, String.valueOf(status));
        ApiAction<Object> action = new ApiAction<Object>(activity, actionProperty,
                new ApiAction.OnSuccessListener<Object>() {

                    @Override
                    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
                        // Same rule as the request: a non-positive deadline keeps the mood's
                        // existing deadline.
                        if (deadline > 0L) {
                            mood.setDeadline(deadline);
                        }
                        mood.setStatus(status);
                        Feed feed = Feed.createFeed(mood);
                        // notify the feeds list that the status has changed
                        Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
                        broadcastData.putExtra("feed", feed);
                        // Tags the broadcast with the sending activity's class name so receivers
                        // can tell where it came from.
                        broadcastData.putExtra("broadcast_source", activity.getClass().getName());
                        activity.sendBroadcast(broadcastData);
                    }
                }, null);
        // The anonymous TypeReference subclass keeps the generic ApiResponse<Object> type at
        // runtime so fastjson can parse the response into it.
        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }
}
