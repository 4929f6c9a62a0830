/*
 * Opens the feed detail screen inherited from FeedDetailActivity in replies-only mode. The
 * launcher puts the feed and the two caller flags into the intent, sets "replies_only" to true,
 * and slides the screen in from the right.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;

import me.tenyears.futureline.beans.Feed;

public class FeedRepliesActivity extends FeedDetailActivity {
    public static void startActivity(Activity currentActivity, Feed feed, boolean usedForDreamHome,
                                     boolean scrollToComment) {
        Intent intent = new Intent(currentActivity, FeedRepliesActivity.class);
        intent.putExtra("feed", feed);
        intent.putExtra("used_for_dream_home", usedForDreamHome);
        intent.putExtra("scroll_to_comment", scrollToComment);
        intent.putExtra("replies_only", true);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }
}
