/*
 * Reuses the dream carousel for recommended users: the paging, dots and card map come from
 * DiscoveryDreamView, while this class overrides the title, page layout, request and card filling
 * so each card shows a User. Its load differs from the parent's only in the "users" action, the
 * listener target and parsing the response as a list of User. onUserUpdated replaces a matching
 * user in place and refills its card.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.HotDreamerActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Discovery Module, hot dreamers;
 */
public class DiscoveryDreamerView extends DiscoveryDreamView {

	/**
	 * The parent constructor runs init, which already calls the initTitle override below.
	 */
	public DiscoveryDreamerView(Context context) {
		super(context);

	}

	public DiscoveryDreamerView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Init the title for dream, dreamer module.
	 * @param moduleTitle
	 */
	@Override
	protected void initTitle(DiscoveryModuleTitle moduleTitle) {
		// Runs during the parent constructor, so it uses only getContext and the passed title.
		moduleTitle.initTitle(
				R.drawable.icon_discovery_good,
				R.string.nb_dreamer, CommonUtil.dp2pxInt(getContext(), 7));

		moduleTitle.setOnMoreClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HotDreamerActivity.startActivity((Activity) getContext());
			}
		});
	}

	@Override
	protected int getPageResId() {
		// The page layout must provide the card1 to card4 ids that the shared adapter looks up.
		return R.layout.discovery_dreamer_page;
	}

	@Override
	public void load(final DiscoveryFragment.OnDataLoadedListener listener) {
		// The arguments are filled in the same order as the parent's dreams request.
		final Context context = getContext();
		ActionProperty actionProperty = new ActionProperty(
				context, R.xml.action_discover, "users");
		actionProperty.fillArgumentValues(
				RuntimeInfo.getToken(context),// token;
				null,
				"0",
				"0",
				null,
				"1",
				null
			);
		ApiAction<List<RootObject>> action = new ApiAction<List<RootObject>>(
				context, actionProperty,
				new ApiAction.OnSuccessListener<List<RootObject>>() {
			@Override
			public void onSuccess(ApiAction<List<RootObject>> action,
					final ApiResponse<List<RootObject>> response) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDataLoaded(response.getData());
						if (listener != null) {
							listener.onDataLoaded(DiscoveryDreamerView.this);
						}
					}
				});
			}
		}, null);
		action.setShowErrorInfo(false);
		// Parsing as a list of User keeps the cast in fillCard valid for every item.
		action.execute(new TypeReference<ApiResponse<List<User>>>() {});
	}

	/**
	 * Fill dreamers' data to cards;
	 * @param convertView
	 * @param data
	 */
	@Override
	protected void fillCard(View convertView, RootObject data) {
		// Every item must be a User, or this cast throws.
		final User user = (User) data;
		final Context context = getContext();
		TextView txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
		TextView txtCurrent = (TextView) convertView.findViewById(R.id.txtCurrent);
		TextView txtFuture = (TextView) convertView.findViewById(R.id.txtFuture);
		ImageView imgHeader = (ImageView) convertView.findViewById(R.id.imgHeader);
		ImageView imgUser = (ImageView) convertView.findViewById(R.id.imgUser);

		txtUsername.setText(user.getUsername());
		// The resource string goes through MessageFormat, so literal apostrophes in it must be
		// doubled. The result is then read as HTML, so the user's text is HTML-encoded first.
		txtCurrent.setText(Html.fromHtml(MessageFormat.format(
				ResourceUtil.getString(context, R.string.current_desc_format),
				TextUtils.htmlEncode(String.valueOf(user.getCurrentDesc())))));
		// As with the current description, String.valueOf turns a null value into the text "null"
		// before it is encoded.
		txtFuture.setText(Html.fromHtml(MessageFormat.format(
				ResourceUtil.getString(context, R.string.future_desc_format),
				TextUtils.htmlEncode(String.valueOf(user.getFutureDesc())))));
		ResourceUtil.loadImage(imgHeader, user.getAvatar(), 0, 0);
		ResourceUtil.loadImage(imgUser, user.getImage(), 0, 0);

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the profile by id only, not with the User object.
				PersonalActivity.startActivity((Activity)context, user.getId());
			}
		});
	}

	/**
	 * Notify the module that some user has been updated;
	 * @param changedUser
	 */
	public synchronized void onUserUpdated(User changedUser) {
		// Does nothing before the first load. Only User items with the same id match; the stored
		// user's dreams are copied onto changedUser before it replaces the entry, and the card is
		// refilled only if its page is inflated. There is no deletion case here.
		if (adapter != null) {
			int index = 0, targetIndex = -1;
			for (RootObject data : dataList) {
				if (data instanceof User && (data.getId() == changedUser.getId())) {
					targetIndex = index;
					changedUser.setDreams(((User)data).getDreams());
					dataList.set(index, changedUser);
					break;
				}
				index++;
			}
			if (targetIndex >= 0) {
				View cardView = cardMap.get(changedUser.getId());
				if (cardView != null) {
					fillCard(cardView, changedUser);
				}
			}
		}
	}
}
