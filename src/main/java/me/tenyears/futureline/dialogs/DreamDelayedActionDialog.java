/*
 * Edits a dream's status and deadline from a notification. doEdit sends an edit request; on
 * success it updates the notification's item in place, fetches the dream's details and tells the
 * optional listener about the changed notification. The detail fetch broadcasts DreamUpdated and
 * FeedUpdated intents tagged with the activity's class name, and it may open the finish-share
 * screen.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.FinishDreamSharePicActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Dream edit action dialog.
 * 
 */
public class DreamDelayedActionDialog extends StatusEditDialog {
	/**
	 * Its item supplies the dream id, and that same item is updated in place after a successful
	 * edit.
	 */
	private Notification notification;

	private OnNotificationChangedListener onNotificationChangedListener;

	public DreamDelayedActionDialog() {
	}

	/**
	 * @param activity
	 *            the activity.
	 */
	public DreamDelayedActionDialog(Activity activity,
			Notification notification,
			OnNotificationChangedListener onNotificationChangedListener) {
		super(activity, ResourceUtil.getString(activity,
				R.string.edit_dream_status));
		this.notification = notification;
		this.onNotificationChangedListener = onNotificationChangedListener;
	}

	@Override
	protected void doEdit(final int status, final long deadline) {
		// The item is captured as final so the success callback changes the very object held by
		// the notification passed to the constructor.
		final Notification.Item item = notification.getItem();
		final String dreamId = String.valueOf(item.getId());

		final ActionProperty actionProperty = new ActionProperty(activity,
				R.xml.action_dream_edit);
		// Values are passed by position and must match the argument order of the action resource.
		// Status and deadline travel as decimal strings, and the unused slots are null.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity),
				dreamId, null, null, null, String.valueOf(deadline), null,
				String.valueOf(status), null);
		// No failure listener is passed, so a failed request leaves the item unchanged and the
		// listener uncalled.
		ApiAction<Object> action = new ApiAction<Object>(activity,
				actionProperty, new ApiAction.OnSuccessListener<Object>() {
					@Override
					public void onSuccess(ApiAction<Object> action,
							ApiResponse<Object> response) {
						// Local state changes only after the server has accepted the edit. A fresh
						// copy of the dream is then requested for the broadcasts.
						item.setDeadline(deadline);
						item.setStatus(status);
						onDreamStatusChanged(dreamId);
						
						if(onNotificationChangedListener != null){
							onNotificationChangedListener.onNotificationChanged(notification);
						}
					}
				}, null);
		action.execute(new TypeReference<ApiResponse<Object>>() {
		});
	}

	/**
	 * Loads the dream through the dreamDetail entry of the feed-detail action and spreads the
	 * result. Both broadcasts carry the source activity's class name, and the feed broadcast wraps
	 * the same dream through Feed.createFeed.
	 */
	private void onDreamStatusChanged(String dreamId) {
		ActionProperty actionProperty = new ActionProperty(activity,
				R.xml.action_feed_detail, "dreamDetail");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity),
				dreamId);
		ApiAction<Dream> action = new ApiAction<Dream>(activity,
				actionProperty, new ApiAction.OnSuccessListener<Dream>() {
					@Override
					public void onSuccess(ApiAction<Dream> action,
							ApiResponse<Dream> response) {
						Dream dream = response.getData();
						// broadcast Dream Updated
						Intent broadcastData = new Intent(
								TenYearsConst.BroadcastAction.DreamUpdated.name());
						broadcastData.putExtra("dream", dream);
						broadcastData.putExtra("broadcast_source",
								activity.getClass().getName());
						activity.sendBroadcast(broadcastData);
						
						// broadcast Feed Updated
						broadcastData = new Intent(
								TenYearsConst.BroadcastAction.FeedUpdated.name());
						broadcastData.putExtra("feed", Feed.createFeed(dream));
						broadcastData.putExtra("broadcast_source",
								activity.getClass().getName());
						activity.sendBroadcast(broadcastData);
						
						// The status of the fetched dream, not the value that was sent, decides
						// whether the share-picture screen opens.
						if(dream.getStatus() == 0){
							FinishDreamSharePicActivity.startActivity(activity, dream);
						}
					}
				}, null);
		action.execute(new TypeReference<ApiResponse<Dream>>() {
		});
	}
	
	/**
	 * Passing null instead of an implementation is allowed, because the call is guarded.
	 */
	public static interface OnNotificationChangedListener{
		void onNotificationChanged(Notification updatedNotification);
	}
}
