/*
 * Base list adapter for feed rows: it reads from a shared list of Feed objects, and subclasses
 * supply getView plus a FeedViewHolder whose refreshUI binds one row. A like toggle first passes
 * onLikeChanged (login check and spring animation), then doLike posts to the server, updates the
 * feed's like count and liked flag, redraws and broadcasts a FeedUpdated intent carrying the feed.
 * Sharing opens a ShareToDialog whose chosen id routes to QQ, WeChat, Weibo, clipboard, a
 * share-picture activity or chat. In detail view, notifyDataSetChanged re-binds only position 0
 * into firstConvertView instead of letting the list rebuild.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.IOUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.DreamSharePicActivity;
import me.tenyears.futureline.PlanSharePicActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.SinaWeiboEditActivity;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.Shareable;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public abstract class AbstractFeedAdapter extends BaseAdapter {

	protected Activity activity;
	protected List<Feed> feeds;
	/**
	 * Row view for position 0 that notifyDataSetChanged re-binds in detail view; while it is null,
	 * a detail-view refresh does nothing and the callback is not fired.
	 */
	protected View firstConvertView;
	protected FeedViewHolder firstHolder;
	/**
	 * Static, so one copy of the asset template is shared by every adapter instance after the
	 * first getArticleStyleTemplet call.
	 */
	private static String articleStyleTemplet;

	protected DataSetChangedCallback dataSetChangedCallback;

	/**
	 * When set, notifyDataSetChanged does not refresh all data, but only
	 * re-binds the first item's view.
	 */
	protected boolean inDetailView;

	protected boolean inDreamHome;

	/**
	 * Indicate whether this list belongs to current app user's dreams.
	 */
	protected boolean selfDream;

	public FeedViewHolder getFirstHolder() {
		return firstHolder;
	}

	public boolean isInDetailView() {
		return inDetailView;
	}

	public void setInDetailView(boolean inDetailView) {
		this.inDetailView = inDetailView;
	}

	public boolean isInDreamHome() {
		return inDreamHome;
	}

	public void setInDreamHome(boolean inDreamHome) {
		this.inDreamHome = inDreamHome;
	}

	public DataSetChangedCallback getDataSetChangedCallback() {
		return dataSetChangedCallback;
	}

	public void setDataSetChangedCallback(DataSetChangedCallback dataSetChangedCallback) {
		this.dataSetChangedCallback = dataSetChangedCallback;
	}

	public boolean isSelfDream() {
		return selfDream;
	}

	/**
	 * Indicate whether this list is belongs to current app user's. @see
	 * {@link #selfDream}
	 */
	public void setSelfDream(boolean selfDream) {
		this.selfDream = selfDream;
	}
	
	public AbstractFeedAdapter(Activity activity, List<Feed> feeds) {
		this.activity = activity;
		this.feeds = feeds;
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int position) {
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when items are inserted or removed.
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// The detail-view branch calls getView directly with a null parent, so getView must not
		// need the parent on that path.
		if (!inDetailView)
			super.notifyDataSetChanged();
		else {
			if (firstConvertView != null) {
				getView(0, firstConvertView, null);
				if (dataSetChangedCallback != null)
					dataSetChangedCallback.onDataSetChanged();
			}
		}
	}

	/**
	 * actionFile selects the request within R.xml.action_like; the arguments are the session token
	 * and the feed id. The server's liked flag decides the count: true adds one, false subtracts
	 * one but never below zero, so 0 stays 0. On failure or an empty reply the feed is left
	 * untouched and only redrawn.
	 */
	protected void doLike(String actionFile, final Feed feed) {
		ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_like, actionFile);
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(feed.getId()));
		ApiAction<Likeable.LikeResult> likeAction = new ApiAction<Likeable.LikeResult>(activity, actionProperty, new ApiAction.OnSuccessListener<Likeable.LikeResult>() {
			@Override
			public void onSuccess(final ApiAction<Likeable.LikeResult> action, final ApiResponse<Likeable.LikeResult> response) {
				final boolean newLiked = response.getData().isLiked();
				Stats stats = feed.getStats();
				if (stats != null) {
					int oldNlikes = stats.getNLikes();
					stats.setNLikes(newLiked ? oldNlikes + 1 : Math.max(oldNlikes - 1, 0));
				}
				((Likeable) feed.getData()).setIsLiked(newLiked);
				notifyDataSetChanged();

				Intent broadcastData = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
				broadcastData.putExtra("feed", feed);
				// Carries the sending activity's class name next to the updated feed.
				broadcastData.putExtra("broadcast_source", activity.getClass().getName());
				activity.sendBroadcast(broadcastData);
			}
		}, new ApiAction.OnFailListener<Likeable.LikeResult>() {
			@Override
			public void onFail(ApiAction<Likeable.LikeResult> action) {
				notifyDataSetChanged();
			}

			@Override
			public void onEmpty(ApiAction<Likeable.LikeResult> action) {
				notifyDataSetChanged();
			}
		});
		// The anonymous TypeReference subclass keeps the full generic type so fastjson can parse
		// the nested LikeResult.
		likeAction.execute(new TypeReference<ApiResponse<Likeable.LikeResult>>() {
		});
	}

	/**
	 * @return whether need further process
	 */
	protected boolean onLikeChanged(final CompoundButton buttonView, final boolean newChecked) {
		// Runs after the checkbox has already toggled; returning false tells the caller to stop,
		// true to go on.
		if (RuntimeInfo.getLoginAccount(activity) == null) {
			buttonView.setChecked(!newChecked); // first revert because it's changed already
			ToastUtil.showWarningToast(activity, R.string.login_first);
			return false;
		}
		if (newChecked)
			AnimatorUtil.jumpAsSpring(buttonView);
		return true;
	}

	public String getArticleStyleTemplet() {
		// A null result from the asset read leaves the cache empty, so the read is retried on the
		// next call.
		if (articleStyleTemplet == null)
			articleStyleTemplet = IOUtil.getAssetsContent(activity, "article_style_templet.html");
		return articleStyleTemplet;
	}

	public interface DataSetChangedCallback {
		void onDataSetChanged();
	}

	/**
	 * Per-row view holder that also implements Shareable, so a row can open the share dialog for
	 * its own feed.
	 */
	public abstract class FeedViewHolder implements Shareable {
		protected TextView feedContentTitle;
		protected RoundImageView imgDreamerHeader;
		protected NinePhotoCard feedContentImages;
		protected WebView feedContentWebView;
		protected TextView feedContentSummary;
		protected ImageButton btnReward;
		protected ImageButton btnReply;
		protected TextView dreamerName;
		protected TextView feedTime;
		protected CheckBox btnLike;
		protected TextView likedNum;
		protected TextView dreamName;
		protected TextView replyNum;

		@Override
		public void share(Object shareData) {
			share((Feed) shareData);
		}

		protected void share(final Feed feed) {
			// Image fallback: feed image, then the dream's image, then the user's avatar, but the
			// avatar is tried only when the feed has a dream; a feed with no image and no dream
			// shares with a null image.
			String imageUrl = feed.getImage();
			final Dream dream = feed.getFeedDream();
			final User user = feed.getUser();
			if (imageUrl == null && dream != null) {
				imageUrl = dream.getImage();
				if (imageUrl == null && user != null)
					imageUrl = user.getAvatar();
			}
			final String shareImageUrl = imageUrl;

			ShareToDialog shareToDialog = new ShareToDialog(activity, new ShareToDialog.ShareToCallback() {
				@Override
				public void shareTo(String id) {
					String title = feed.getTitle();
					String content = feed.getContent();
					// The share link fills SHARE_FEED_URL's placeholders with the feed id and its
					// share type.
					String link = MessageFormat.format(TenYearsConst.SHARE_FEED_URL, String.valueOf(feed.getId()), feed.getTypeForShare());
					// Article content is HTML, so it is reduced to plain text before it is passed
					// to the share targets.
					if (feed.isArticle() && content != null && !content.isEmpty())
						content = Html.fromHtml(content).toString();
					switch (id) {
					case "qq_friend":
						// The final boolean selects QZone instead of a QQ friend, and for WeChat
						// the circle instead of a friend.
						new QQShare(activity, null).share(title, content, link, null, false, shareImageUrl, false);
						break;
					case "qzone":
						new QQShare(activity, null).share(title, content, link, null, false, shareImageUrl, true);
						break;
					case "wechat_friend":
						new WeChatShare(activity, null).share(title, content, link, null, false, shareImageUrl, false);
						break;
					case "wechat_circle":
						new WeChatShare(activity, null).share(title, content, link, null, false, shareImageUrl, true);
						break;
					case "copy_url":
						CommonUtil.writeTextToClipboard(activity, link);
						ToastUtil.showSuccessToast(activity, R.string.url_copy_success);
						break;
					case "make_picture":
						if (feed.isDream())
							DreamSharePicActivity.startActivity(activity, dream);
						else if (feed.isPlan())
							PlanSharePicActivity.startActivity(activity, feed);
						break;
					case "weibo":
						// Requires getTypeForShare to be a numeric string, or parseInt throws.
						// Nothing happens when the feed has no user.
						int shareType = Integer.parseInt(feed.getTypeForShare());
						if (user != null)
							SinaWeiboEditActivity.startActivity(activity, title, content, link, null, false, shareImageUrl, shareType, user
									.getUsername());
						break;
					case "chat_with":
						// Chat needs both a logged-in current user and a feed author.
						User currentUser = RuntimeInfo.getCurrentUser(activity);
						if (currentUser != null && user != null) {
							ChatUser selfChatUser = TenYearsUtil.createChatUser(currentUser);
							ChatUser friend = TenYearsUtil.createChatUser(user);
							ChatActivity.startActivity(activity, selfChatUser, friend, feed.getData());
						}
						break;
					}
				}
			});
			shareToDialog.setShowSaveUrlButton(true);
			shareToDialog.setShowMakePicButton(feed.isDream() || feed.isPlan());
			// The chat button appears only for another user's feed while someone is logged in.
			if (user != null && !RuntimeInfo.isSelf(activity, user.getId()) && RuntimeInfo.getLoginAccount(activity) != null)
				shareToDialog.setShowChatButton(true);
			shareToDialog.show();
		}

		protected abstract void refreshUI(View convertView, int position);

		public CheckBox getLikeButton() {
			return btnLike;
		}
	}
}
