/*
 * Shows only the replies exchanged between the two users of one reply on a feed, reusing
 * FeedDetailActivity with replies-only and PK flags in the intent. Paging requests are built here
 * from the feed, the reply's user and the reply's target user, with a timestamp as the cursor. The
 * reply input starts hidden and is hidden again whenever its text becomes empty.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;

import java.util.Calendar;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.utils.RuntimeInfo;

public class RepliesPKActivity extends FeedDetailActivity {
    private Reply reply;

    public static void startActivity(Activity currentActivity, Feed feed, Reply reply) {
        Intent intent = new Intent(currentActivity, RepliesPKActivity.class);
        intent.putExtra("feed", feed);
        intent.putExtra("reply", reply);
        // Both boolean extras are set to true for this screen, alongside the feed and reply it
        // needs.
        intent.putExtra("replies_only", true);
        intent.putExtra("replies_pk", true);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reply whose user and toUser pair are used by every request below.
        reply = (Reply) getIntent().getSerializableExtra("reply");
        setInputVisible(false);
    }

    @Override
    protected ActionProperty createActionProperty(boolean loadMore) {
        // Cursor choice: a first load, or an empty list, uses the current time in seconds. Loading
        // more uses the last loaded reply's timestamp. Example: 20 replies loaded means index 19's
        // timestamp is sent.
        int listSize = replyList.size();
        long currentTime;
        if (!loadMore || listSize == 0) {
            currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        } else {
            Reply lastReply = replyList.get(listSize - 1);
            currentTime = lastReply.getTimestamp();
        }

        // The API name is the feed's key type with "Replies" appended.
        String apiName = feed.getApiKeyType() + "Replies";
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_replies, apiName);
        String token = RuntimeInfo.getToken(this);
        String feedId = String.valueOf(feed.getId());
        String userId = String.valueOf(reply.getUser().getId());
        String toUserId = String.valueOf(reply.getToUser().getId());
        // Arguments in order: token, feed id, user id, target user id, cursor time, then the fixed
        // "0".
        actionProperty.fillArgumentValues(token, feedId, userId, toUserId, String.valueOf(currentTime), "0");
        return actionProperty;
    }

    @Override
    protected int getTitleResId(boolean repliesForPK) {
        return R.string.replies_list;
    }

    @Override
    protected int getEmptyViewTextResId() {
        return R.string.no_replies_for_pk;
    }

    @Override
    protected void addLikerAndReplyHeader() {
    }


    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // Clearing the text hides both the keyboard and the input bar.
        if (s.length() <= 0) {
            setSoftInputVisible(false);
            setInputVisible(false);
        }
    }

}
