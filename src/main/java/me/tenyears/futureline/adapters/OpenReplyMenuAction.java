/*
 * Shows an action menu for one reply in a feed's reply list and carries out the chosen action. The
 * constructor captures the reply at the given position and reads the "replies_pk" flag from the
 * activity's intent. onClick is the single entry point: an unlisted view id opens the reply menu,
 * menu buttons start chat, reply, view replies or the expose dialog, delete asks for confirmation,
 * and OK sends the delete request. This object is also the request's success listener. On success
 * it removes the reply from the shared list, refreshes both adapters, updates the feed and sends
 * FeedUpdated and ReplyDeleted broadcasts.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.RepliesPKActivity;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ExposeMenuDialog;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class OpenReplyMenuAction implements MenuDialog.DialogCallback, View.OnClickListener, ApiAction.OnSuccessListener<Object> {
    private Activity activity;
    private FeedReplyAdapter feedReplyAdapter;
    private AbstractFeedAdapter feedAdapter;
    private Feed feed;
    private List<Reply> replyList;
    private Reply actionReply;
    private int position;
    private boolean repliesPk;
    /**
     * The dialog shown last: menu, confirmation or expose dialog. Each is a new instance that
     * replaces the previous one here, and onClick dismisses it before acting.
     */
    private MenuDialog menuDialog;

    public OpenReplyMenuAction(Activity activity, FeedReplyAdapter feedReplyAdapter, AbstractFeedAdapter feedAdapter, Feed feed, List<Reply> replyList, int position) {
        this.activity = activity;
        this.feedReplyAdapter = feedReplyAdapter;
        this.feedAdapter = feedAdapter;
        this.feed = feed;
        this.replyList = replyList;
        this.position = position;
        // The reply is captured now. position can go stale if the list changes before the delete
        // finishes, which onSuccess allows for.
        this.actionReply= replyList.get(position);
        // This flag is false when the extra is absent. When true, it hides the view-replies
        // button.
        this.repliesPk = activity.getIntent().getBooleanExtra("replies_pk", false);
    }

    private void showConfirmDialog() {
        menuDialog = new MessageDialog(activity, R.layout.confirm_dialog, this);
        menuDialog.show();
    }

    private void doDelete() {
        // The key is the feed's key type plus "Unreply", for example "PlanUnreply" for a type of
        // "Plan". The arguments are the token, then the reply id.
        String key = feed.getApiKeyType() + "Unreply";
        ActionProperty property = new ActionProperty(activity, R.xml.action_reply_delete, key);
        property.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(actionReply.getId()));
        // Passing this as the listener routes success to onSuccess below.
        ApiAction<Object> action = new ApiAction<Object>(activity, property, this, null);
        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }

    @Override
    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> result) {
        Reply deletedReply = null;
        // Tries the remembered position first, then falls back to a search by id when that index
        // is out of range or holds another reply. Example: the reply was at index 3 with id 42 and
        // an earlier reply was removed, so index 3 now holds id 57. The loop then finds id 42 at
        // index 2.
        if (position < replyList.size()) {
            deletedReply = replyList.get(position);
        }
        if (deletedReply == null || actionReply.getId() != deletedReply.getId()) {
            deletedReply = null;
            for (Reply reply : replyList) {
                if (reply.getId() == actionReply.getId()) {
                    deletedReply = reply;
                    break;
                }
            }
        }
        // If the reply is already gone from the list, nothing is removed and no toast is shown.
        // The feed update and both broadcasts below still run.
        if (deletedReply != null) {
            replyList.remove(deletedReply);
            feedReplyAdapter.notifyDataSetChanged();
            ToastUtil.showSuccessToast(activity, R.string.reply_deleted_success);
        }
        feed.afterUnreplied();

        if (feedAdapter != null) {
            // The adapter's data-set callback is detached while it is refreshed, so that refresh
            // does not fire the callback, and is then restored.
            AbstractFeedAdapter.DataSetChangedCallback changedCallback = feedAdapter.getDataSetChangedCallback();
            feedAdapter.setDataSetChangedCallback(null);
            feedAdapter.notifyDataSetChanged();
            feedAdapter.setDataSetChangedCallback(changedCallback);
        }

        // FeedUpdated carries the feed after afterUnreplied(). ReplyDeleted also carries the
        // deleted reply, and both name the sending activity.
        Intent feedIntent = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
        feedIntent.putExtra("feed", feed);
        feedIntent.putExtra("broadcast_source", activity.getClass().getName());
        activity.sendBroadcast(feedIntent);

        Intent intent = new Intent(TenYearsConst.BroadcastAction.ReplyDeleted.name());
        intent.putExtra("feed", feed);
        intent.putExtra("reply", actionReply);
        intent.putExtra("broadcast_source", activity.getClass().getName());
        activity.sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // menuDialog is null on the first click, before any dialog has been shown.
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        switch (v.getId()) {
            case R.id.btnOk:
                doDelete();
                break;
            case R.id.btnDelete:
                showConfirmDialog();
                break;
            case R.id.btnChat:
                // Chat needs a logged-in user. The reply is given the feed's data as JSON along
                // with its simple class name before the chat screen opens.
                User user = RuntimeInfo.getCurrentUser(activity);
                if (user != null) {
                    ChatUser myself = TenYearsUtil.createChatUser(user);
                    ChatUser friend = TenYearsUtil.createChatUser(actionReply.getUser());

                    RootObject rootObject = feed.getData();
                    actionReply.setFeedData(rootObject.getClass().getSimpleName(),
                            JSONObject.toJSONString(rootObject));

                    ChatActivity.startActivity(activity, myself, friend, actionReply);
                }
                break;
            case R.id.btnReply:
                // Hands the reply to the reply adapter, which marks it as the target of the next
                // reply.
                feedReplyAdapter.markReplyTo(actionReply);
                break;
            case R.id.btnViewReplies:
                RepliesPKActivity.startActivity(activity, feed, actionReply);
                break;
            case R.id.btnExpose:
                menuDialog = new ExposeMenuDialog(activity);
                menuDialog.show();
                break;
            case R.id.btnCancel:
                break;
            default:
                // Any id not listed opens a fresh centered reply menu. This is how the menu first
                // appears when this object handles a click on another view.
                menuDialog = new MenuDialog(activity, R.layout.reply_action_menu, true, this);
                menuDialog.show();
                break;
        }
    }

    @Override
    public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
        // The confirmation gets its texts and OK/Cancel wiring here. The expose dialog gets
        // nothing. The reply menu wires all six of its buttons.
        if (dialogFragment instanceof MessageDialog) {
            final int strResId = R.string.delete_reply_confirm;
            ((TextView) dialog.findViewById(R.id.header)).setText(R.string.delete_reply);
            ((TextView) dialog.findViewById(R.id.content)).setText(strResId);
            dialog.findViewById(R.id.btnOk).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        } else if (!(dialogFragment instanceof ExposeMenuDialog)) {
            dialog.findViewById(R.id.btnChat).setOnClickListener(this);
            dialog.findViewById(R.id.btnReply).setOnClickListener(this);
            dialog.findViewById(R.id.btnViewReplies).setOnClickListener(this);
            dialog.findViewById(R.id.btnDelete).setOnClickListener(this);
            dialog.findViewById(R.id.btnExpose).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        }

    }

    @Override
    public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
        // Only the reply menu needs visibility and background adjustments.
        if (dialogFragment instanceof MessageDialog || dialogFragment instanceof ExposeMenuDialog) {
            return;
        }

        LinearLayout actionView = (LinearLayout) dialog.findViewById(R.id.actionView);
        User replyUser = actionReply.getUser();
        User feedUser = feed.getUser();
        boolean replySelf = replyUser != null && RuntimeInfo.isSelf(activity, replyUser.getId());
        boolean feedSelf = feedUser != null && RuntimeInfo.isSelf(activity, feedUser.getId());

        // Delete is offered to the reply's author and to the feed's owner.
        if (!replySelf && !feedSelf) {
            dialog.findViewById(R.id.btnDelete).setVisibility(View.GONE);
        }

        // For your own reply, chat and reply are hidden.
        if (replySelf) {
            dialog.findViewById(R.id.btnChat).setVisibility(View.GONE);
            dialog.findViewById(R.id.btnReply).setVisibility(View.GONE);
        }

        // View replies is hidden in PK mode and for replies with no target user.
        if (repliesPk || actionReply.getToUser() == null) {
            dialog.findViewById(R.id.btnViewReplies).setVisibility(View.GONE);
        }

        // Same scan as the feed menu: it finds the first and last visible children and gives them
        // one-piece or top and bottom backgrounds. This menu is always centered, but it has no
        // centered special case.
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

        if (visibleStartIndex == visibleEndIndex) {
            actionView.getChildAt(visibleStartIndex).setBackgroundResource(R.drawable.options_menu_item_bg_single);
        } else {
            actionView.getChildAt(visibleStartIndex).setBackgroundResource(R.drawable.options_menu_item_bg_first);
            actionView.getChildAt(visibleEndIndex).setBackgroundResource(R.drawable.options_menu_item_bg_last);
        }
    }
}
