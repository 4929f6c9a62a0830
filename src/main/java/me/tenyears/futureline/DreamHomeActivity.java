/*
 * Shows one dream's home screen: a feed view with a collapsible header, follow, like, reply and
 * reward buttons, a publish button for the owner, and a share dialog. The dream comes in as an
 * intent extra and may be id-only; the feed view loads it and calls back onDreamLoaded, which
 * rebinds the buttons and, on the first full load, runs the owner setup. Follow and like toggles
 * pass a login gate, then call the server, and on success send DreamUpdated and FeedUpdated
 * broadcasts. The broadcast receiver matches incoming dreams and feeds by dream id and replaces
 * the shared dream field or updates the feed view.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;

import me.tenyears.common.properties.IntegerProperty;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.GradientState;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.Relationship;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.DreamHomeFeedView;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Implements three listener interfaces so this one instance handles follow and like toggles, the
 * feed view's load callback and header movement.
 */
public class DreamHomeActivity extends TenYearsActivity implements CompoundButton.OnCheckedChangeListener,
        DreamHomeFeedView.OnDreamLoadedListener, SplitRefreshListView.OnHeaderMovedListener {

    private static final String TAG = DreamHomeActivity.class.getSimpleName();
    /**
     * Key stored under the "pref_guide_show" group; an empty value means the share guide has not
     * yet been dismissed.
     */
    private static final String PERF_KEY_SHARE_DREAM = "perf_key_share_dream";
    /**
     * Replaced by onDreamLoaded and by matching DreamUpdated broadcasts; its id filters every
     * broadcast this screen reacts to.
     */
    private Dream dream;
    /**
     * Read from the intent (default true) and passed only to the first load.
     */
    private boolean needReload;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Parent view of the follow button; clicking it edits the dream for the owner and toggles
     * follow for everyone else.
     */
    private View firstPageButtonParent;
    private View topView;
    private TextView btnEdit;
    private View btnPublish;
    private CheckBox btnFollow;
    private CheckBox btnLike;
    private ImageButton btnReward;
    private ImageButton btnReply;
    private TextView txtLikeCount;
    private TextView txtReplyCount;
    /**
     * Whether the logged-in user owns the dream; it decides edit versus follow and whether the
     * publish button hides while the header moves.
     */
    private boolean self;
    private DreamHomeFeedView feedView;
    /**
     * Holds the header's current translation as an int for GradientState to read.
     */
    private IntegerProperty translationYProperty;
    /**
     * Time in milliseconds of the last accepted publish click; starts at 0, so the first click
     * always passes.
     */
    private long lastPublishTime;
    /**
     * Kept so cleanUp can remove the guide later; it is only set when the guide is shown.
     */
    private TourGuide shareDreamBtnHandler; // store the TourGuide reference

    /**
     * The dream goes in as a Serializable extra, since onCreate reads it back with
     * getSerializableExtra; finish plays the reverse slide.
     */
    public static void startActivity(Activity currentActivity, Dream dream, boolean needReload) {
        Intent intent = new Intent(currentActivity, DreamHomeActivity.class);
        intent.putExtra("dream", dream);
        intent.putExtra("need_reload", needReload);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before setContentView so the layout is inflated with the status bar already hidden.
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_dream_home);
        translationYProperty = new IntegerProperty();
        Intent intent = getIntent();
        dream = (Dream) intent.getSerializableExtra("dream");
        needReload = intent.getBooleanExtra("need_reload", true);

        btnPublish = findViewById(R.id.btnPublish);
        topView = findViewById(R.id.topView);
        feedView = (DreamHomeFeedView) findViewById(R.id.viewFeed);
        // The edit and follow buttons live in the feed view's header, not in the activity layout,
        // so the feed view hands them out.
        btnEdit = feedView.getEditDreamButton();
        btnFollow = feedView.getFollowButton();
        firstPageButtonParent = (View) btnFollow.getParent();
        btnReward = (ImageButton) findViewById(R.id.btnReward);
        btnReply = (ImageButton) findViewById(R.id.btnReply);
        btnLike = (CheckBox) findViewById(R.id.btnLike);
        txtLikeCount = (TextView) findViewById(R.id.txtLikeCount);
        txtReplyCount = (TextView) findViewById(R.id.txtReplyCount);

        // The top view's height is reset first, and the new value is read from its layout params
        // because the view has not been measured yet.
        CommonUtil.resetTopViewHeight(this, topView);
        final int topViewHeight = topView.getLayoutParams().height;
        feedView.setOnDreamLoadedListener(this);
        // Keeps the collapsed header from sliding under the top bar by adding the bar's height to
        // the feed's own minimum.
        feedView.setMinTopHeight(feedView.getMinTopHeight() + topViewHeight);
        feedView.setOnHeaderMovedListener(this);
        // Draws the header at once from the intent's dream, without animation, before any network
        // load.
        feedView.updateHeader(dream, false);

        // Posted so it runs after onCreate returns. The refresh circle starts 80dp above the top
        // and settles 24dp below the top bar; e.g. with a 200px top view, a 50px status-bar value
        // and 2px per dp, top is -160 and bottom is 150 + 48 = 198.
        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                int progressCircleYOffset = topViewHeight - CommonUtil.getStatusBarHeightKitkatOrHigh(0);
                int top = -CommonUtil.dp2pxInt(DreamHomeActivity.this, 80);
                int bottom = progressCircleYOffset + CommonUtil.dp2pxInt(DreamHomeActivity.this, 24);
                feedView.getRefreshView().setProgressViewOffset(false, top, bottom);
                // Only this first load honours the caller's flag; the field is then forced to
                // true.
                feedView.load(false, needReload);
                needReload = true;
            }
        });
        // An id-only dream has no user or finished state yet, so owner and label setup wait for
        // onDreamLoaded.
        if (!dream.isIdOnly()) {
            resetSelf();
            resetReadonly();
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedDeleted.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedAdded.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamDeleted.name());
        // Registered for the five actions above; onDestroy unregisters it.
        registerReceiver(broadcastReceiver, intentFilter);
        String value = RuntimeInfo.getPreferenceValue(this, "pref_guide_show", PERF_KEY_SHARE_DREAM);
        // The guide is offered only while no completion value has been saved for its key.
        if (TextUtils.isEmpty(value)) {
            initTutorialShareDream();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure here is logged rather than thrown, so super.onDestroy always runs.
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        broadcastReceiver = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish so the screen slides out left to right,
        // mirroring startActivity.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    /**
     * Click handler bound from the layout; it behaves like the back key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onDreamLoaded(Dream dream) {
        // Captured before the field is replaced so the owner setup runs only on the load that
        // turns an id-only dream into a full one.
        boolean needResetSelf = this.dream.isIdOnly();
        this.dream = dream;
        Stats dreamStats = dream.getStats();
        // Missing stats count as zero likes and zero replies.
        int nLikes = dreamStats == null ? 0 : dreamStats.getNLikes();
        int nReplies = dreamStats == null ? 0 : dreamStats.getNReplies();
        // The listener is detached while the state is set, so this programmatic change does not
        // reach onCheckedChanged and fire a follow request.
        btnFollow.setOnCheckedChangeListener(null);
        btnFollow.setChecked(dream.isFollowing());
        btnFollow.setOnCheckedChangeListener(this);
        btnFollow.setText(dream.isFollowing() ? R.string.followed : R.string.follow);
        btnLike.setOnCheckedChangeListener(null);
        btnLike.setChecked(dream.isLiked());
        btnLike.setOnCheckedChangeListener(this);
        // Bound here because it needs the full dream; the reply screen receives a Feed built from
        // it.
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feed feed = Feed.createFeed(dream);
                FeedRepliesActivity.startActivity(DreamHomeActivity.this, feed, true, true);
            }
        });
        // A zero count shows empty text instead of "0".
        txtLikeCount.setText(nLikes > 0 ? String.valueOf(nLikes) : null);
        txtReplyCount.setText(nReplies > 0 ? String.valueOf(nReplies) : null);
        resetReadonly();
        if (needResetSelf && !dream.isIdOnly()) {
            resetSelf();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!dream.isIdOnly()) {
            if (buttonView == btnFollow && onFollowChanged(buttonView, isChecked)) {
                doFollow(isChecked);
            } else if (buttonView == btnLike && onLikeChanged(buttonView, isChecked)) {
                doLike(isChecked);
            }
        }
    }

    @Override
    public void onHeaderMoved(float translationY) {
        // Before layout the top view's height is 0, so the guard skips the gradient. E.g. a 200px
        // top view with a 50px status bar gives a 150px bar: the gradient starts 10dp in and spans
        // 300px. Both colours share the same RGB, with alpha 0 and 0xff.
        int topBarHeight = topView.getHeight() - CommonUtil.getStatusBarHeightKitkatOrHigh(this);
        if (topBarHeight > 0) {
            int startHeight = CommonUtil.dp2pxInt(this, 10);
            int gradientHeight = topBarHeight * 2;
            translationYProperty.setValue((int) translationY);
            GradientState.resetGradient(translationYProperty, topView, startHeight, gradientHeight,
                    0xb4ff, 0xff00b4ff);
        }
    }

    @Override
    public void onHeaderMoveStarted() {
        // Only the owner sees the publish button, so only the owner's button slides out while the
        // header is dragged.
        if (self) {
            btnPublish.setVisibility(View.INVISIBLE);
            btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_out_leftright));
        }
    }

    @Override
    public void onHeaderMoveFinished() {
        if (self) {
            btnPublish.setVisibility(View.VISIBLE);
            btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_in_rightleft));
        }
    }

    public void onPublishClick(View view) {
        // Throttles to one publish per second; clicks at 5000 and 5600 ms open one screen, and a
        // third at 6000 ms opens another.
        long now = System.currentTimeMillis();
        if (now - lastPublishTime >= 1000) {
            lastPublishTime = now;
            PublishActivity.startActivity(this, dream);
        }
    }

    private void resetSelf() {
        // Needs the dream's user, so this is only called for full dreams.
        self = RuntimeInfo.isSelf(this, dream.getUser().getId());
        feedView.setSelf(self);
        firstPageButtonParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self) {
                    DreamHomeActivity.this.editDream();
                } else {
                    // Toggling goes through onCheckedChanged, so the login gate and follow request
                    // apply just as for a direct tap.
                    DreamHomeActivity.this.btnFollow.toggle();
                }
            }
        });
        // The owner gets publish and edit and loses follow; others see follow, and the publish
        // button's visibility is left as it is.
        if (self) {
            btnPublish.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.VISIBLE);
            btnFollow.setVisibility(View.GONE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DreamHomeActivity.this.editDream();
                }
            });
        } else {
            btnEdit.setVisibility(View.GONE);
            btnFollow.setVisibility(View.VISIBLE);
        }
    }

    private void resetReadonly() {
        // A finished dream's button reads as a detail link, but the click still opens
        // DreamEditActivity.
        btnEdit.setText(dream.isFinished() ? R.string.dream_detail : R.string.edit_dream);
    }

    private void parseBroadcast(Context context, Intent intent) {
        // Broadcasts are ignored until the full dream is loaded. Each case matches by dream id, so
        // events for other dreams pass through.
        if (!dream.isIdOnly()) {
            TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
            switch (action) {
                // There is no source check here, so this screen's own follow and like broadcasts
                // come back and refresh its buttons and counts through onDreamLoaded.
                case DreamUpdated:
                    Dream newDream = (Dream) intent.getSerializableExtra("dream");
                    if (newDream.getId() == dream.getId()) {
                        dream = newDream;
                        feedView.updateHeader(newDream, false);
                        onDreamLoaded(newDream);
                    }
                    break;
                case DreamDeleted:
                    Dream deletedDream = (Dream) intent.getSerializableExtra("dream");
                    if (deletedDream.getId() == dream.getId()) {
                        finish();
                    }
                    break;
                case FeedUpdated:
                    // This screen's own FeedUpdated broadcasts are skipped by class name. Every
                    // sender must include "broadcast_source", since the value is dereferenced.
                    String source = intent.getStringExtra("broadcast_source");
                    Feed feed = (Feed) intent.getSerializableExtra("feed");
                    if (!source.equals(this.getClass().getName()) && feed.getFeedDreamId() == dream.getId()) {
                        feedView.onFeedChanged(feed, false);
                    }
                    break;
                case FeedDeleted:
                    feed = (Feed) intent.getSerializableExtra("feed");
                    if (feed.getFeedDreamId() == dream.getId()) {
                        feedView.onFeedChanged(feed, true);
                    }
                    break;
                case FeedAdded:
                    feed = (Feed) intent.getSerializableExtra("feed");
                    if (feed.getFeedDreamId() == dream.getId()) {
                        feedView.onFeedAdded(feed);
                    }
                    break;
            }
        }
    }

    private void doFollow(final boolean isFollow) {
        // Request arguments are the login token and the dream id as a string. The final follow
        // state comes from the server's Relationship, not from isFollow.
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_follow, "dreamFollow");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dream.getId()));
        ApiAction<Relationship> action = new ApiAction<Relationship>(this, actionProperty, new ApiAction.OnSuccessListener<Relationship>() {
            @Override
            public void onSuccess(ApiAction<Relationship> action, ApiResponse<Relationship> response) {
                Relationship relationship = response.getData();
                boolean isFollowed = relationship.isFollowing();
                Stats stats = dream.getStats();
                if (stats != null) {
                    int oldFollowers = stats.getNFollowers();
                    // The follower count is changed only when stats exist; dreams without stats
                    // keep none.
                    int newFollowers = TenYearsUtil.calculateFollowersAfterChanged(isFollowed, oldFollowers);
                    stats.setNFollowers(newFollowers);
                }
                dream.setIsFollowing(isFollowed);
                // Redraws the header with animation and reloads the followers list, then tells
                // other screens about both the dream and its feed.
                feedView.updateHeader(dream, true);
                feedView.loadFollowers();
                Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.DreamUpdated.name());
                broadcastData.putExtra("dream", dream);
                broadcastData.putExtra("broadcast_source", DreamHomeActivity.class.getName());
                sendBroadcast(broadcastData);
                broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
                broadcastData.putExtra("feed", Feed.createFeed(dream));
                broadcastData.putExtra("broadcast_source", DreamHomeActivity.class.getName());
                sendBroadcast(broadcastData);
                // The toast text is chosen from the server's result, with the dream title filled
                // into the message pattern.
                int i = isFollowed ? R.string.yor_followed_dream : R.string.yor_cancel_followed_dream;
                String info = MessageFormat.format(ResourceUtil.getString(DreamHomeActivity.this, i), dream.getTitle());
                ToastUtil.showSuccessToast(DreamHomeActivity.this, info);
            }
        }, new ApiAction.OnFailListener<Relationship>() {
            @Override
            public void onFail(ApiAction<Relationship> action) {
                reset();
            }

            @Override
            public void onEmpty(ApiAction<Relationship> action) {
                reset();
            }

            // Failure and empty replies both restore the box and label from the dream, which is
            // only changed on success.
            private void reset() {
                btnFollow.setOnCheckedChangeListener(null);
                btnFollow.setChecked(dream.isFollowing());
                btnFollow.setOnCheckedChangeListener(DreamHomeActivity.this);
                btnFollow.setText(dream.isFollowing() ? R.string.followed : R.string.follow);
            }
        });
        action.execute(new TypeReference<ApiResponse<Relationship>>() {
        });
    }

    private boolean onFollowChanged(CompoundButton buttonView, boolean isFollow) {
        boolean result = true;
        if (RuntimeInfo.getLoginAccount(this) == null) {
            // This runs inside the box's own listener call, where CompoundButton does not notify
            // again, so the revert does not re-enter this handler. The caller then skips the
            // request.
            buttonView.setChecked(!isFollow);
            ToastUtil.showWarningToast(this, R.string.login_first);
            result = false;
        } else {
            // The label changes right away; doFollow's failure path puts it back.
            buttonView.setText(isFollow ? R.string.followed : R.string.follow);
        }
        return result;
    }

    protected void doLike(final boolean isLike) {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_like, "dreamLike");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(dream.getId()));
        ApiAction<Likeable.LikeResult> action = new ApiAction<>(this, actionProperty, new ApiAction.OnSuccessListener<Likeable.LikeResult>() {
            @Override
            public void onSuccess(ApiAction<Likeable.LikeResult> action, ApiResponse<Likeable.LikeResult> response) {
                boolean newLiked = response.getData().isLiked();
                Stats stats = dream.getStats();
                if (stats != null) {
                    int oldNlikes = stats.getNLikes();
                    // The local count moves by one and never drops below zero; e.g. 3 becomes 4 on
                    // like, and 0 stays 0 on unlike. The label updates when the DreamUpdated
                    // broadcast returns through parseBroadcast.
                    stats.setNLikes(newLiked ? oldNlikes + 1 : Math.max(oldNlikes - 1, 0));
                }
                dream.setIsLiked(newLiked);
                Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.DreamUpdated.name());
                broadcastData.putExtra("dream", dream);
                broadcastData.putExtra("broadcast_source", DreamHomeActivity.class.getName());
                sendBroadcast(broadcastData);
                broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
                broadcastData.putExtra("feed", Feed.createFeed(dream));
                broadcastData.putExtra("broadcast_source", DreamHomeActivity.class.getName());
                sendBroadcast(broadcastData);
            }
        }, new ApiAction.OnFailListener<Likeable.LikeResult>() {
            @Override
            public void onFail(ApiAction<Likeable.LikeResult> action) {
                btnLike.setOnCheckedChangeListener(null);
                // Reverts the box to its state before the tap; the dream's liked flag is untouched
                // because only success writes it.
                btnLike.setChecked(!isLike);
                btnLike.setOnCheckedChangeListener(DreamHomeActivity.this);
            }

            @Override
            public void onEmpty(ApiAction<Likeable.LikeResult> action) {
                onFail(action);
            }
        });
        action.execute(new TypeReference<ApiResponse<Likeable.LikeResult>>() {
        });
    }

    /**
     * Same login gate as follow; the spring animation on the button's parent plays only when
     * liking, not when unliking.
     */
    private boolean onLikeChanged(CompoundButton buttonView, boolean isLike) {
        boolean result = true;
        if (RuntimeInfo.getLoginAccount(this) == null) {
            buttonView.setChecked(!isLike);
            ToastUtil.showWarningToast(this, R.string.login_first);
            result = false;
        } else {
            if (isLike) {
                AnimatorUtil.jumpAsSpring((View) buttonView.getParent());
            }
        }
        return result;
    }

    private void editDream() {
        DreamEditActivity.startActivity(this, dream);
    }

    public void share(View view) {
        // Does nothing until the full dream is loaded.
        if (dream != null && !dream.isIdOnly()) {
            ShareToDialog shareToDialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {
                @Override
                public void shareTo(String to) {
                    Activity self = DreamHomeActivity.this;
                    String imageUrl = dream.getImage();
                    String title = dream.getTitle();
                    String content = dream.getText();
                    // The id is passed as a String so MessageFormat does not group digits; as a
                    // number, 12345 would format as "12,345".
                    String url = MessageFormat.format(TenYearsConst.SHARE_DREAM_URL, String.valueOf(dream.getId()));
                    switch (to) {
                        case "weibo":
                            int shareType = 0;
                            // Weibo sharing opens an editor screen and also passes the dream
                            // owner's username.
                            String username = DreamHomeActivity.this.dream.getUser().getUsername();
                            SinaWeiboEditActivity.startActivity(self, title, content, url, null, false,
                                    imageUrl, shareType, username);
                            break;
                        case "wechat_friend": {
                            WeChatShare share = new WeChatShare(self, null);
                            // The last flag picks the target within the same SDK: false for a
                            // friend and true for the circle here, and for QQ below, false for a
                            // friend and true for Qzone.
                            share.share(title, content, url, null, false, imageUrl, false);
                            break;
                        }
                        case "wechat_circle": {
                            WeChatShare share = new WeChatShare(self, null);
                            share.share(title, content, url, null, false, imageUrl, true);
                            break;
                        }
                        case "qq_friend": {
                            QQShare share = new QQShare(self, null);
                            share.share(title, content, url, null, false, imageUrl, false);
                            break;
                        }
                        case "qzone": {
                            QQShare share = new QQShare(self, null);
                            share.share(title, content, url, null, false, imageUrl, true);
                            break;
                        }
                        case "copy_url": {
                            CommonUtil.writeTextToClipboard(self, url);
                            ToastUtil.showSuccessToast(self, R.string.url_copy_success);
                            break;
                        }
                        // Targets not matched by a case do nothing.
                        case "make_picture": {
                            DreamSharePicActivity.startActivity(self, dream);
                            break;
                        }
                    }
                }
            });
            // Turns on the copy-url and make-picture choices, which the last two cases handle.
            shareToDialog.setShowSaveUrlButton(true);
            shareToDialog.setShowMakePicButton(true);
            shareToDialog.show();
        }
    }

    /**
     * Lint for hard-coded left gravity is suppressed because the tooltip uses Gravity.LEFT. Clicks
     * on the pointer and on the dimmed overlay both end the guide, which is anchored on the reward
     * button.
     */
    @SuppressLint("RtlHardcoded")
    private void initTutorialShareDream() {
        shareDreamBtnHandler = TourGuide.init(this).with(TourGuide.Technique.Click).setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setOnPoninterOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareDreamTourGuideNextStep();
                            }
                        })
                        .setTitle(ResourceUtil.getString(this, R.string.share_dream_guide))
                        .setBackgroundDrawable(R.drawable.guide_tip_bg)
                        .setGravity(Gravity.LEFT)
                        .setTipViewMaginsDp(26, 5, 0, 0))
                .setOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#99000000"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareDreamTourGuideNextStep();
                            }
                        })).playOn(btnReward);
    }

    private void shareDreamTourGuideNextStep() {
        // Removes the guide first, then saves the completion flag that stops onCreate from showing
        // it again.
        shareDreamBtnHandler.cleanUp();
        setGuideFinish(PERF_KEY_SHARE_DREAM);
    }

    private void setGuideFinish(String key) {
        // Writes "guide_finish_tag" under the given key in the "pref_guide_show" group, so later
        // getPreferenceValue calls return a non-empty value.
        RuntimeInfo.updatePreferenceValue(this, "pref_guide_show", key, "guide_finish_tag", true);
    }
}
