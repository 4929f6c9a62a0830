/*
 * Shows one dream group's home screen: a header and feed list held by DreamGroupHomeView, a top
 * bar whose background fades in as the header moves, and a publish button shown only to members.
 * onCreate reads the group from the launching intent, wires the view, posts the refresh setup and
 * first load, and registers a broadcast receiver and a chat event listener that onDestroy removes
 * again. Feed and group broadcasts keep the list and the held group current. A loaded or updated
 * group replaces the field and re-runs checkJoined, and group chat messages are handed to the
 * view.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.text.MessageFormat;

import me.tenyears.common.properties.IntegerProperty;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.GradientState;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.views.DreamGroupHomeView;

public class DreamGroupHomeActivity extends TenYearsActivity implements
        SplitRefreshListView.OnHeaderMovedListener, EMEventListener {
    public final static String TAG = DreamGroupHomeActivity.class
            .getSimpleName();
    
    private View btnPublish;
    private View topView;
    private TextView txtGroupName;
    private DreamGroupHomeView homeView;
    private DreamGroup dreamGroup;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Carries the header's latest top position into GradientState each time onHeaderMoved fires.
     */
    private IntegerProperty translationYProperty;
    
    /**
     * Time in milliseconds of the last publish tap that was accepted, used for a one-second
     * debounce in onPublishClick.
     */
    private long lastPublishTime;
    /**
     * Passes the group under the extra key "dream_group", which onCreate reads back, and slides
     * the new screen in from the right.
     */
    public static void startActivity(Activity currentActivity,
            DreamGroup dreamGroup) {
        Intent intent = new Intent(currentActivity, DreamGroupHomeActivity.class);
        intent.putExtra("dream_group", dreamGroup);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft,
                R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_dream_group_home);
        
        translationYProperty = new IntegerProperty();
        // From here on dreamGroup is dereferenced without null checks, so the intent must carry a
        // group under this key.
        dreamGroup = (DreamGroup) getIntent().getSerializableExtra(
                "dream_group");

        txtGroupName = (TextView) findViewById(R.id.txtGroupName);
        topView = findViewById(R.id.topView);
        btnPublish = findViewById(R.id.btnPublish);
        homeView = (DreamGroupHomeView) findViewById(R.id.feedView);

        // The top bar's final height is added to the view's minimum top height, so the header's
        // resting position accounts for the bar drawn over it.
        CommonUtil.resetTopViewHeight(this, topView);
        final int topViewHeight = topView.getLayoutParams().height; 
        homeView.setMinTopHeight(homeView.getMinTopHeight() + topViewHeight);
        homeView.initEmptyView();
        homeView.setOnHeaderMovedListener(this);

        txtGroupName.setText(dreamGroup.getTitle());
        homeView.updateHeader(dreamGroup, false);
        
        // When the view finishes loading the full group, that object replaces the one from the
        // intent, and the title and publish button are refreshed.
        homeView.setOnDreamGroupLoadedListener(new DreamGroupHomeView.OnDreamGroupLoadedListener() {
            @Override
            public void onDreamGroupLoaded(DreamGroup dreamGroup) {
                DreamGroupHomeActivity.this.dreamGroup = dreamGroup;
                txtGroupName.setText(DreamGroupHomeActivity.this.dreamGroup.getTitle());
                checkJoined();
            }
        });

        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                // Keep the refresh indicator below the top bar
                int statusBarHeight = CommonUtil.getStatusBarHeightKitkatOrHigh(0);
                // Example: a 200px top bar and a 60px status bar give startOffset 140, so the
                // indicator travels from 80dp above the top down to 140px plus 24dp.
                int startOffset = topViewHeight - statusBarHeight;
                int refreshStartOffset = -CommonUtil.dp2pxInt(DreamGroupHomeActivity.this, 80);
                int refreshEndOffset = startOffset + CommonUtil.dp2pxInt(DreamGroupHomeActivity.this, 24);
                homeView.getRefreshView().setProgressViewOffset(false, refreshStartOffset, refreshEndOffset);
                
                homeView.load(false, true);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(TenYearsConst.BroadcastAction.FeedDeleted.name());
        filter.addAction(TenYearsConst.BroadcastAction.FeedUpdated.name());
        filter.addAction(TenYearsConst.BroadcastAction.FeedAdded.name());
        filter.addAction(TenYearsConst.BroadcastAction.DreamGroupUpdated.name());
        filter.addAction(TenYearsConst.BroadcastAction.DreamGroupDeleted.name());
        filter.addAction(TenYearsConst.BroadcastAction.DreamGroupJoined.name());
        // On Android 13 and later the receiver is registered as not exported, so broadcasts sent
        // by other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
        EMChatManager.getInstance().registerEventListener(this);
        // First check uses the group from the intent; it runs again once the view reports the
        // loaded group.
        checkJoined();
    }
    
    @Override
    public void onDestroy() {
        // Unregistering can throw, for example if registration never happened; catching it lets
        // super.onDestroy still run.
        try
        {
            unregisterReceiver(broadcastReceiver);
            EMChatManager.getInstance().unregisterEventListener(this);
        }
        catch(Throwable t)
        {
            Log.e(TAG, t.getMessage(), t);
        }
   
        broadcastReceiver = null;
        super.onDestroy(); 
    }
    
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }
    
    public void onBackClick(View view) {
        onBackPressed();
    }
    
    private void checkJoined() {
        btnPublish.setVisibility(dreamGroup.isJoined() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHeaderMoved(float headerTop) {
        // Before layout getHeight returns 0, so maxOffset stays non-positive and the gradient is
        // left alone. Example: a 200px bar and 60px status bar give maxOffset 140 and a 280px
        // gradient span, running from a fully transparent to a fully opaque form of the same RGB
        // color.
        int maxOffset = topView.getHeight() - CommonUtil.getStatusBarHeightKitkatOrHigh(this);
        if (maxOffset > 0) {
            int startHeight = CommonUtil.dp2pxInt(this, 10);
            int gradientHeight = maxOffset * 2;
            translationYProperty.setValue((int)headerTop);
            GradientState.resetGradient(translationYProperty, topView, startHeight, gradientHeight, 0x00B4FF, 0xFF00B4FF);
        }
    }

    @Override
    public void onHeaderMoveStarted() {
        // Non-members already have the button GONE from checkJoined, so only members see it hide
        // and animate while the header moves.
        if (dreamGroup.isJoined()) {
            btnPublish.setVisibility(View.INVISIBLE);
            btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_out_leftright));
        }
    }

    @Override
    public void onHeaderMoveFinished() {
        if (dreamGroup.isJoined()) {
            btnPublish.setVisibility(View.VISIBLE);
            btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_in_rightleft));
        }    
    }
    
    public void onPublishClick(View view) {
        // Example: taps at 5000 and 5600 ms, the second is ignored; a tap at 6000 ms passes
        // because the gap is not less than 1000.
        long now = System.currentTimeMillis();
        if (now - lastPublishTime < 1000) {
            return;
        }
        
        lastPublishTime = now;
        Dream dream = dreamGroup.getJoinDream();
        PublishActivity.startActivity(this, dream);
    }
    
    public void onDetailClick(View view) {
        // A group that holds only its id has no details to show yet, so the tap is ignored until a
        // full group is loaded.
        if (dreamGroup.isIdOnly()) {
            return;
        }
        
        DreamGroupDetailActivity.startActivity(this, dreamGroup);
    }
    
    public void onShareClick(View view) {
        // Sharing is refused until the group has an image, since every target below is given
        // imageUrl.
        if (this.dreamGroup == null || this.dreamGroup.getImage() == null) {
            return;
        }
        
        // The id goes in as a String because MessageFormat groups digits in numbers, turning 12345
        // into "12,345" inside the URL.
        final String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_GROUP_URL,
                String.valueOf(dreamGroup.getId()));
        final String imageUrl = dreamGroup.getImage();
        final String title = dreamGroup.getTitle();
        final String content = dreamGroup.getText();
        final String themeColor = null;
        final boolean imageNeedLogo = false;
        final int templateId = 5;
        
        ShareToDialog dialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
            
            @Override
            public void shareTo(String target) {
                Activity self = DreamGroupHomeActivity.this;
                // The final boolean chooses between the circle or QZone form (true) and the friend
                // form (false); an unmatched target does nothing.
                switch (target) {
                case "wechat_circle":
                    WeChatShare wcs = new WeChatShare(DreamGroupHomeActivity.this, null);
                    wcs.share(title, content, url, null, imageNeedLogo, imageUrl, true);
                    break;
                case "wechat_friend":
                    wcs = new WeChatShare(DreamGroupHomeActivity.this, null);
                    wcs.share(title, content, url, null, imageNeedLogo, imageUrl, false);
                    break;
                case "weibo":
                    String feedPath = null;
                    SinaWeiboEditActivity.startActivity(self, title, content, url, themeColor, imageNeedLogo, imageUrl, templateId, feedPath);
                    break;
                case "qzone":
                    QQShare qqs = new QQShare(DreamGroupHomeActivity.this, null);
                    qqs.share(title, content, url, null, imageNeedLogo, imageUrl, true);
                    break;
                case "qq_friend":
                    qqs = new QQShare(DreamGroupHomeActivity.this, null);
                    qqs.share(title, content, url, null, imageNeedLogo, imageUrl, false);
                    break;
                case "copy_url":
                    CommonUtil.writeTextToClipboard(self, url);
                    ToastUtil.showSuccessToast(self, R.string.url_copy_success);
                    break;
                }
            }
        });
        
        dialog.setShowSaveUrlButton(true);
        dialog.show();
    }
    
    private void parseBroadcast(Context context, Intent intent) {
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
        switch (action) {
        case FeedUpdated:
            Feed feed = (Feed) intent.getSerializableExtra("feed");
            this.homeView.onFeedChanged(feed, false);
            break;
        case FeedDeleted:
            feed = (Feed) intent.getSerializableExtra("feed");
            this.homeView.onFeedChanged(feed, true);
            break;
        case FeedAdded:
            feed = (Feed) intent.getSerializableExtra("feed");
            Dream dream = this.dreamGroup.getDream();
            // An added feed joins the list only when it belongs to this group's own dream; with no
            // dream it is dropped.
            if (dream != null && dream.getId() == feed.getFeedDreamId()) {
                this.homeView.onFeedAdded(feed);
            }
            break;
        case DreamGroupJoined:
        // Joined and updated are handled alike: a broadcast about this group, matched by id,
        // replaces the held copy and refreshes title, header and button.
        case DreamGroupUpdated:
            DreamGroup dreamGroup = (DreamGroup) intent.getSerializableExtra("dream_group");
            if (dreamGroup.getId() == this.dreamGroup.getId()) {
                this.dreamGroup = dreamGroup;
                txtGroupName.setText(dreamGroup.getTitle());
                homeView.updateHeader(dreamGroup, false);
                checkJoined();
            }
            break;
        case DreamGroupDeleted:
            dreamGroup = (DreamGroup) intent.getSerializableExtra("dream_group");
            if (dreamGroup.getId() == this.dreamGroup.getId()) {
                finish();
                // Called after finish(), this replaces the slide animation that finish() set, so a
                // deleted group's screen closes without animation.
                overridePendingTransition(0, 0);
            }
            break;
        default: break;
        }
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        // Only new-message events are handled, and of those only group chat messages reach the
        // view.
        switch (event.getEvent()) {
        case EventNewMessage:
            EMMessage message = (EMMessage) event.getData();
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                homeView.onGroupMessage(message);
            }
        }
    }
}
