/*
 * Opens an action menu for one feed and carries out the action the user picks. open() asks
 * getShowType which mode applies: the owner gets a reusable menu dialog, anyone else with a
 * Shareable shares at once, and otherwise nothing happens. Each dialog calls back into
 * initChildren to wire its buttons to this object and into afterCreated to set texts, visibility
 * and item backgrounds. onClick dismisses the current dialog before it edits, shares, asks for
 * confirmation or deletes. A successful delete shows a toast and broadcasts FeedDeleted with the
 * feed and the sending activity's class name.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.PublishPlanActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.share.Shareable;
import me.tenyears.futureline.utils.RuntimeInfo;

public class OpenFeedMenuAction implements MenuDialog.DialogCallback, View.OnClickListener {
    private Activity activity;

    private Feed actionFeed;
    private Shareable shareable;

    /**
     * The dialog shown most recently, either the menu or the confirmation. onClick dismisses it
     * and toggle checks whether it is showing, so it must be set before that dialog's buttons can
     * be clicked.
     */
    private DialogFragment currentDialog;
    /**
     * Both dialogs are created on first use and then reused on later opens. confirmDialog holds a
     * MessageDialog, which the callbacks tell apart by type.
     */
    private MenuDialog menuDialog;
    private MenuDialog confirmDialog;

    /**
     * Starts as true. It is passed to the menu dialog only when that dialog is first built, and
     * afterCreated reads it again to choose item backgrounds.
     */
    private boolean showInCenter;

    /**
     * The three outcomes of open(): show the menu, do nothing, or share directly without a dialog.
     */
    private enum ShowType {
        Show,
        None,
        ShareOnly
    }

    public OpenFeedMenuAction(Activity activity, Feed actionFeed, Shareable shareable) {
        this.activity = activity;
        this.actionFeed = actionFeed;
        this.shareable = shareable;
        showInCenter = true;
    }

    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new MessageDialog(activity, R.layout.confirm_dialog, this);
        }

        // Recorded before show() so that onClick dismisses the confirmation, not the menu that was
        // already closed.
        currentDialog = confirmDialog;
        confirmDialog.show();
    }

    private void doDelete() {
        // The API key is the feed's key type plus "Delete"; for example, a type of "Plan" selects
        // the "PlanDelete" entry of R.xml.action_delete.
        String key = actionFeed.getApiKeyType() + "Delete";
        ActionProperty property = new ActionProperty(activity, R.xml.action_delete, key);
        // Arguments go in order: session token first, then the feed id as a string.
        property.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(actionFeed.getId()));

        ApiAction<Object> action = new ApiAction<Object>(activity, property, new ApiAction.OnSuccessListener<Object>() {

            @Override
            public void onSuccess(ApiAction<Object> action, ApiResponse<Object> result) {
                // The toast text depends on whether the deleted feed is a plan.
                ToastUtil.showSuccessToast(activity, (actionFeed.isPlan() ? R.string.plan_deleted_success : R.string.feed_deleted_success));
                Intent intent = new Intent(TenYearsConst.BroadcastAction.FeedDeleted.name());
                intent.putExtra("feed", actionFeed);
                // Receivers get the class name of the activity that started the delete along with
                // the deleted feed.
                intent.putExtra("broadcast_source", activity.getClass().getName());
                activity.sendBroadcast(intent);
            }

        }, null);
        // The anonymous TypeReference subclass keeps the generic type ApiResponse<Object> at
        // runtime, so fastjson can parse the reply into it.
        action.execute(new TypeReference<ApiResponse<Object>>() {});
    }

    private void doPlanEdit() {
        // The cast needs the feed's data to be a Plan. The edit button is wired only when
        // canEdit() is true and shown only to the owner.
        Plan plan = (Plan) actionFeed.getData();
        PublishPlanActivity.startActivity(activity, plan.getDream(), plan);
    }

    /**
     * Show when the current user owns the feed. Otherwise ShareOnly if a Shareable exists, else
     * None. A missing current user or feed user never counts as owner.
     */
    private ShowType getShowType() {
        ShowType type = ShowType.None;
        User user = RuntimeInfo.getCurrentUser(activity);
        boolean self = user != null && actionFeed.getUser() != null && user.getId() == actionFeed.getUser().getId();
        if (self) {
            type = ShowType.Show;
        } else if (shareable != null) {
            type = ShowType.ShareOnly;
        }
        return type;
    }

    public void open() {
        // ShareOnly opens no dialog and None changes nothing, so currentDialog stays as it was in
        // both cases.
        switch (getShowType()) {
            case Show:
                if (menuDialog == null) {
                    menuDialog = new MenuDialog(activity, R.layout.feed_action_menu, showInCenter, this);
                }
                currentDialog = menuDialog;
                menuDialog.show();
                break;
            case None:
                break;
            case ShareOnly:
                shareable.share(actionFeed);
                break;
        }
    }

    /**
     * When the current dialog is showing, toggle closes it only if it is the menu. A showing
     * confirmation stays open, but the menu is still not reopened. In every other case, including
     * before any dialog exists or while getDialog() is null, it calls open().
     */
    public void toggle() {
        boolean open = true;
        if (currentDialog != null) {
            Dialog dialog = currentDialog.getDialog();
            if (dialog != null && dialog.isShowing()) {
                if (currentDialog == menuDialog) {
                    currentDialog.dismiss();
                }
                open = false;
            }
        }
        if (open) {
            open();
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means every button closes its dialog. btnCancel has no case below, so
        // dismissing is all it does.
        currentDialog.dismiss();
        switch (v.getId()) {
            case R.id.btnEditPlan:
                doPlanEdit();
                break;
            case R.id.btnDeleteFeed:
                // The menu is already dismissed, and the confirmation now becomes currentDialog.
                // Its OK button leads to doDelete.
                showConfirmDialog();
                break;
            case R.id.btnShare:
                // The share button is also hidden in afterCreated when there is no Shareable, but
                // this check still guards the call.
                if (shareable != null) {
                    shareable.share(actionFeed);
                }
                break;
            case R.id.btnOk:
                doDelete();
                break;
            default:
                break;
        }
    }

    @Override
    public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
        // The confirmation wires only OK and Cancel. The menu wires edit only for editable feeds,
        // and share, delete and cancel always.
        if (dialogFragment instanceof MessageDialog) {
            dialog.findViewById(R.id.btnOk).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        } else {
            if (actionFeed.canEdit()) {
                dialog.findViewById(R.id.btnEditPlan).setOnClickListener(this);
            }
            dialog.findViewById(R.id.btnShare).setOnClickListener(this);
            dialog.findViewById(R.id.btnDeleteFeed).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        }
    }

    @Override
    public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
        boolean isPlan = actionFeed.isPlan();
        User user = RuntimeInfo.getCurrentUser(activity);
        // This is the same ownership test as in getShowType, so delete and edit are shown only to
        // the feed's owner.
        boolean self = user != null && actionFeed.getUser() != null && user.getId() == actionFeed.getUser().getId();
        if (dialogFragment instanceof MessageDialog) {
            int strResId;
            // The confirmation text is chosen in order: plan, then dream feed, then the generic
            // feed text.
            if (isPlan) {
                strResId = R.string.delete_plan_confirm;
            } else if (actionFeed.isDream()) {
                strResId = R.string.delete_dream_feed_confirm;
            } else {
                strResId = R.string.delete_feed_confirm;
            }
            ((TextView) dialog.findViewById(R.id.header)).setText(isPlan ? R.string.delete_plan : R.string.delete_feed);
            ((TextView) dialog.findViewById(R.id.content)).setText(strResId);
            // The confirmation needs no visibility or background work.
            return;
        }
        LinearLayout actionView = (LinearLayout) dialog.findViewById(R.id.actionView);
        View btnShare = dialog.findViewById(R.id.btnShare);
        View btnDelete = dialog.findViewById(R.id.btnDeleteFeed);
        View btnEditPlan = dialog.findViewById(R.id.btnEditPlan);
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        // Delete needs ownership, edit needs ownership and canEdit(), and share needs a Shareable.
        btnDelete.setVisibility(self ? View.VISIBLE : View.GONE);
        btnEditPlan.setVisibility(self && actionFeed.canEdit() ? View.VISIBLE : View.GONE);
        btnShare.setVisibility(shareable != null ? View.VISIBLE : View.GONE);

        // Finds the first and last visible children of actionView. For example, with children
        // [share GONE, edit, delete], start is 1 and end is 2.
        int visibleStartIndex = -1, visibleEndIndex = -1;
        final int childCount = actionView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            int visibility = actionView.getChildAt(i).getVisibility();
            if (visibility == View.VISIBLE) {
                if (visibleStartIndex < 0) {
                    visibleStartIndex = i;
                }
                visibleEndIndex = i;
            }
        }

        // A centered menu styles only its first visible item and skips the separator and cancel
        // styling below.
        if (showInCenter) {
            actionView.getChildAt(visibleStartIndex).setBackgroundResource(R.drawable.options_menu_item_bg_first);
            return;
        }

        // A single visible item gets the one-piece background; otherwise the first and last
        // visible items get top and bottom backgrounds.
        if (visibleStartIndex == visibleEndIndex) {
            actionView.getChildAt(visibleStartIndex).setBackgroundResource(R.drawable.options_menu_item_bg_single);
        } else {
            actionView.getChildAt(visibleStartIndex).setBackgroundResource(R.drawable.options_menu_item_bg_first);
            actionView.getChildAt(visibleEndIndex).setBackgroundResource(R.drawable.options_menu_item_bg_last);
        }

        // A menu that is not centered shows the group separator instead of the plain one and gives
        // cancel its own one-piece background.
        dialog.findViewById(R.id.groupSep).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.sep).setVisibility(View.GONE);
        btnCancel.setBackgroundResource(R.drawable.options_menu_item_bg_single);
    }

    public boolean isShowInCenter() {
        return showInCenter;
    }

    public void setShowInCenter(boolean showInCenter) {
        this.showInCenter = showInCenter;
    }
}
