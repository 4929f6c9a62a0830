/*
 * Runs the app's main screen, where a bottom RadioGroup switches pageView among four fragments by
 * hiding the visible one and showing or adding the target. onCreate builds the views and requests
 * the current user; once the user arrives, it logs into chat, starts the message service and may
 * open profile completion or recommended users. Broadcasts (forced logout, added dream) and chat
 * events (new messages, disconnects) update shared fields such as latestDream, activated and the
 * red mark. The lifecycle methods register and release these listeners, keep analytics page start
 * and end calls paired, and push or pop this activity on the chat helper.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.List;

import me.tenyears.chat.ChatHXSDKHelper;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.applib.controller.HXSDKHelper;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiAction.OnSuccessListener;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.dialogs.GlobalMessageDialog;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MenuDialog.DialogCallback;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.fragments.ContactFragment;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.fragments.FeedFragment;
import me.tenyears.futureline.fragments.PersonalFragment;
import me.tenyears.futureline.services.MessageService;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.RuntimeInfo.UserGotCallback;
import me.tenyears.futureline.utils.TenYearsUtil;

public class MainActivity extends Activity implements EMEventListener, EMConnectionListener, OnCheckedChangeListener {
	private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Created in onCreate as the starting page. The other three fragments are created only when
	 * their tab is first selected in onCheckedChanged.
	 */
	private Fragment fragmentDiscovery;
	/**
	 * Time in milliseconds of the last accepted publish click. onPublishClick ignores clicks that
	 * come less than 1000 ms after it.
	 */
	private long lastPublishTime;
	private long lastBackTime;
	private RadioGroup naviRadioGroup;
	private MenuDialog menuDialog;
	/**
	 * Name sent to MobclickAgent page start and end calls. It must follow the shown fragment so
	 * that each onPageEnd closes the page that onPageStart opened.
	 */
	private PageType currentPageType;
	private Fragment fragmentFeed;
	private View dreamShareLayout;
	private View toDreamLayout;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Set by a DreamAdded broadcast and cleared when the share banner is tapped, so each dream can
	 * be shared at most once from the banner.
	 */
	private Dream latestDream;
	private long lastSearchTime;
	private View pageView;
	/**
	 * True between onResume and onStop. While it is false, onEvent drops new-message events.
	 */
	private boolean activated;
	private Fragment fragmentContact;
	private Fragment fragmentPersonal;
	private View redMark;

	/**
	 * Finishes the caller and picks the transition by caller type: WelcomeActivity slides right to
	 * left, otherwise a top-to-bottom fade if asked, else a short fade. It then finishes every
	 * other activity tracked by ActivityMap, leaving MainActivity as the only one.
	 * notificationType is attached only when non-null, and onCreate reads it to open the message
	 * tab.
	 */
	public static void startActivity(Activity currentActivity, boolean needTopbottomFade, String notificationType) {
		Intent intent = new Intent(currentActivity, MainActivity.class);
		if (notificationType != null) {
			intent.putExtra("notification_type", notificationType);
		}
		currentActivity.startActivity(intent);
		currentActivity.finish();
		if (currentActivity instanceof WelcomeActivity) {
			currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		} else if (needTopbottomFade) {
			currentActivity.overridePendingTransition(R.anim.in_topbottom_fade, R.anim.fade_out_short);
		} else {
			currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
		}
		ActivityMap.getInstance().finishAllExcept(MainActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored, since the pages below are always built afresh.
		super.onCreate(null);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_main);
		naviRadioGroup = (RadioGroup) findViewById(R.id.naviRadioGroup);
		dreamShareLayout = findViewById(R.id.dreamShareLayout);
		toDreamLayout = findViewById(R.id.toDreamLayout);
		pageView = findViewById(R.id.pageView);
		redMark = findViewById(R.id.redMark);

		fragmentDiscovery = new DiscoveryFragment();

		// Chat is set up here only when the application object exists and a token is stored.
		TenYearsApplication application = TenYearsApplication.getApplication();
		if (application != null && RuntimeInfo.getToken(this) != null) {
			application.initChatIfNeeded();
		}

		// currentPageType is assigned inside the argument list before switchView reads it for
		// onPageEnd. from is null, so nothing is hidden and the discovery fragment is added.
		switchView(null, fragmentDiscovery, currentPageType = PageType.DiscoveryPage);

		// Must run before positionRedMark, which reads the bounds of the resized top drawable on
		// the message button.
		resetButtonDrawable();
		positionRedMark();
		// The listener is attached only after the first page is shown, so later check changes are
		// what drive switchView.
		naviRadioGroup.setOnCheckedChangeListener(this);

		toDreamLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no pending dream the tap does nothing. After sharing, latestDream is
				// cleared, so repeat taps do nothing until another DreamAdded broadcast arrives.
				if (latestDream != null) {
					toDreamLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.out_topbottom_long));
					dreamShareLayout.setVisibility(View.INVISIBLE);
					DreamSharePicActivity.startActivity(MainActivity.this, latestDream);
					latestDream = null;
				}
			}
		});
		dreamShareLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the banner but keeps latestDream.
				dreamShareLayout.setVisibility(View.GONE);
			}
		});

		// Runs once the current user is known. It subscribes to connection events, logs into chat
		// with the user's chat id and password, checks the message service, loads notification
		// counts and broadcasts CurrentUserLoaded. Users who still need to fill in their profile
		// go to profile editing; everyone else may be shown recommendations.
		final UserGotCallback callback = new UserGotCallback() {
			@Override
			public void callback(User ret) {
				EMChatManager.getInstance().addConnectionListener(MainActivity.this);
				ChatManager.getInstance().onLogin(ret.getHxId(), ret.getHxPassword(), ret.getUsername());
				MessageService.checkMessageService(MainActivity.this);
				RuntimeInfo.loadNotificationCount(MainActivity.this, null);
				sendBroadcast(new Intent(BroadcastAction.CurrentUserLoaded.name()));
				if (ret.needFillProfile()) {
					PersonalInfoActivity.startActivity(MainActivity.this, ret, false, true, true);
				}else{
					recommendIfNeeded();
				}
			}
		};
		RuntimeInfo.getCurrentUser(this, callback, false);
		RuntimeInfo.getAccount(this, null, false);

		// Lets ActivityMap track this instance for finishAllExcept. finish() removes the entry.
		ActivityMap.getInstance().addActivity(getClass().getName(), this);

		TenYearsUtil.checkUpdate(this, null);
		// Only new-message events are delivered to onEvent.
		EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				parseBroadcast(context, intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastAction.LogoutForce.name());
		intentFilter.addAction(BroadcastAction.DreamAdded.name());
		registerReceiver(broadcastReceiver, intentFilter);
		// Notifications of type Chat or system_message, matched without regard to case, open the
		// message tab. Checking the button fires onCheckedChanged, which switches to the contact
		// fragment when an account is logged in.
		final String intentType = getIntent().getStringExtra("notification_type");
		if ("Chat".equalsIgnoreCase(intentType) || "system_message".equalsIgnoreCase(intentType)) {
			runOnUiThread(new Runnable() {
				public void run() {
					((RadioButton) findViewById(R.id.btnMessage)).setChecked(true);
				}
			});
		}
	}

	/**
	 * Opens the recommendation flow only when a login account exists and it asks for referee
	 * cards.
	 */
	private void recommendIfNeeded() {
		LoginAccount loginAccount = RuntimeInfo.getLoginAccount(this);
		if (loginAccount != null && loginAccount.needShowRefereeCards()) {
			toRecommendActivity();
		}
	}

	/**
	 * Requests users from the users action of the discover config, passing the token and "1" with
	 * the other arguments null. Request errors are not shown, and the card screen opens only for a
	 * non-empty list.
	 */
	private void toRecommendActivity() {
		ActionProperty property = new ActionProperty(this, R.xml.action_discover, "users");
		property.fillArgumentValues(RuntimeInfo.getToken(this), null, null, null, "1", null, null);
		ApiAction<List<User>> apiAction = new ApiAction<List<User>>(this, property, new OnSuccessListener<List<User>>() {
			@Override
			public void onSuccess(ApiAction<List<User>> action, ApiResponse<List<User>> data) {
				List<User> users = data.getData();
				if(users!=null&&!users.isEmpty()){
					RefereeDreamerCardActivity.startActivity(MainActivity.this, users);
				}
			}
		}, null);
		apiAction.setShowErrorInfo(false);
		apiAction.execute(new TypeReference<ApiResponse<List<User>>>() {
		});
	}

	/**
	 * Scales the top drawable of each radio button to 22dp tall and keeps its aspect ratio.
	 * Example: bounds 60x40 and 22dp = 66px give a width of 66*60/40 = 99. Children that are not
	 * radio buttons, and buttons without a top drawable, are skipped.
	 */
	private void resetButtonDrawable() {
		int newDrawableHeight = CommonUtil.dp2pxInt(this, 22f);
		int count = naviRadioGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = naviRadioGroup.getChildAt(i);
			RadioButton rb = child instanceof RadioButton ? (RadioButton) child : null;
			if (rb != null) {
				Drawable drawbale = rb.getCompoundDrawables()[1];
				if (drawbale != null) {
					Rect bounds = drawbale.getBounds();
					int newDrawableWidth = newDrawableHeight * (bounds.right - bounds.left) / (bounds.bottom - bounds.top);
					drawbale.setBounds(0, 0, newDrawableWidth, newDrawableHeight);
					rb.setCompoundDrawables(null, drawbale, null, null);
				}
			}
		}
	}

	/**
	 * Assumes five equal button slots across the screen width, less the publish button's side
	 * margins. Example: screen 1080, margins 0, drawable width 66, mark width 20 gives a slot of
	 * 216 and a gap of (216-66-20)/2 = 65. The mark's right margin becomes 216+65 = 281, and the
	 * group's top padding is added to its top margin.
	 */
	private void positionRedMark() {
		RadioButton leftmostButton = (RadioButton) findViewById(R.id.btnMessage);
		View publishButton = findViewById(R.id.btnPublish);
		MarginLayoutParams params = (MarginLayoutParams) publishButton.getLayoutParams();
		int radioButtonWidth = (CommonUtil.getScreenWidth(this) - params.leftMargin - params.rightMargin) / 5;// 5 is the button count;
		int drawableWidth = leftmostButton.getCompoundDrawables()[1].getBounds().right;
		params = (MarginLayoutParams) redMark.getLayoutParams();
		int rightMargin = (radioButtonWidth - drawableWidth - params.width) / 2;
		params.rightMargin = radioButtonWidth + rightMargin;
		params.topMargin += naviRadioGroup.getPaddingTop();
	}

	/**
	 * The first press, or any press more than 1500 ms after the last one, only shows a toast and
	 * restarts the timer. lastBackTime starts at 0, so the very first press always shows the
	 * toast.
	 */
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastBackTime > 1500) {
			lastBackTime = currentTime;
			ToastUtil.showBottomToast(this, R.string.touch_again_to_exit);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Marks the screen active, pushes it on the chat helper's activity stack, resets the notifier
	 * and refreshes the red mark. It also cancels notification 1000 and starts analytics for the
	 * current page, which onPause ends.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		activated = true;
		ChatHXSDKHelper sdkHelper = (ChatHXSDKHelper) ChatHXSDKHelper.getInstance();
		sdkHelper.pushActivity(this);
		sdkHelper.getNotifier().reset();
		refreshNotificationMark();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1000);
		MobclickAgent.onPageStart(currentPageType.name());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The menu dialog is dismissed before pausing so it does not stay open over another
		// screen.
		if (menuDialog != null) {
			menuDialog.dismiss();
		}
		super.onPause();
		MobclickAgent.onPageEnd(currentPageType.name());
		MobclickAgent.onPause(this);
	}

	/**
	 * Paired with addActivity in onCreate, so ActivityMap drops this instance once it finishes.
	 */
	@Override
	public void finish() {
		super.finish();
		ActivityMap.getInstance().removeActivity(getClass().getName());
	}

	@Override
	protected void onStop() {
		// Pops this activity off the chat helper's stack. Clearing activated makes onEvent ignore
		// later messages.
		ChatHXSDKHelper sdkHelper = (ChatHXSDKHelper) ChatHXSDKHelper.getInstance();
		sdkHelper.popActivity(this);
		super.onStop();
		activated = false;
	}

	@Override
	protected void onDestroy() {
		EMChatManager.getInstance().unregisterEventListener(this);
		EMChatManager.getInstance().removeConnectionListener(this);
		// unregisterReceiver throws if the receiver is not registered. That failure is logged, and
		// destruction goes on.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
		broadcastReceiver = null;
		super.onDestroy();
	}

	/**
	 * A custom MenuDialog stands in for an inflated menu. Returning true lets the menu key open
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menuDialog = new MenuDialog(this, R.layout.personal_home_menu, false, new MenuCallback());
		return true;
	}

	/**
	 * Creates the dialog if needed and shows it. Returning false keeps the system options menu
	 * from showing.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menuDialog == null) {
			onCreateOptionsMenu(null);
		}
		menuDialog.show();
		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (menuDialog != null) {
			menuDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 4 is handled, and resultCode and data are ignored.
		if (requestCode == 4) {
			recommendIfNeeded();
		}
	}

	/**
	 * LogoutForce posts a handler task that opens login and finishes every other activity.
	 * DreamAdded reads the serializable "dream" extra; when it is null, the banner stays hidden.
	 * Other actions do nothing.
	 */
	private void parseBroadcast(Context context, Intent intent) {
		BroadcastAction broadcastAction = BroadcastAction.parse(intent.getAction());
		switch (broadcastAction) {
		case LogoutForce:
			CommonUtil.postInHandler(new Runnable() {
				public void run() {
					LoginActivity.startActivity(MainActivity.this, R.anim.in_leftright, R.anim.out_leftright);
					ActivityMap.getInstance().finishAllExcept(LoginActivity.class);
				}
			});
			break;
		case DreamAdded:
			latestDream = (Dream) intent.getSerializableExtra("dream");
			if (latestDream != null) {
				toDreamLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in_bottomtop_long));
				dreamShareLayout.setVisibility(View.VISIBLE);
			}
			break;
		}

	}

	/**
	 * Touches a view, so it posts to the UI thread; onEvent calls it too. The mark shows when the
	 * stored notification count or the chat unread count is above zero.
	 */
	public void refreshNotificationMark() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = RuntimeInfo.getNotificationCount(MainActivity.this);
				redMark.setVisibility(count > 0 || getUnreadMsgCountTotal() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 获取未读消息数（不含聊天室）
	 */
	private int getUnreadMsgCountTotal() {
		// Example: 10 unread in total, with chat-room conversations holding 3 and 2, returns 10-5
		// = 5.
		int unreadMsgCountTotal = 0;
		int chatroomUnreadMsgCount = 0;
		unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		Collection<EMConversation> conversations = EMChatManager.getInstance().getAllConversations().values();
		for (EMConversation conversation : conversations) {
			if (conversation.getType() == EMConversationType.ChatRoom) {
				chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
			}
		}
		return unreadMsgCountTotal - chatroomUnreadMsgCount;
	}

	/**
	 * Serves both the menu dialog and the exit confirm dialog. isConfirmDialog, set in
	 * afterCreated, tells onClick which of the two to dismiss.
	 */
	private class MenuCallback implements DialogCallback, OnClickListener {
		private MessageDialog confirmDialog;
		private boolean isConfirmDialog;

		@Override
		public void initChildren(DialogFragment fragment, Dialog dialog) {
			// The confirm dialog gets exit texts and OK/Cancel handlers. Any other dialog is
			// treated as the menu and has all its buttons wired here.
			if (fragment instanceof MessageDialog) {
				((TextView) dialog.findViewById(R.id.header)).setText(R.string.exit_app);
				((TextView) dialog.findViewById(R.id.content)).setText(R.string.exit_confirm);
				dialog.findViewById(R.id.btnOk).setOnClickListener(this);
				dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
			} else {
				dialog.findViewById(R.id.btnPersonalSetting).setOnClickListener(this);
				dialog.findViewById(R.id.btnAppSetting).setOnClickListener(this);
				dialog.findViewById(R.id.btnExit).setOnClickListener(this);
				dialog.findViewById(R.id.btnExit2).setOnClickListener(this);
				dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
			}
		}

		/**
		 * Built on first use and reused afterwards.
		 */
		private void showConfirmDialog() {
			if (confirmDialog == null) {
				confirmDialog = new MessageDialog(MainActivity.this, R.layout.confirm_dialog, this);
			}
			confirmDialog.show();
		}

		/**
		 * Runs the chosen action, then dismisses the dialog that afterCreated saw last. btnOk ends
		 * the analytics page for the current type and finishes the activity.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnPersonalSetting:
				PersonalInfoActivity.startActivity(MainActivity.this, RuntimeInfo.getCurrentUser(MainActivity.this), false);
				break;
			case R.id.btnAppSetting:
				SettingActivity.startActivity(MainActivity.this);
				break;
			case R.id.btnOk:
				MobclickAgent.onPageEnd(currentPageType.name());
				finish();
				break;
			case R.id.btnExit:
			case R.id.btnExit2:
				showConfirmDialog();
				break;
			}
			if (isConfirmDialog) {
				confirmDialog.dismiss();
			} else {
				menuDialog.dismiss();
			}
		}

		/**
		 * On the personal page the full menu shows. On any other page only btnExit2 stays visible.
		 */
		@Override
		public void afterCreated(DialogFragment fragment, Dialog dialog) {
			isConfirmDialog = (fragment instanceof MessageDialog);
			if (!isConfirmDialog) {
				boolean needShowExitOnly = getCurrentFragment() != fragmentPersonal;
				dialog.findViewById(R.id.btnPersonalSetting).setVisibility(needShowExitOnly ? View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.btnAppSetting).setVisibility(needShowExitOnly ?View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.btnExit).setVisibility(needShowExitOnly ?View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.btnCancel).setVisibility(needShowExitOnly ?View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.sep1).setVisibility(needShowExitOnly ?View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.sep2).setVisibility(needShowExitOnly ?View.GONE:View.VISIBLE);
				dialog.findViewById(R.id.btnExit2).setVisibility(needShowExitOnly ?View.VISIBLE:View.GONE);
			}
		}

	}

	/**
	 * Each name doubles as the analytics page name.
	 */
	private static enum PageType {
		DiscoveryPage, FeedPage, ContactPage, PersonalPage
	}

	/**
	 * Returns the first visible fragment in the order discovery, feed, contact, personal, or null
	 * if none is visible. onCheckedChanged falls back to discovery on null.
	 */
	private Fragment getCurrentFragment() {
		Fragment currentFragment = null;
		Fragment[] fragments = { fragmentDiscovery, fragmentFeed, fragmentContact, fragmentPersonal };
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isVisible()) {
				currentFragment = fragment;
				break;
			}
		}
		return currentFragment;
	}

	/**
	 * Only children that are radio buttons are toggled.
	 */
	private void setNaviRadioGroupEnabled(boolean enabled) {
		int count = naviRadioGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = naviRadioGroup.getChildAt(i);
			if (child instanceof RadioButton) {
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Does nothing when from equals to. Otherwise it disables the tabs, hides from, then shows to
	 * or adds it to pageView with fade animations. commitAllowingStateLoss does not throw after
	 * state is saved, but that state may be lost. It ends the old analytics page, starts the new
	 * one, and enables the tabs again 300 ms later, so taps during the fade are ignored.
	 */
	private void switchView(Fragment from, Fragment to, PageType newPageType) {
		if (from != to) {
			setNaviRadioGroupEnabled(false);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
			if (from != null) {
				ft = ft.hide(from);
			}
			if (to.isAdded()) {
				ft.show(to);
			} else {
				ft.add(R.id.pageView, to);
			}
			ft.commitAllowingStateLoss();
			MobclickAgent.onPageEnd(currentPageType.name());
			MobclickAgent.onPageStart(newPageType.name());
			currentPageType = newPageType;
			pageView.postDelayed(new Runnable() {
				public void run() {
					setNaviRadioGroupEnabled(true);
				}
			}, 300);
		}

	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Events that arrive while the screen is not active are dropped.
		if (!activated)
			return;
		if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
			EMMessage message = (EMMessage) event.getData();
			// 提示新消息
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
			// Sends the message to the chat notifier, then updates the red mark.
			refreshNotificationMark();
		}
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(final int error) {
		// -1014: the account logged in on another device
		if (error == -1014) {
			// Logs out locally, then shows a global dialog with the logout texts and the
			// LogoutForce action name.
			RuntimeInfo.logout(this);
			String title = ResourceUtil.getString(this, R.string.logout);
			String content = ResourceUtil.getString(this, R.string.force_logout_for_conflict);
			GlobalMessageDialog.show(this, title, content, false, false, BroadcastAction.LogoutForce.name());
		}
	}

	/**
	 * With no login account, it checks the explore tab again while the listener is detached, so
	 * the revert does not call back here, then warns and opens login. Otherwise it creates the
	 * target fragment on first use and switches only if it differs from the current one.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		LoginAccount account = RuntimeInfo.getLoginAccount(this);
		if (account == null) {
			naviRadioGroup.setOnCheckedChangeListener(null);
			naviRadioGroup.check(R.id.btnExplore);
			naviRadioGroup.setOnCheckedChangeListener(this);
			ToastUtil.showWarningToast(this, R.string.login_first);
			backToFirst();
		} else {
			PageType newPageType = null;
			Fragment currentFragment = getCurrentFragment();
			if (currentFragment == null) {
				currentFragment = fragmentDiscovery;
			}
			switch (checkedId) {
			case R.id.btnFeed:
				if (fragmentFeed == null) {
					fragmentFeed = new FeedFragment();
				}
				if (currentFragment != fragmentFeed) {
					newPageType = PageType.FeedPage;
					switchView(currentFragment, fragmentFeed, newPageType);
				}
				break;
			case R.id.btnExplore:
				if (fragmentDiscovery == null) {
					fragmentDiscovery = new DiscoveryFragment();
				}
				if (currentFragment != fragmentDiscovery) {
					newPageType = PageType.DiscoveryPage;
					switchView(currentFragment, fragmentDiscovery, newPageType);
				}
				break;
			case R.id.btnMessage:
				if (fragmentContact == null) {
					fragmentContact = new ContactFragment();
				}
				if (currentFragment != fragmentContact) {
					newPageType = PageType.ContactPage;
					switchView(currentFragment, fragmentContact, newPageType);
				}
				break;
			case R.id.btnMe:
				if (fragmentPersonal == null) {
					fragmentPersonal = new PersonalFragment();
				}
				if (currentFragment != fragmentPersonal) {
					newPageType = PageType.PersonalPage;
					switchView(currentFragment, fragmentPersonal, newPageType);
				}
				break;
			}
		}
	}

	/**
	 * Needs a login account, otherwise it warns and opens login. Clicks within 1000 ms of the last
	 * accepted one are ignored.
	 */
	public void onPublishClick(View view) {
		LoginAccount account = RuntimeInfo.getLoginAccount(this);
		if (account == null) {
			ToastUtil.showWarningToast(this, R.string.login_first);
			backToFirst();
		} else {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastPublishTime >= 1000) {
				lastPublishTime = currentTime;
				PublishActivity.startActivity(this, null);
			}
		}
	}

	/**
	 * Has no login check. Clicks within 1000 ms of the last accepted one are ignored.
	 */
	public void onSearchClick(View view) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastSearchTime >= 1000) {
			lastSearchTime = currentTime;
			SearchActivity.startActivity(this);
		}
	}

	/**
	 * Opens login with a short fade-in, while this screen exits with a bottom-to-top fade.
	 */
	private void backToFirst() {
		LoginActivity.startActivity(this, R.anim.fade_in_short, R.anim.out_bottomtop_fade);
	}

}
