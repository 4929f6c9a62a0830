/*
 * Lists the replies of one feed as rows, each showing the author's avatar and name, the time, a
 * private-lock mark, a like count and a like toggle, and turns the shared reply input into a
 * "reply to" draft. getView binds each recycled row through ViewHolder.refreshUI, which reads the
 * Reply objects in replyList directly, so changes to those objects appear only after
 * notifyDataSetChanged. A like toggle goes through onLikeChanged for a login check and then to
 * doLike. doLike writes the server's result back into the Reply's stats and liked flag before
 * refreshing the list. markReplyTo fills txtInput with a marker and stores the target ids on it as
 * view tags.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.AnimatorUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class FeedReplyAdapter extends BaseAdapter {
	private Activity activity;
	private Feed feed;
	private AbstractFeedAdapter feedAdapter;
	private List<Reply> replyList;
	private EditText txtInput;
	private View emptyView;
	/**
	 * Taken from the launching intent's "replies_pk" extra and false when absent; when set,
	 * markReplyTo first reveals the input of a FeedDetailActivity host.
	 */
	private boolean repliesPk;
	
	private final String REPLY_FORMAT;	// 额外固定不变的回复文字
	private InputMethodManager imManager;
	
	public FeedReplyAdapter(Activity activity, Feed feed, AbstractFeedAdapter adapter, List<Reply> replyList, EditText txtInput, View emptyView) {
		this.activity = activity;
		this.feed = feed;
		this.feedAdapter = adapter;
		this.replyList = replyList;
		this.txtInput = txtInput;
		this.emptyView = emptyView;
		
		this.repliesPk = activity.getIntent().getBooleanExtra("replies_pk", false);
		this.imManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The trailing space separates the rendered marker from the text the user types; the same
		// pattern is passed to formatReplyContent when rows are drawn, so drafts and shown replies
		// share one format.
		this.REPLY_FORMAT = ResourceUtil.getString(activity, R.string.reply_format) + " ";
	}
	
	@Override
	public int getCount() {
		return replyList.size();
	}

	@Override
	public Object getItem(int position) {
		return replyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 标记要回复用户
	 * @param reply
	 */
	public void markReplyTo(Reply reply) {
		// Delegates with the author's name, the reply id and the author id, so the reply must
		// carry a non-null user.
		User user = reply.getUser();
		this.markReplyTo(user.getUsername(), reply.getId(), user.getId());
	}
	
	/**
	 * Only warns when no account is logged in. Otherwise it HTML-encodes the name so characters
	 * such as < or & survive Html.fromHtml, formats it into REPLY_FORMAT, recolours it, and puts
	 * the result into the input.
	 */
	private void markReplyTo(String userName, int replyToId, int replyToUserId) {
		LoginAccount loginAccount = RuntimeInfo.getLoginAccount(activity);
		if (loginAccount == null) {
			ToastUtil.showWarningToast(activity, R.string.login_first);
			return;
		}
		
		if (repliesPk && activity instanceof FeedDetailActivity) {
			((FeedDetailActivity)activity).setInputVisible(true);
		}
		
		String replyTo = MessageFormat.format(REPLY_FORMAT, TextUtils.htmlEncode(userName));	// 回复XXX:
		replyTo = TenYearsUtil.resetReplyToColor(replyTo, null);
		
		if (this.txtInput != null) {
			Spanned replyToSpan = Html.fromHtml(replyTo);
			// The three tags carry the reply target with the input: the reply id, the target user
			// id, and the marker as plain text without spans.
			this.txtInput.setTag(R.id.reply_to_id, replyToId);
			this.txtInput.setTag(R.id.reply_to_uid, replyToUserId);
			this.txtInput.setTag(R.id.reply_to_mark, replyToSpan.toString());
			this.txtInput.setText(replyToSpan);
			// The cursor goes after the marker so typing continues behind it.
			this.txtInput.setSelection(this.txtInput.getText().length());
			// The keyboard request is posted rather than made directly, so it runs on a later turn
			// of the UI thread after the new text and selection are applied.
			this.txtInput.post(new Runnable() {
				@Override
				public void run() {
					imManager.showSoftInput(txtInput, InputMethodManager.SHOW_FORCED);					
				}
			});
		}
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// uid is 0 when nobody is logged in, which disables the row click below; the position
		// check keeps the menu action to positions inside replyList.
		LoginAccount loginAccount = RuntimeInfo.getLoginAccount(activity);
		int uid = loginAccount == null ? 0 : loginAccount.getUid();
		boolean canOpenMenu = uid > 0 && position >= 0 && position < this.getCount();
		
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.feed_reply_item, parent, false);
			holder = new ViewHolder();
			
			holder.itemTopSep = convertView.findViewById(R.id.itemTopSep);
			
			holder.imgHeader =  (RoundImageView)convertView.findViewById(R.id.imgHeader);
			holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
			holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			holder.txtLikedNum = (TextView)convertView.findViewById(R.id.txtLikedNum);
			holder.txtReply = (TextView)convertView.findViewById(R.id.txtReply);
			holder.imgLockMark = convertView.findViewById(R.id.imgLockMark);
			holder.btnLike = (CheckBox)convertView.findViewById(R.id.btnLike);
			
			holder.imgHeader.setCircle(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Logged-in users get a per-row menu action bound to this position; otherwise the listener
		// is cleared and clicking turned off, because a recycled row may still carry the previous
		// row's listener.
		if (canOpenMenu) {
			convertView.setOnClickListener(new OpenReplyMenuAction(activity, this, feedAdapter, feed, replyList, position));
		} else {
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		
		holder.refreshUI(position);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Besides refreshing rows, this shows emptyView only while replyList has no items, so
		// every refresh path, like results included, keeps it in step.
		super.notifyDataSetChanged();
		if (emptyView != null) {
			emptyView.setVisibility(replyList.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class ViewHolder {
		private View itemTopSep;
		private RoundImageView imgHeader;
		private TextView txtUserName;
		private TextView txtTime;
		private TextView txtLikedNum;
		private TextView txtReply;
		private View imgLockMark;
		private CheckBox btnLike;
		
		/**
		 * 显示UI
		 * @param position
		 */
		private void refreshUI(int position) {
			final Reply reply = (Reply)getItem(position);
			final User user = reply.getUser();
			Stats stats = reply.getStats();
			boolean isLiked = reply.isLiked();
			// A reply without stats counts as zero likes, and the count label is hidden at zero.
			int nLikes = stats == null ? 0 : stats.getNLikes();
			
			// Only the first row shows the top separator; the explicit GONE resets recycled rows.
			this.itemTopSep.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			this.txtUserName.setText(user.getUsername());
			this.txtReply.setText(TenYearsUtil.formatReplyContent(activity, reply.getText(), REPLY_FORMAT, reply.getToUser(), null));
			
			Calendar c = Calendar.getInstance();
			// Timestamps are in seconds; multiplying by 1000L in long arithmetic gives
			// milliseconds, so 1500000000 becomes 1500000000000 without int overflow.
			c.setTimeInMillis(reply.getTimestamp() * 1000L);
			this.txtTime.setText(TenYearsConst.DEFAULT_DATE_TIME_FORMAT.format(c.getTime()));
			this.imgLockMark.setVisibility(reply.isPrivate() ? View.VISIBLE : View.GONE);
			this.txtLikedNum.setText(String.valueOf(nLikes));
			this.txtLikedNum.setVisibility(nLikes == 0 ? View.GONE : View.VISIBLE);
			
			ResourceUtil.loadImage(imgHeader, user.getAvatar(), 0, 0);
			
			View.OnClickListener toUserHomeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 去用户主页
					PersonalActivity.startActivity(activity, user.getId());
				}
			};
			imgHeader.setOnClickListener(toUserHomeListener);
			this.txtUserName.setOnClickListener(toUserHomeListener);
			
			// 先移除监听，避免 setChecked 触发回调
			this.btnLike.setOnCheckedChangeListener(null);
			this.btnLike.setChecked(isLiked);
			
			// The new listener captures this row's reply, so a recycled view always likes the
			// reply it currently shows.
			this.btnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (onLikeChanged(buttonView, isChecked)) {
						// The API key is the feed's key type followed by "ReplyLike", so the
						// endpoint follows the feed's type.
						doLike(feed.getApiKeyType() + "ReplyLike", reply);
					}
				}
			});
		}
	}
	
	/**
	 * When nobody is logged in it flips the box back and returns false, so no request is sent.
	 * Otherwise it returns true, and a check, but not an uncheck, plays the spring animation.
	 */
	private boolean onLikeChanged(CompoundButton buttonView, boolean isLike) {
		boolean ret = true;
		LoginAccount loginAccount = RuntimeInfo.getLoginAccount(activity);
		if (loginAccount == null) {
			buttonView.setChecked(!isLike);
			ToastUtil.showWarningToast(activity, R.string.login_first);
			ret = false;
		} else if (isLike) {
			AnimatorUtil.jumpAsSpring(buttonView);
		}
		return ret;
	}
	
	private void doLike(String apiKey, final Reply reply) {
		ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_reply_like, apiKey);
		// Arguments are filled in order: the session token, then the reply id.
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(reply.getId()));
		ApiAction<Likeable.LikeResult> action = new ApiAction<Likeable.LikeResult>(activity, actionProperty,
				new ApiAction.OnSuccessListener<Likeable.LikeResult>() {
					@Override
					public void onSuccess(ApiAction<Likeable.LikeResult> action,
							ApiResponse<Likeable.LikeResult> response) {
						// The server's liked flag, not the toggle state, decides the new count:
						// liked adds one and unliked subtracts one but never goes below zero, so 3
						// becomes 4 or 2, and 0 stays 0 on unlike.
						boolean newLiked = response.getData().isLiked();
						Stats stats = reply.getStats();
						int oldNlikes = stats == null ? 0 : stats.getNLikes();
						int newNLikes = newLiked ? (oldNlikes + 1) : Math.max(oldNlikes - 1, 0);
						
						// Stats is created on demand so a reply that had none still keeps its new
						// count.
						if (stats == null) {
							stats = new Stats();
							reply.setStats(stats);
						}

						stats.setNLikes(newNLikes);
						reply.setIsLiked(newLiked);
						notifyDataSetChanged();
					}
				}, 
				new ApiAction.OnFailListener<Likeable.LikeResult>() {
					@Override
					public void onFail(ApiAction<Likeable.LikeResult> action) {
						// On failure or an empty response the reply is unchanged, so the refresh
						// redraws the toggle from reply.isLiked() and undoes the user's tap.
						notifyDataSetChanged();
					}

					@Override
					public void onEmpty(ApiAction<Likeable.LikeResult> action) {
						notifyDataSetChanged();
					}
					
				}
			);
		
		action.execute(new TypeReference<ApiResponse<Likeable.LikeResult>>(){});
	}
}
