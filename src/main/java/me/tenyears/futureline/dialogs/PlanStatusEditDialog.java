/*
 * Applies a status picked in StatusEditDialog to a plan. For success or failure it opens
 * FinishPlanActivity, where the user enters a note. For a delay it sends the plan-edit request
 * with the new deadline and status. On success it updates the Plan in memory and broadcasts a
 * FeedUpdated intent carrying a fresh Feed. If a notification is attached, it also updates that
 * notification's item and broadcasts NotificationUpdated.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.FinishPlanActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * 目标状态编辑窗口
 * 
 */
public class PlanStatusEditDialog extends StatusEditDialog {
	/** 目标 */
	private Plan plan;
	/** 消息 */
	private Notification notification;

	public PlanStatusEditDialog() {
	}

	public PlanStatusEditDialog(Activity activity, Plan plan, Notification notification) {
		super(activity, ResourceUtil.getString(activity, R.string.edit_plan_status));
		this.plan = plan;
		this.notification = notification;
	}

	@Override
	protected void doEdit(final int status, final long deadline) {
		// StatusEditDialog.onClick only calls doEdit with 0 (succeeded), 1 (failed) or 2
		// (delayed), so the else branch handles only delays.
		if (status == 0 || status == 1) { // 编辑为成功或失败的弹出对话框输入备注
			FinishPlanActivity.startActivity(this.activity, this.plan, this.notification, status);
		} else { // 延期的直接请求服务器
			ActionProperty actionProperty = new ActionProperty(this.activity, R.xml.action_plan_edit);
			// Arguments follow the slot order of action_plan_edit: token, plan id, four unused
			// slots, the deadline in epoch seconds, then the status.
			actionProperty.fillArgumentValues(RuntimeInfo.getToken(this.activity), String.valueOf(this.plan.getId()), null, null, null, null, String.valueOf(deadline), String.valueOf(status));
			ApiAction<Object> action = new ApiAction<Object>(this.activity, actionProperty, new ApiAction.OnSuccessListener<Object>() {

				@Override
				public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
					// Local objects change only inside the success listener, so a request that
					// never succeeds leaves the plan and notification as they were.
					PlanStatusEditDialog.this.plan.setDeadline(deadline);
					PlanStatusEditDialog.this.plan.setStatus(status);
					Feed feed = Feed.createFeed(PlanStatusEditDialog.this.plan);
					Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
					broadcastData.putExtra("feed", feed);
					// The broadcast records this dialog as its sender, so the hosting activity redraws the plan.
					broadcastData.putExtra("broadcast_source", PlanStatusEditDialog.class.getName());
					PlanStatusEditDialog.this.activity.sendBroadcast(broadcastData);
					// The notification is optional; when it is null, only the feed broadcast is
					// sent.
					if (PlanStatusEditDialog.this.notification != null) {
						Notification.Item item = PlanStatusEditDialog.this.notification.getItem();
						item.setDeadline(deadline);
						item.setStatus(status);
						broadcastData = new Intent(TenYearsConst.BroadcastAction.NotificationUpdated.name());
						broadcastData.putExtra("notification", PlanStatusEditDialog.this.notification);
						// This broadcast names the hosting activity's class as its source, while
						// the feed broadcast names this dialog class.
						broadcastData.putExtra("broadcast_source", PlanStatusEditDialog.this.activity.getClass().getName());
						PlanStatusEditDialog.this.activity.sendBroadcast(broadcastData);
					}
				}
			}, null);
			// The anonymous TypeReference subclass keeps the generic type ApiResponse<Object>
			// available at runtime for fastjson to parse the response.
			action.execute(new TypeReference<ApiResponse<Object>>() {
			});
		}
	}

	public Plan getPlan() {
		return plan;
	}

	public void setPlan(Plan plan) {
		this.plan = plan;
	}
}
