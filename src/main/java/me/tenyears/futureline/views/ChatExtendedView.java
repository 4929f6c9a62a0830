/*
 * Fills a card that previews a feed or a reply to it, used both on its own and attached to a chat
 * message. fillReply builds the Feed from the reply's embedded feed data and, like fillFeed, hands
 * off to fillValues. fillValues shows exactly one of three panels: the quoted reply, a plain text
 * line, or a dream or plan card with a status icon, deadline and status text. Without a message
 * the card gets a plain selector background. With a message it becomes a bubble whose triangle
 * points left for received and right for sent messages, and a tap opens the feed detail screen.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;

import java.text.MessageFormat;
import java.util.Date;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.TouchableRelativeLayout;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

public class ChatExtendedView extends FrameLayout {

    /**
     * Pointer drawn beside the bubble; when a message is given, its height and margins set how far
     * down the content starts.
     */
    private View triangleView;
    private TouchableRelativeLayout contentView;
    /**
     * replyView, textView and futureView are the three alternate panels that showView toggles at
     * indexes 0, 1 and 2.
     */
    private View replyView;
    private TextView textView;
    private View futureView;

    private ImageView imgRight;
    private ImageView iconFutureStatus;
    private TextView txtReplyUser;
    private TextView txtReplyContent;
    private TextView txtFutureName;
    private TextView txtFutureDeadline;
    private TextView txtFutureStatus;

    /**
     * Reply prefix from resources with a trailing space appended, passed to formatReplyContent for
     * every reply.
     */
    private String replyFormat;

    public ChatExtendedView(Context context) {
        super(context);
        init(context);
    }

    public ChatExtendedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this; inflating with this as root attaches the layout's children
     * directly under this FrameLayout before the lookups run.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.chat_extended_view, this);
        contentView = (TouchableRelativeLayout) findViewById(R.id.contentView);
        triangleView = findViewById(R.id.triangleView);
        replyView = findViewById(R.id.replyView);
        textView = (TextView) findViewById(R.id.textView);
        futureView = findViewById(R.id.futureView);
        imgRight = (ImageView) findViewById(R.id.imgRight);
        iconFutureStatus = (ImageView) findViewById(R.id.iconFutureStatus);
        txtReplyUser = (TextView) findViewById(R.id.txtReplyUser);
        txtReplyContent = (TextView) findViewById(R.id.txtReplyContent);
        txtFutureName = (TextView) findViewById(R.id.txtFutureName);
        txtFutureDeadline = (TextView) findViewById(R.id.txtFutureDeadline);
        txtFutureStatus = (TextView) findViewById(R.id.txtFutureStatus);

        replyFormat = ResourceUtil.getString(context, R.string.reply_format)+" ";
    }

    /**
     * fillValues reads the created feed's image before anything else, so Feed.createFeed must
     * return a feed for this reply's data.
     */
    public void fillReply(Reply reply, EMMessage message) {
        Feed feed = Feed.createFeed(reply.getFeedData());
        fillValues(feed, reply, message);
    }

    /**
     * Passes no reply, so the panel is chosen from the feed's type alone.
     */
    public void fillFeed(Feed feed, EMMessage message) {
        fillValues(feed, null, message);
    }

    /**
     * The view may be refilled for different items, so each branch sets the visibilities and
     * layout rules it relies on instead of assuming the inflated defaults.
     */
    @SuppressLint("RtlHardcoded")
    private void fillValues(final Feed feed, Reply reply, EMMessage message) {
        final Context context = getContext();
        // The right-hand thumbnail is shown only when checkURL returns a non-null URL; otherwise
        // it is removed from layout with GONE.
        String img = CommonUtil.checkURL(feed.getImage());
        if (img != null) {
            ResourceUtil.loadImage(imgRight, img, 0, 0);
            imgRight.setVisibility(View.VISIBLE);
        } else {
            imgRight.setVisibility(View.GONE);
        }

        // A reply takes priority over the feed's type: the quoted reply panel is shown even when
        // the feed is a dream or plan.
        if (reply != null) {
            String replyUser = ResourceUtil.getString(context, R.string.reply_user_quote_format);
            // The username is HTML-escaped before it goes into the format string parsed by
            // Html.fromHtml, so markup characters in a name show as plain text.
            txtReplyUser.setText(Html.fromHtml(MessageFormat.format(replyUser, TextUtils.htmlEncode(reply.getUser().getUsername()))));

            txtReplyContent.setText(TenYearsUtil.formatReplyContent(context, reply.getText(), replyFormat, reply.getToUser(), "AAAAAA"));
            showView(0);
        } else {
            // Dream card: the deadline and status lines are always visible, so the icon and title
            // are pinned to the top and the title is kept to one line.
            if (feed.isDream()) {
                Dream dream = (Dream) feed.getData();
                TenYearsConst.FutureResult res = TenYearsConst.FutureResult.getResultByStatus(dream.getStatus());
                RelativeLayout.LayoutParams imgLP = (RelativeLayout.LayoutParams) iconFutureStatus.getLayoutParams();
                RelativeLayout.LayoutParams txtLP = (RelativeLayout.LayoutParams) txtFutureName.getLayoutParams();

                iconFutureStatus.setImageResource(res.getIcon());
                txtFutureDeadline.setText(TenYearsUtil.getDreamTimeInterval(context, dream));
                txtFutureDeadline.setVisibility(View.VISIBLE);
                txtFutureStatus.setText(TenYearsUtil.getFutureStatusInfo(context, dream.getStatus(), true));
                txtFutureStatus.setVisibility(View.VISIBLE);
                txtFutureName.setText(dream.getTitle());

                // These LayoutParams carry over from earlier fills, so the opposite rule is
                // removed before the new one is added; -1 is RelativeLayout.TRUE.
                CompatibilityUtil.removeRelativeLayoutRule(imgLP, RelativeLayout.CENTER_VERTICAL);
                imgLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                CompatibilityUtil.removeRelativeLayoutRule(txtLP, RelativeLayout.CENTER_VERTICAL);
                txtLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                txtFutureName.setMaxLines(1);
                showView(2);

            } else if (feed.isPlan()) {
                Plan plan = (Plan) feed.getData();
                // Deadline is in seconds and is multiplied by 1000 for Date below; zero or less
                // means no deadline, and that line is hidden.
                final long ddl = plan.getDeadline();
                final TenYearsConst.FutureResult res = TenYearsConst.FutureResult.getResultByStatus(plan.getStatus());
                RelativeLayout.LayoutParams imgLP = (RelativeLayout.LayoutParams) iconFutureStatus.getLayoutParams();
                RelativeLayout.LayoutParams txtLP = (RelativeLayout.LayoutParams) txtFutureName.getLayoutParams();

                // n counts hidden secondary lines; the deadline and the status each add one when
                // hidden.
                int n = 0;
                if (ddl > 0) {
                    String text = TenYearsConst.DEFAULT_DATE_FORMAT.format(new Date(ddl * 1000L));
                    txtFutureDeadline.setText(text);
                    txtFutureDeadline.setVisibility(View.VISIBLE);
                } else {
                    txtFutureDeadline.setVisibility(View.GONE);
                    n++;
                }

                // Status text appears only for Delayed or Failed plans; other results show just
                // the icon.
                if (res == TenYearsConst.FutureResult.Delayed || res == TenYearsConst.FutureResult.Failed) {
                    txtFutureStatus.setVisibility(View.VISIBLE);
                    String futureStatus = TenYearsUtil.getFutureStatusInfo(context, plan.getStatus(), false);
                    txtFutureStatus.setText(futureStatus);
                } else {
                    txtFutureStatus.setVisibility(View.GONE);
                    n++;
                }
                // With both lines hidden (n == 2) the title is centered and may wrap to two lines;
                // otherwise it is top-aligned at one line. For example, no deadline but a Failed
                // plan gives n = 1, so one line.
                if (n == 2) {
                    CompatibilityUtil.removeRelativeLayoutRule(txtLP, RelativeLayout.ALIGN_PARENT_TOP);
                    txtLP.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    txtFutureName.setMaxLines(2);
                } else {
                    CompatibilityUtil.removeRelativeLayoutRule(txtLP, RelativeLayout.CENTER_VERTICAL);
                    txtLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    txtFutureName.setMaxLines(1);
                }

                // Unlike the dream card, the plan icon is always centered vertically.
                CompatibilityUtil.removeRelativeLayoutRule(imgLP, RelativeLayout.ALIGN_PARENT_TOP);
                imgLP.addRule(RelativeLayout.CENTER_VERTICAL, -1);

                iconFutureStatus.setImageResource(res.getPlanIcon());
                txtFutureName.setText(plan.getTitle());

                showView(2);
            } else {
                // Articles show their title and every other feed type its content.
                String content = feed.isArticle() ? feed.getTitle() : feed.getContent();
                textView.setText(content);
                showView(1);
            }
        }

        // Without a message only the background is set; the bubble margins, triangle and click
        // listener are left as they are.
        if (message == null) {
            contentView.setBackgroundResource(R.drawable.e4e5e6_top_with_white_selector);
        } else {
            ViewGroup.MarginLayoutParams vmp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) triangleView.getLayoutParams();
            if (message.direct == EMMessage.Direct.RECEIVE) {
                lp.gravity = Gravity.LEFT;
            } else {
                lp.gravity = Gravity.RIGHT;
            }
            // The content starts below the triangle: a 12 px triangle with a 2 px top and 0 px
            // bottom margin gives a 14 px top margin.
            vmp.topMargin = triangleView.getLayoutParams().height + lp.topMargin + lp.bottomMargin;
            vmp.leftMargin = vmp.rightMargin = CommonUtil.dp2pxInt(context, 10);

            triangleView.setVisibility(View.VISIBLE);
            // FrameLayout draws children in order, so moving the triangle to the front keeps it
            // drawn above the content.
            triangleView.bringToFront();
            contentView.setLinkageViews(triangleView);
            // Starting FeedDetailActivity needs an Activity, so a view hosted in any other context
            // gets no tap action.
            if (context instanceof Activity) {
                contentView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FeedDetailActivity.startActivity((Activity) context, feed, false);
                    }
                });
            }
        }
    }

    /**
     * Index 0 shows the reply panel, 1 the text and 2 the future card, and the other two become
     * GONE; an index outside 0 to 2 hides all three.
     */
    private void showView(int viewIndex) {
        View[] views = {
                replyView, textView, futureView
        };
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(viewIndex == i ? View.VISIBLE : View.GONE);
        }
    }

}
