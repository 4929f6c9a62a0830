/*
 * Binds a list of Feed items to list rows, keeping each row's widgets in an inner holder stored as
 * the row view's tag. getView creates or reuses a row and sets the first-row separator and touch
 * overlay. It then calls resetLayout to choose which sections show for the feed's kind (dream,
 * article, or mood/plan), and refreshUI to fill them and attach listeners. The flags inDreamHome
 * and inDetailView switch the header style, the date formatting, and whether an article is
 * rendered as HTML in a WebView. Expand/collapse state and the need for an expand button are
 * stored on the feed data, so they survive row reuse and are reapplied through
 * notifyDataSetChanged.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.beans.StringArea;
import me.tenyears.common.graphics.TextDrawable;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.ExtendedPartlyClickableTextView;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.common.views.NinePhotoCard.AbstractPhotoCardFactory;
import me.tenyears.common.views.NinePhotoCard.OnPhotoClickListener;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.TouchableLinearLayout;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.TenYearsPicturePreviewActivity;
import me.tenyears.futureline.beans.Article;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Likeable;
import me.tenyears.futureline.beans.Mood;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.Statsable;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.consts.TenYearsConst.FutureResult;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.utils.TopicForwarder;
import me.tenyears.futureline.views.PlanSummaryView;

public class FeedAdapter extends AbstractFeedAdapter {
	/**
	 * Line cap for an article's summary in list mode.
	 */
	private static final int ARTICLE_MAX_LINES = 3;
	/**
	 * Line cap for every other feed's summary in list mode, and the collapsed cap when the expand
	 * button is shown.
	 */
	private static final int OTHER_MAX_LINES = 7;

	/**
	 * Pressed-state drawable for ordinary rows, built once in the constructor and shared by every
	 * row except the first row of a dream-home list.
	 */
	private Drawable touchedOverlay;

	public FeedAdapter(Activity activity, List<Feed> datas) {
		super(activity, datas);
		touchedOverlay = new ColorDrawable(ResourceUtil.getColor(activity, R.color.touched_overlay));
	}

	/**
	 * Widgets found once per inflated row by fillCommonViews; the fields inherited from
	 * FeedViewHolder (feedContentSummary, btnLike and others) are assigned there as well.
	 */
	private class ViewHolder extends AbstractFeedAdapter.FeedViewHolder {
		private ViewGroup headerViewDreamHome, headerView, dreamView;
		private TextView txtDayOfMonthDreamHome, txtDayOfWeekDreamHome, txtYearMonthDreamHome, txtPostDreamHome;
		private ImageView dreamCover, articleImage;
		private ImageButton btnMore;
		private View firstTopSep;
		private TextView txtPostIn, dreamTitle, dreamTime, dreamStatus, dreamSummary;
		private PlanSummaryView planView;
		private TextView btnExpandOrCollapse;
		/**
		 * Screen width in pixels, read lazily on the first text measurement; zero means it has not
		 * been read yet.
		 */
		private int screenWidth;

		/**
		 * Fills the row's values, then attaches listeners; listeners are recreated on every bind
		 * because they capture this position's feed and the row may be reused for another one.
		 */
		@Override
		protected void refreshUI(View convertView, int position) {
			final Feed feed = (Feed) getItem(position);

			fillValues(feed);
			// In list mode, tapping the row or the reply button opens the detail screen; the last
			// argument is true only for the reply button.
			if (!inDetailView) {
				OnClickListener onFeedClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						FeedDetailActivity.startActivity(activity, feed, inDreamHome, v == btnReply);
					}
				};
				convertView.setOnClickListener(onFeedClickListener);
				btnReply.setOnClickListener(onFeedClickListener);
			}

			OnClickListener onUserHeaderClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalActivity.startActivity(activity, feed.getUser().getId());
				}
			};
			OnClickListener openDreamHomeListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					DreamHomeActivity.startActivity(activity, feed.getFeedDream(), true);
				}
			};

			imgDreamerHeader.setOnClickListener(onUserHeaderClickListener);
			dreamerName.setOnClickListener(onUserHeaderClickListener);
			dreamName.setOnClickListener(openDreamHomeListener);
			dreamCover.setOnClickListener(openDreamHomeListener);

			btnMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new OpenFeedMenuAction(activity, feed, ViewHolder.this).open();
				}
			});

			// 如果详情，则评论按钮启动输入评论
			if (inDetailView) {
				btnReply.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null token leads to a login warning toast instead of opening comment
						// input.
						if (RuntimeInfo.getToken(activity) == null) {
							ToastUtil.showWarningToast(activity, R.string.login_first);
						} else {
							// Input starts only when the hosting activity is a FeedDetailActivity;
							// in any other activity the tap has no further effect.
							if (activity instanceof FeedDetailActivity) {
								((FeedDetailActivity) activity).startInput();
							}
						}
					}
				});
			}

		}

		/**
		 * Writes text, images, counts and the like state for one feed; several branches test
		 * getVisibility, so resetLayout must already have run for this feed.
		 */
		private void fillValues(final Feed feed) {
			User user = feed.getUser();
			Dream dream = feed.getFeedDream();
			// In a dream home the header shows the post date split into day, weekday and
			// year-month instead of the author.
			if (inDreamHome) {

				SimpleDateFormat sdf = new SimpleDateFormat(ResourceUtil.getString(activity, R.string.day_format));
				SimpleDateFormat sdfYM = new SimpleDateFormat(ResourceUtil.getString(activity, R.string.year_month_format));
				SimpleDateFormat timeFormat = new SimpleDateFormat(ResourceUtil.getString(activity, R.string.long_time_format));

				// The timestamp is in seconds; multiplying by the long 1000L gives milliseconds in
				// long arithmetic, e.g. 1500000000 becomes 1500000000000.
				Date date = new Date(feed.getTimestamp() * 1000L);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);

				// Stays null for dream feeds, which clears the post label.
				String txtPost = null;

				if (feed.isArticle()) {
					txtPost = ResourceUtil.getString(activity, R.string.published_article);
				} else if (feed.isPlan()) {
					txtPost = ResourceUtil.getString(activity, R.string.published_plan);
				} else if (!feed.isDream()) {
					txtPost = ResourceUtil.getString(activity, R.string.published_mood);
				}

				txtDayOfMonthDreamHome.setText(sdf.format(date));
				txtDayOfWeekDreamHome.setText(TenYearsUtil.getDayOfWeekName(activity, calendar));
				txtYearMonthDreamHome.setText(sdfYM.format(date));
				txtPostDreamHome.setText(txtPost);
				feedTime.setText(timeFormat.format(date));

			} else {
				if (user != null) {
					ResourceUtil.loadImage(imgDreamerHeader, user.getAvatar(), 0, 0);
					dreamerName.setText(user.getUsername());
				}
				// resetLayout hides dreamName for dream feeds, so they and feeds without a dream
				// fall through to the posted_dream label.
				if (dream != null && dreamName.getVisibility() == View.VISIBLE) {
					int txtPostResid;
					if (feed.isArticle()) {
						txtPostResid = R.string.post_article_in_dream;
					} else if (feed.isPlan()) {
						txtPostResid = R.string.post_plan_in_dream;
					} else {
						txtPostResid = R.string.post_mood_in_dream;
					}
					dreamName.setText(dream.getTitle());
					txtPostIn.setText(txtPostResid);
				} else {
					txtPostIn.setText(R.string.posted_dream);
				}

				feedTime.setText(CommonUtil.getTimeDesc(activity, feed.getTimestamp()));
			}

			// Counts and liked state are read only when the data implements Statsable or Likeable;
			// otherwise they stay 0 and false.
			Stats stats = null;
			RootObject data = feed.getData();

			if (data instanceof Statsable) {
				stats = ((Statsable) data).getStats();
			}

			boolean liked = false;
			if (data instanceof Likeable) {
				liked = ((Likeable) data).isLiked();
			}

			int replies = 0;
			int likes = 0;
			if (stats != null) {
				replies = stats.getNReplies();
				likes = stats.getNLikes();
			}

			if (!inDetailView) {

				replyNum.setText(String.valueOf(replies));
				likedNum.setText(String.valueOf(likes));

				// Zero counts use INVISIBLE rather than GONE, so the hidden view keeps its space
				// and its neighbours stay in place.
				replyNum.setVisibility(replies == 0 ? View.INVISIBLE : View.VISIBLE);
				likedNum.setVisibility(likes == 0 ? View.INVISIBLE : View.VISIBLE);

			}

			if (feed.isDream()) {

				ResourceUtil.loadImage(dreamCover, feed.getImage(), 0, 0);
				dreamTitle.setText(dream.getTitle());
				dreamTime.setText(TenYearsUtil.getDreamTimeInterval(activity, dream));
				dreamStatus.setText(TenYearsUtil.getFutureStatusInfo(activity, dream.getStatus(), true));
				dreamSummary.setText(dream.getText());

				// The status badge is a rounded rectangle filled with the FutureResult colour for
				// the dream's status; the eight radii are the x and y values of the four corners,
				// each 10.5dp.
				int bgColor = TenYearsConst.FutureResult.getResultByStatus(feed.getFeedDream().getStatus()).getColor();
				RoundRectShape r = new RoundRectShape(new float[] { CommonUtil.dp2pxInt(activity, 10.5f), CommonUtil.dp2pxInt(activity, 10.5f), CommonUtil.dp2pxInt(activity, 10.5f),
						CommonUtil.dp2pxInt(activity, 10.5f), CommonUtil.dp2pxInt(activity, 10.5f), CommonUtil.dp2pxInt(activity, 10.5f), CommonUtil.dp2pxInt(activity, 10.5f),
						CommonUtil.dp2pxInt(activity, 10.5f) }, null, null);
				ShapeDrawable d = new ShapeDrawable(r);
				d.getPaint().setColor(bgColor);
				CompatibilityUtil.setViewBackgroundDrawable(dreamStatus, d);

			} else if (feed.isArticle()) {

				// Article text is trimmed and may stay null when the article has none.
				Article news = (Article) data;
				final String articleText = news.getText() == null ? null : news.getText().trim();
				feedContentTitle.setText(news.getTitle());

				if (inDetailView) {

					String detailHtmlTemplet = getArticleStyleTemplet();
					String formattedText = articleText;

					// The template is applied only when it exists and the text is non-empty;
					// otherwise the trimmed text, possibly null, is loaded as is.
					if (detailHtmlTemplet != null && articleText != null && !articleText.isEmpty()) {
						try {
							// Newlines become <br>; for text a\nb the body becomes a<br>b before
							// the zoom tag step, then a leading <br> is dropped and a <p> prefixed
							// if missing.
							formattedText = formattedText.replaceAll("\n", "<br>");
							formattedText = ResourceUtil.appendZoomTagToArticle(activity, formattedText);

							if (formattedText.startsWith("<br>")) {
								formattedText = formattedText.substring("<br>".length());
							}

							if (!formattedText.startsWith("<p>")) {
								formattedText = "<p>" + formattedText;
							}

							// The first literal {0} in the template is replaced by the body; if
							// any step throws, formattedText keeps its last assigned value.
							formattedText = detailHtmlTemplet.replaceFirst("\\{0\\}", formattedText);
						} catch (Throwable t) {
						}
					}

					feedContentWebView.loadDataWithBaseURL(null, formattedText, "text/html; charset=UTF-8", null, null);
				} else {
					// In list mode the article is shown in a plain TextView, so <br> tags are
					// turned back into newlines.
					String newFormatedText = articleText;
					if (newFormatedText != null && !newFormatedText.isEmpty()) {
						newFormatedText = newFormatedText.replaceAll("<br>", "\n");
					}
					feedContentSummary.setText(newFormatedText);
					// The image loads only when resetLayout made it visible, that is outside
					// detail view and with a URL that checkURL accepted.
					if (articleImage.getVisibility() == View.VISIBLE)
						ResourceUtil.loadImage(articleImage, news.getImage(), R.drawable.common_placeholder_big, R.drawable.common_placeholder_big);
				}

			} else {

				// Any feed that is neither a dream nor an article is read as a Mood; a plan is
				// additionally passed to planView as a Plan.
				final Mood mood = (Mood) data;

				if (feed.isPlan()) {
					planView.fillValues((Plan) mood, user, inDetailView);
				}

				// Formatting runs only when resetLayout found non-blank content and showed the
				// summary.
				if (feedContentSummary.getVisibility() == View.VISIBLE)
					feedContentSummary.setText(formatMoodText(feedContentSummary, mood));

				if (mood.getImageCount() > 0) {
					// Loading is posted to the view's message queue, so it runs after this bind
					// has finished rather than inside it.
					feedContentImages.post(new Runnable() {

						@Override
						public void run() {
							feedContentImages.loadPhotos(false, mood.getImageUrls());
						}
					});

					feedContentImages.setOnPhotoClickListener(new OnPhotoClickListener() {
						@Override
						public void onPhotoClick(ImageView imageView, String[] imageUrls, int position) {
							// Each URL is wrapped as a network AlbumItem, and the preview opens at
							// the tapped index.
							List<AlbumItem> photoDatas = new ArrayList<AlbumItem>();
							for (String url : imageUrls) {
								AlbumItem item = new AlbumItem(url);
								item.setFromNetwork(true);
								photoDatas.add(item);
							}
							TenYearsPicturePreviewActivity.startActivity(activity, (ArrayList<AlbumItem>) photoDatas, position, imageUrls.length, -1, 5.0F);
						}
					});

				}

				// Measures how many lines the text needs at the available width; with a 1080 px
				// screen and 48 px margins on each side the width is 984 px. The result is stored
				// on the mood.
				if (!inDetailView && feedContentSummary.getVisibility() == View.VISIBLE && feedContentSummary.getMaxLines() != Integer.MAX_VALUE) {

					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) feedContentSummary.getLayoutParams();
					if (screenWidth == 0)
						screenWidth = CommonUtil.getScreenWidth(activity);
					int maxWidth = screenWidth - (params.leftMargin + params.rightMargin);
					int neededLines = CommonUtil.calculateTextViewNeededLines(feedContentSummary, maxWidth);
					mood.setNeedShowExpandButton(neededLines > feedContentSummary.getMaxLines());

				}

			}

			// With partlyShown true the button reads show_all and the summary is capped at 7
			// lines; with false it reads collapse and the cap is lifted. A tap flips the flag and
			// rebinds every row.
			if (!inDetailView && (data instanceof Mood && ((Mood) data).isNeedShowExpandButton())) {
				btnExpandOrCollapse.setVisibility(View.VISIBLE);
				btnExpandOrCollapse.setText(data.isPartlyShown() ? R.string.show_all : R.string.collapse);
				feedContentSummary.setMaxLines(data.isPartlyShown() ? OTHER_MAX_LINES : (Integer.MAX_VALUE));
				btnExpandOrCollapse.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						data.setPartlyShown(!data.isPartlyShown());
						notifyDataSetChanged();
					}
				});
			} else {
				// A recycled row can still carry the unlimited cap from an expanded feed, so it is
				// reset to 3 lines for articles or 7 otherwise.
				if (!inDetailView && feedContentSummary.getMaxLines() == Integer.MAX_VALUE)
					feedContentSummary.setMaxLines(feed.isArticle() ? ARTICLE_MAX_LINES : OTHER_MAX_LINES);
				btnExpandOrCollapse.setVisibility(View.GONE);
			}

			// Tapping the like count toggles the checkbox, which fires the listener set below.
			likedNum.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					btnLike.toggle();
				}
			});

			// The listener is detached before restoring the bound state, so setChecked on a
			// recycled row does not send a like request.
			btnLike.setOnCheckedChangeListener(null);
			btnLike.setChecked(liked);
			btnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// onLikeChanged decides whether a request is sent; the request key is the
					// feed's API key type followed by Like, e.g. mood gives moodLike.
					if (onLikeChanged(buttonView, isChecked)) {
						doLike(feed.getApiKeyType() + "Like", feed);
					}
				}
			});

		}

		/**
		 * Called once per inflated row from getView, before the first bind; results are reused for
		 * every later feed shown in that row.
		 */
		private void fillCommonViews(View v) {
			firstTopSep = v.findViewById(R.id.firstTopSep);
			feedContentImages = (NinePhotoCard) v.findViewById(R.id.feedContentImages);
			imgDreamerHeader = (RoundImageView) v.findViewById(R.id.imgDreamerHeader);
			articleImage = (ImageView) v.findViewById(R.id.articleImage);
			txtPostIn = (TextView) v.findViewById(R.id.txtPostIn);
			dreamName = (TextView) v.findViewById(R.id.dreamName);
			dreamerName = (TextView) v.findViewById(R.id.dreamerName);
			planView = (PlanSummaryView) v.findViewById(R.id.planView);
			feedContentTitle = (TextView) v.findViewById(R.id.feedContentTitle);
			feedContentSummary = (TextView) v.findViewById(R.id.feedContentText);
			feedContentWebView = (WebView) v.findViewById(R.id.feedContentWebView);
			// The detail WebView loads article HTML without using the cache.
			feedContentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			feedTime = (TextView) v.findViewById(R.id.feedTime);
			replyNum = (TextView) v.findViewById(R.id.replyNum);
			likedNum = (TextView) v.findViewById(R.id.likedNum);
			btnLike = (CheckBox) v.findViewById(R.id.btnLike);
			btnReply = (ImageButton) v.findViewById(R.id.btnReply);
			btnMore = (ImageButton) v.findViewById(R.id.btnMore);
			dreamView = (ViewGroup) v.findViewById(R.id.dreamView);
			dreamCover = (ImageView) v.findViewById(R.id.dreamCover);
			dreamTitle = (TextView) v.findViewById(R.id.dreamTitle);
			dreamTime = (TextView) v.findViewById(R.id.dreamTime);
			dreamStatus = (TextView) v.findViewById(R.id.dreamStatus);
			dreamSummary = (TextView) v.findViewById(R.id.dreamSummary);
			headerView = (ViewGroup) v.findViewById(R.id.headerView);
			headerViewDreamHome = (ViewGroup) v.findViewById(R.id.headerViewDreamHome);
			txtDayOfMonthDreamHome = (TextView) v.findViewById(R.id.txtDayOfMonthDreamHome);
			txtDayOfWeekDreamHome = (TextView) v.findViewById(R.id.txtDayOfWeekDreamHome);
			txtYearMonthDreamHome = (TextView) v.findViewById(R.id.txtYearMonthDreamHome);
			txtPostDreamHome = (TextView) v.findViewById(R.id.txtPostDreamHome);
			btnExpandOrCollapse = (TextView) v.findViewById(R.id.btnExpandOrCollapse);

			// The custom text view gets a background for a pressed span and a transparent default
			// background.
			if (feedContentSummary instanceof ExtendedPartlyClickableTextView) {
				ExtendedPartlyClickableTextView exd = (ExtendedPartlyClickableTextView) feedContentSummary;
				exd.setSpanBackground(ResourceUtil.getDrawable(activity, R.drawable.white_white_bg));
				exd.setDefaultBackground(ResourceUtil.getDrawable(activity, R.color.transparent));
			}

			// The dream-home header swap happens only at inflation and is not reverted on rebind.
			if (inDreamHome) {

				headerView.setVisibility(View.GONE);
				headerViewDreamHome.setVisibility(View.VISIBLE);

			}
			// Photo tiles are square-cornered, centre-cropped, use the all_e background and show
			// the touched_overlay colour when pressed.
			feedContentImages.setFactory(new AbstractPhotoCardFactory() {

				@Override
				public ImageView createPhotoView(Context context) {
					RoundImageView imageView = new RoundImageView(context);
					imageView.setRoundCorners(false, false, false, false);
					imageView.setBackgroundResource(R.color.all_e);
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setTouchedColor(ResourceUtil.getColor(context, R.color.touched_overlay));
					return imageView;
				}
			});

		}
	}

	/**
	 * Chooses which sections are visible for the feed's kind and sets the summary line cap. Steps
	 * guarded by a current visibility run only when the recycled row is not already in that state.
	 */
	private void resetLayout(ViewHolder holder, Feed feed) {
		int maxLines = 0;

		if (feed.isDream()) {
			maxLines = OTHER_MAX_LINES;
			holder.feedContentTitle.setVisibility(View.GONE);
			holder.feedContentSummary.setVisibility(View.GONE);
			holder.feedContentImages.setVisibility(View.GONE);
			holder.articleImage.setVisibility(View.GONE);
			holder.dreamName.setVisibility(View.GONE);
			holder.planView.setVisibility(View.GONE);
			// The cover height is half the width inside its margins; with a 1080 px screen and 32
			// px margins it is (1080 - 64) * 0.5 = 508 px.
			if (holder.dreamView.getVisibility() != View.VISIBLE) {

				int screenWidth = CommonUtil.getScreenWidth(activity);
				MarginLayoutParams layoutParams = (MarginLayoutParams) holder.dreamCover.getLayoutParams();
				layoutParams.height = (int) ((screenWidth - layoutParams.leftMargin - layoutParams.rightMargin) * 0.5f);
				holder.dreamView.setVisibility(View.VISIBLE);

			}
		} else {

			if (feed.isArticle()) {

				Article news = (Article) feed.getData();

				maxLines = ARTICLE_MAX_LINES;

				if (!inDetailView) {
					holder.feedContentSummary.setVisibility(View.VISIBLE);
				} else {

					// In detail view the summary is replaced by the WebView once, and the title's
					// bottom margin is set to 0.
					if (holder.feedContentSummary.getVisibility() != View.GONE) {

						MarginLayoutParams params = (MarginLayoutParams) holder.feedContentTitle.getLayoutParams();
						params.bottomMargin = 0;

						holder.feedContentSummary.setVisibility(View.GONE);
						holder.feedContentWebView.setVisibility(View.VISIBLE);
						holder.feedContentWebView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.white));
						// Links tapped in the article load inside the same WebView; once a page
						// finishes the client is removed, so later navigation gets the default
						// handling of a WebView with no client.
						holder.feedContentWebView.setWebViewClient(new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								view.loadUrl(url);
								return true;
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								holder.feedContentWebView.setWebViewClient(null);
							}
						});
					}
				}

				// The article image is hidden in detail view or when checkURL returns null for the
				// image URL.
				if (inDetailView || CommonUtil.checkURL(news.getImage()) == null) {
					holder.articleImage.setVisibility(View.GONE);
				} else {

					if (holder.articleImage.getVisibility() != View.VISIBLE) {

						int screenWidth = CommonUtil.getScreenWidth(activity);
						MarginLayoutParams layoutParams = (MarginLayoutParams) holder.articleImage.getLayoutParams();
						// Height is 0.55 of the width inside the margins; (1080 - 64) * 0.55 =
						// 558.8, truncated to 558 px.
						layoutParams.height = (int) ((screenWidth - layoutParams.leftMargin - layoutParams.rightMargin) * 0.55f);

						holder.articleImage.setVisibility(View.VISIBLE);

					}

				}

				holder.feedContentTitle.setVisibility(View.VISIBLE);
				holder.feedContentImages.setVisibility(View.GONE);
				holder.dreamName.setVisibility(View.VISIBLE);
				holder.dreamView.setVisibility(View.GONE);
				holder.planView.setVisibility(View.GONE);

				// The dream name is coloured by its dream's status and framed in quotation marks.
				resetFeedDreamView(holder, FutureResult.getResultByStatus(feed.getFeedDream().getStatus()));

			} else {

				Mood mood = (Mood) feed.getData();

				maxLines = OTHER_MAX_LINES;

				// Summary visibility depends on feed.getContent(); null or whitespace-only content
				// hides it.
				String text = feed.getContent();

				int nImages = mood.getImageCount();
				boolean hasImages = nImages > 0;
				boolean hasContent = text == null || text.trim().isEmpty() ? false : true;

				if (hasImages) {
					// The photo count is set here, before fillValues posts the photo load.
					holder.feedContentImages.setPhotoCount(nImages);
				}

				holder.feedContentSummary.setVisibility(hasContent ? View.VISIBLE : View.GONE);
				holder.feedContentImages.setVisibility(hasImages ? View.VISIBLE : View.GONE);
				holder.planView.setVisibility(feed.isPlan() ? View.VISIBLE : View.GONE);
				holder.feedContentTitle.setVisibility(View.GONE);
				holder.articleImage.setVisibility(View.GONE);
				holder.dreamName.setVisibility(View.VISIBLE);
				holder.dreamView.setVisibility(View.GONE);

				resetFeedDreamView(holder, FutureResult.getResultByStatus(feed.getFeedDream().getStatus()));

			}

		}

		// Only list mode applies a cap; detail view leaves the summary's current max lines
		// unchanged.
		if (!inDetailView)
			holder.feedContentSummary.setMaxLines(maxLines);

		if (inDetailView) {

			// The detail footer is rearranged once, guarded by btnMore's visibility: counts and
			// the more button are hidden, reply moves to the parent's right edge with a 12dp
			// margin, and like sits left of reply with an 8dp margin.
			if (holder.btnMore.getVisibility() != View.GONE) {

				holder.btnMore.setVisibility(View.GONE);

				holder.replyNum.setVisibility(View.GONE);
				holder.likedNum.setVisibility(View.GONE);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.btnReply.getLayoutParams();
				params.rightMargin = CommonUtil.dp2pxInt(activity, 12);
				CompatibilityUtil.removeRelativeLayoutRule(params, RelativeLayout.LEFT_OF);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				RelativeLayout.LayoutParams likeParams = (RelativeLayout.LayoutParams) holder.btnLike.getLayoutParams();
				likeParams.rightMargin = CommonUtil.dp2pxInt(activity, 8);
				likeParams.addRule(RelativeLayout.LEFT_OF, holder.btnReply.getId());

			}

		}

	}

	/**
	 * Colours the dream name with the status colour and sets left and right quotation-mark
	 * drawables drawn at 14dp in that colour.
	 */
	private void resetFeedDreamView(ViewHolder holder, FutureResult fr) {

		int frColor = fr.getColor();

		holder.dreamName.setTextColor(frColor);

		TextDrawable td = new TextDrawable();
		td.setText(ResourceUtil.getString(activity, R.string.left_quotation_mark));
		td.setTextColor(frColor);
		td.setTextSize(CommonUtil.dp2pxInt(activity, 14));
		TextDrawable td2 = new TextDrawable();
		td2.setText(ResourceUtil.getString(activity, R.string.right_quotation_mark));
		td2.setTextColor(frColor);
		td2.setTextSize(CommonUtil.dp2pxInt(activity, 14));

		holder.dreamName.setCompoundDrawables(td, null, td2, null);

	}

	/**
	 * Returns the plain trimmed text when there are no topics; otherwise builds HTML with each
	 * topic replaced by the highlight format and turns each coloured span into a clickable span
	 * that opens its topic.
	 */
	private CharSequence formatMoodText(final TextView textView, final Mood mood) {

		String text = mood.getText() == null ? null : mood.getText().trim();
		if (text == null || text.isEmpty() || !mood.hasTopic()) {
			return text;
		}

		// Markup characters typed by the user are escaped so Html.fromHtml shows them as text.
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Spaces become &nbsp; so Html.fromHtml does not collapse runs of spaces. The plain-text
		// return below uses the original text.
		text = text.replaceAll(" ", "&nbsp;");
		// Matches # then one or more characters that are neither whitespace nor #, with no &nbsp;
		// starting at any of them, then #; so #running# matches but #run fast# does not.
		String topicRegex = "#((?!&nbsp;)[^\\s#])+#";

		Pattern pattern = Pattern.compile(topicRegex);
		Matcher matcher = pattern.matcher(text);

		List<StringArea> positions = new ArrayList<StringArea>();

		while (matcher.find()) {
			// Adding at index 0 puts the matches in reverse order, so replacements run from the
			// end and earlier offsets stay valid; with matches at 0-5 and 10-16, 10-16 is replaced
			// first.
			positions.add(0, new StringArea(matcher.start(), matcher.end(), matcher.group()));
		}

		if (positions.isEmpty()) {
			// No topic matched, so the original text is returned plain.
			return mood.getText().trim();
		}

		String topicHighlightFormat = ResourceUtil.getString(activity, R.string.topic_highlight_format);

		StringBuilder sb = new StringBuilder(text);
		for (StringArea position : positions) {
			sb.delete(position.getStart(), position.getEnd());
			// {0} in the highlight format is filled with the matched topic, including its # marks.
			String newTopicStr = MessageFormat.format(topicHighlightFormat, position.getContent());
			sb.insert(position.getStart(), newTopicStr);
		}

		// Newlines become <br> so Html.fromHtml keeps the line breaks.
		final SpannableString spannableStringBuilder = new SpannableString(Html.fromHtml(sb.toString().replaceAll("\n", "<br>")));

		// Every ForegroundColorSpan in the parsed text is taken as a topic. The user's markup was
		// escaped above, so only the topics are colored.
		ForegroundColorSpan[] foregroundColorSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), ForegroundColorSpan.class);

		for (ForegroundColorSpan span : foregroundColorSpans) {
			// Offsets are captured before the click handler is built, since the handler needs them
			// to read the topic text.
			final int spanStart = spannableStringBuilder.getSpanStart(span);
			final int spanEnd = spannableStringBuilder.getSpanEnd(span);

			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View v) {
					// The topic name is the span text with every # removed; a name the mood does
					// not know is ignored.
					String topicName = spannableStringBuilder.subSequence(spanStart, spanEnd).toString().replaceAll("#", "");
					Topic topic = mood.getTopicByName(topicName);
					if (topic != null) {
						new TopicForwarder(activity, topic).forward();
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					boolean needPress = true;
					if (textView instanceof ExtendedPartlyClickableTextView) {
						ExtendedPartlyClickableTextView etv = (ExtendedPartlyClickableTextView) textView;
						needPress = etv.isSpanPressed();
					}
					boolean press = textView.isPressed() && needPress;
					ds.setColor(ResourceUtil.getColor(activity, press ? R.color.main_blue_dark : R.color.main_blue));
					ds.setUnderlineText(false);
				}
			};
			spannableStringBuilder.setSpan(clickableSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// ClickableSpan needs LinkMovementMethod to receive taps; it is set once per span,
			// using the same shared instance.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return spannableStringBuilder;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Feed feed = feeds.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false);
			holder.fillCommonViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Row 0's view and holder are stored in firstConvertView and firstHolder each time
		// position 0 is bound.
		if (position == 0) {
			firstConvertView = convertView;
			firstHolder = holder;
		}

		// Only the first row of a dream-home list gets the top separator and the top-specific
		// pressed drawable; other rows are reset because rows are reused.
		if (inDreamHome && !inDetailView && position == 0) {

			holder.firstTopSep.setVisibility(View.VISIBLE);
			if (convertView instanceof TouchableLinearLayout)
				((TouchableLinearLayout) convertView).setTouchedDrawable(ResourceUtil.getDrawable(activity, R.drawable.touched_overlay_top_10));

		} else {

			holder.firstTopSep.setVisibility(View.GONE);
			if (convertView instanceof TouchableLinearLayout)
				((TouchableLinearLayout) convertView).setTouchedDrawable(touchedOverlay);

		}

		// The summary colour is all_6 for articles and all_4 for other feeds, set on every bind.
		holder.feedContentSummary.setTextColor(ResourceUtil.getColor(activity, feed.isArticle() ? R.color.all_6 : R.color.all_4));

		// resetLayout must run before refreshUI, because fillValues reads the visibilities and
		// line caps it sets.
		resetLayout(holder, feed);
		holder.refreshUI(convertView, position);

		return convertView;
	}
}
