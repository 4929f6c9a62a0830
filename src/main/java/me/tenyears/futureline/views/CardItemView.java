/*
 * A card view showing a user's background image, avatar, name, current and future descriptions,
 * and three counts: dreams, following and followers. Construction inflates the layout, caches the
 * child views and the count format, and puts a shadow on the content block. fillData then fills
 * every field from a user object and must run after construction. A separate method shows or hides
 * the follow button's container.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wangjie.shadowviewhelper.ShadowProperty;
import com.wangjie.shadowviewhelper.ShadowViewHelper;

import java.text.MessageFormat;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.TouchableRelativeLayout;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;

public class CardItemView extends TouchableRelativeLayout {

    public RoundImageView imgUserBg;
    private TextView txtCurrentDesc;
    private TextView txtFutureDesc;
    private TextView txtUserName;
    private ImageView imgUserHeader;
    private TextView txtDreamCount;
    private TextView txtFollowingCount;
    private TextView txtFollowerCount;
    private FrameLayout followButtonParent;
    private LinearLayout contentRelayout;
    /**
     * This format is loaded once in initView and shared by all three counts. Its first argument is
     * the number and its second the label.
     */
    private String statFormat;

    public CardItemView(Context context) {
        super(context);
        initView(context);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 实现View里的xml布局
     */
    private void initView(Context context) {
        // The layout is inflated into this view, so its children become children of this card.
        inflate(context, R.layout.referee_dream_card_item, this);
        statFormat = ResourceUtil.getString(getContext(), R.string.dream_stat_format_single_gray);

        imgUserBg = (RoundImageView) findViewById(R.id.imgUserBg);
        imgUserHeader = (ImageView) findViewById(R.id.imgUserHeader);
        imgUserBg = (RoundImageView) findViewById(R.id.imgUserBg);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtCurrentDesc = (TextView) findViewById(R.id.txtCurrentDesc);
        txtFutureDesc = (TextView) findViewById(R.id.txtFutureDesc);

        txtDreamCount = (TextView) findViewById(R.id.dreamNumber);
        txtFollowingCount = (TextView) findViewById(R.id.followingNumber);
        txtFollowerCount = (TextView) findViewById(R.id.followerNumber);
        followButtonParent = (FrameLayout) findViewById(R.id.followButtonParent);
        contentRelayout = (LinearLayout) findViewById(R.id.contentRelayout);

        // The shadow colour is black at alpha 0x77, about 47 percent opacity.
        ShadowProperty sp = new ShadowProperty()
                .setShadowColor(0x77000000).setShadowRadius(15);
        ShadowViewHelper.bindShadowHelper(sp, contentRelayout, 15f, 15f);
    }

    public void fillData(User itemData) {
        refreshUserInfo(itemData);
    }

    private void refreshUserInfo(User userData) {

        // getStats must not be null, since each count is read from it.
        Stats userStat = userData.getStats();

        String currentDescFormat = ResourceUtil.getString(getContext(), R.string.current_desc_format);
        String futureDescFormat = ResourceUtil.getString(getContext(), R.string.future_desc_format);

        txtUserName.setText(userData.getUsername());
        // User text is HTML-encoded before it is merged into HTML, so any markup in a description
        // is shown as text.
        txtCurrentDesc.setText(Html.fromHtml(MessageFormat.format(currentDescFormat, TextUtils.htmlEncode(String.valueOf(userData.getCurrentDesc())))));
        txtFutureDesc.setText(Html.fromHtml(MessageFormat.format(futureDescFormat, TextUtils.htmlEncode(String.valueOf(userData.getFutureDesc())))));

        ResourceUtil.loadImage(imgUserBg, userData.getImage(), 0, 0);
        ResourceUtil.loadImage(imgUserHeader, userData.getAvatar(), 0, 0);
        // MessageFormat gets the raw count here, so a numeric count is shown with locale grouping;
        // for example, 1234 becomes "1,234" in an English locale.
        txtDreamCount.setText(Html.fromHtml(MessageFormat.format(statFormat, userStat.getNDreams(), ResourceUtil.getString(getContext(), R.string.dream))));
        txtFollowingCount.setText(Html.fromHtml(MessageFormat.format(statFormat, userStat.getNFollowing(), ResourceUtil.getString(getContext(), R.string.follow))));
        // Followers go through getFansNumStr, which passes the count to MessageFormat as a string.
        txtFollowerCount.setText(getFansNumStr(userStat.getNFollowers()));
    }

    /**
     * The number is turned into a string before formatting, so 1234 shows as "1234" with no
     * grouping. The label is the follower nickname string.
     */
    private Spanned getFansNumStr(int num) {
        String numStr = null;
        // a negative count is shown as infinity
        if (num < 0)
            numStr =  ResourceUtil.getString(getContext(), R.string.infinity);
        else
            numStr = String.valueOf(num);

        return Html.fromHtml(MessageFormat.format(statFormat, numStr, ResourceUtil.getString(getContext(), R.string.follower_nick)));
    }

    public void isShowFollowView(boolean isShow){
        if(isShow){
            followButtonParent.setVisibility(View.VISIBLE);
        }else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            followButtonParent.setVisibility(View.GONE);
        }
    }

}
