/*
 * Builds a card showing one user's name, current and future descriptions, background image,
 * avatar, and dream, following and follower counts. The constructor inflates the layout and finds
 * the child views, then adds a drop shadow: native elevation on Lollipop and later, a
 * ShadowViewHelper shadow on older versions. A caller then passes a User to fillData, which fills
 * every view. Each count is rendered through the same HTML pattern held in statFormat, which is
 * read once at construction.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangjie.shadowviewhelper.ShadowProperty;
import com.wangjie.shadowviewhelper.ShadowViewHelper;

import java.text.MessageFormat;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;

public class RefereeDreamerCardItemView extends FrameLayout {
    public RoundImageView imgUserBg;
    private ImageView imgUserHeader;
    private TextView txtUserName;
    private TextView txtCurrentDesc;
    private TextView txtFutureDesc;
    private TextView txtFollowerCount;
    private TextView txtFollowingCount;
    private TextView txtDreamCount;
    /**
     * HTML pattern used for all three stat rows; argument {0} is the count and {1} is the label,
     * and the result goes through Html.fromHtml.
     */
    private String statFormat;

    public RefereeDreamerCardItemView(Context context) {
        super(context);
        initView(context);
    }

    public RefereeDreamerCardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Read before inflating so the pattern is ready before any fillData call.
        statFormat = ResourceUtil.getString(getContext(), R.string.dream_stat_format_single_gray);

        // Inflates with this view as parent, so the layout's root is attached here and the
        // findViewById calls below search inside it.
        inflate(context, R.layout.referee_dreamer_card_item, this);
        imgUserBg = (RoundImageView) findViewById(R.id.imgUserBg);
        imgUserHeader = (ImageView) findViewById(R.id.imgUserHeader);
        imgUserBg = (RoundImageView) findViewById(R.id.imgUserBg);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtCurrentDesc = (TextView) findViewById(R.id.txtCurrentDesc);
        txtFutureDesc = (TextView) findViewById(R.id.txtFutureDesc);
        txtDreamCount = (TextView) findViewById(R.id.dreamNumber);
        txtFollowingCount = (TextView) findViewById(R.id.followingNumber);
        txtFollowerCount = (TextView) findViewById(R.id.followerNumber);

        // Native elevation needs padding around the content so the shadow is not clipped. The
        // inner view gets 10dp on the left, right and bottom; this frame gets 5dp on the sides and
        // bottom and 10dp on top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View contentView = findViewById(R.id.contentView);
            int paddingHalf = CommonUtil.dp2pxInt(context, 10);
            int shadowHalfRadius = CommonUtil.dp2pxInt(context, 5);
            contentView.setElevation(shadowHalfRadius);
            contentView.setPadding(paddingHalf, 0, paddingHalf, paddingHalf);
            setPadding(shadowHalfRadius, paddingHalf, shadowHalfRadius, shadowHalfRadius);
        } else {
            // Below Lollipop the shadow is drawn by ShadowViewHelper in semi-transparent black,
            // with a 7.5dp radius used for both offsets.
            int shadowRadius = CommonUtil.dp2pxInt(context, 7.5f);
            ShadowProperty shadowProperty = new ShadowProperty().setShadowColor(0x77000000).setShadowRadius(shadowRadius);
            ShadowViewHelper.bindShadowHelper(shadowProperty, this, shadowRadius, shadowRadius);
        }
    }

    /**
     * Expects a non-null User whose getStats() is also non-null, because both are dereferenced
     * with no check.
     */
    public void fillData(User itemData) {
        refreshUserInfo(itemData);
    }

    private void refreshUserInfo(final User userInfo) {
        Stats stats = userInfo.getStats();
        String currentFormat = ResourceUtil.getString(getContext(), R.string.current_desc_format);
        String futureFormat = ResourceUtil.getString(getContext(), R.string.future_desc_format);
        txtUserName.setText(userInfo.getUsername());
        // The value is inserted by MessageFormat before Html.fromHtml runs, so the user's text is
        // HTML-encoded first and its markup characters are shown as plain text.
        txtCurrentDesc.setText(Html.fromHtml(MessageFormat.format(currentFormat, TextUtils.htmlEncode(String.valueOf(userInfo.getCurrentDesc())))));
        txtFutureDesc.setText(Html.fromHtml(MessageFormat.format(futureFormat, TextUtils.htmlEncode(String.valueOf(userInfo.getFutureDesc())))));

        ResourceUtil.loadImage(imgUserBg, userInfo.getImage(), 0, 0);
        ResourceUtil.loadImage(imgUserHeader, userInfo.getAvatar(), 0, 0);

        // The dream and following counts go into MessageFormat as they are, together with their
        // localized labels.
        txtDreamCount.setText(Html.fromHtml(MessageFormat.format(statFormat, stats.getNDreams(), ResourceUtil.getString(getContext(), R.string.dream))));
        txtFollowingCount.setText(Html.fromHtml(MessageFormat.format(statFormat, stats.getNFollowing(), ResourceUtil.getString(getContext(), R.string.follow))));
        txtFollowerCount.setText(getFansNumStr(stats.getNFollowers()));
    }

    /**
     * A negative follower count is shown as the infinity string; any other value is shown as a
     * number. For example, -1 gives the infinity resource and 42 gives "42", and either one then
     * fills {0} of statFormat with the follower label in {1}.
     */
    private Spanned getFansNumStr(int fansNum) {
        String fansNumStr;
        if (fansNum < 0) {
            fansNumStr = ResourceUtil.getString(getContext(), R.string.infinity);
        } else {
            fansNumStr = String.valueOf(fansNum);
        }
        return Html.fromHtml(MessageFormat.format(statFormat, fansNumStr, ResourceUtil.getString(getContext(), R.string.follower_nick)));
    }
}
