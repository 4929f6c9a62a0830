/*
 * Handles the menu and confirmation flow for deleting one reply under a feed. A click on any view
 * other than the dialog buttons opens the reply menu. The menu's delete button opens a confirm
 * dialog, and its OK button calls the delete API. On success the reply is removed from the shared
 * list and the reply adapter and feed adapter are refreshed. A broadcast then reports the updated
 * feed. The menuDialog field holds whichever dialog is showing, so the next click can dismiss it
 * first.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.utils.RuntimeInfo;

public class OpenReplyMenuListener implements MenuDialog.DialogCallback, View.OnClickListener, ApiAction.OnSuccessListener<Object>{

    private MenuDialog menuDialog;
    private Activity activity;
    private FeedReplyAdapter feedReplyAdapter;
    private AbstractFeedAdapter feedAdapter;
    private int position;
    private Reply actionReply;
    private Feed feed;
    private List<Reply> replyList;

    public OpenReplyMenuListener(Activity activity, FeedReplyAdapter feedReplyAdapter, AbstractFeedAdapter feedAdapter, Feed feed, List<Reply> replyList, int position) {
        this.activity = activity;
        this.feedReplyAdapter = feedReplyAdapter;
        this.feedAdapter = feedAdapter;
        this.feed = feed;
        this.replyList = replyList;
        this.position = position;
        // The target reply is captured now, so the delete acts on this reply even if the list
        // shifts before the user confirms.
        actionReply = replyList.get(position);
    }

    private void showConfirmDialog(){
        menuDialog = new MessageDialog(activity, R.layout.confirm_dialog, this);
        menuDialog.show();
    }

    private void doDelete(){

        // The API key is the feed's type plus a suffix; for a type "X" the key is "XUnreply".
        String apiKey = feed.getApiKeyType() + "Unreply";
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_reply_delete, apiKey);
        // Arguments are filled in order: the session token, then the reply id as a string.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(actionReply.getId()));
        ApiAction<Object> deleteReplyAction = new ApiAction<Object>(activity, actionProperty, this, null);
        // The anonymous TypeReference keeps the generic response type, so fastjson can parse the
        // reply into ApiResponse<Object>.
        deleteReplyAction.execute(new TypeReference<ApiResponse<Object>>(){});
    }


    @Override
    public void onSuccess(ApiAction<Object> action, ApiResponse<Object> data) {
        Reply removedReply = null;
        // The original position is tried first as a fast path. It is used only if it is still in
        // range and holds the same id.
        if(position<replyList.size()){
            removedReply = replyList.get(position);
        }

        // the list may have changed since the menu was opened, so look the reply up by id
        if(removedReply==null || actionReply.getId()!=removedReply.getId()){
            removedReply = null;
            for(Reply reply : replyList){
                if(reply.getId()==actionReply.getId()){
                    removedReply = reply;
                    break;
                }
            }
        }

        // If the reply is already gone from the list, nothing is removed and no toast is shown.
        if(removedReply!=null){
            replyList.remove(removedReply);
            feedReplyAdapter.notifyDataSetChanged();
            ToastUtil.showSuccessToast(activity, R.string.reply_deleted_success);
        }

        // The feed is updated whether or not the reply was found locally.
        feed.afterUnreplied();

        if(feedAdapter!=null){
            // The feed adapter's callback is detached during the refresh and then restored, so
            // this refresh does not fire it.
            AbstractFeedAdapter.DataSetChangedCallback dataSetChangedCallback = feedAdapter.getDataSetChangedCallback();
            feedAdapter.setDataSetChangedCallback(null);
            feedAdapter.notifyDataSetChanged();
            feedAdapter.setDataSetChangedCallback(dataSetChangedCallback);
        }

        Intent intent = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
        intent.putExtra("feed", feed);
        // The sender's class name goes with the broadcast so receivers can tell where the update
        // came from.
        intent.putExtra("broadcast_source", activity.getClass().getName());
        activity.sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        // Whatever dialog is showing is dismissed first, so every button also closes its dialog.
        if(menuDialog!=null){
            menuDialog.dismiss();
        }

        switch (view.getId()) {
            case R.id.btnOk:
                doDelete();
                break;

            case R.id.btnCancel:
                // Cancel in either dialog only dismisses it.
                return;

            case R.id.btnDelete:
                showConfirmDialog();
                break;

            default:
                // Any other view id, such as the reply row this listener is attached to, opens the
                // action menu.
                menuDialog = new MenuDialog(activity, R.layout.reply_action_menu, true, this);
                menuDialog.show();
        }
    }

    @Override
    public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
        // The confirm dialog is checked first, so it is not handled like the plain menu. Only the
        // confirm dialog gets its header and message text set.
        if ((dialogFragment instanceof MessageDialog)){
            ((TextView)dialog.findViewById(R.id.header)).setText(R.string.delete_reply);
            ((TextView)dialog.findViewById(R.id.content)).setText(R.string.delete_reply_confirm);
            dialog.findViewById(R.id.btnOk).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        } else{
            dialog.findViewById(R.id.btnDelete).setOnClickListener(this);
            dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        }
    }

    @Override
    public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
    }
}
