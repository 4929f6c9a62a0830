/*
 * Shows the app's settings screen and sends each tap on its rows to a follow-up action. Taps can
 * open other screens, clear the internal cache, show a logout confirmation, or open the
 * share-target dialog. onCreate looks up the layout rows, sets their position styles and builds
 * the cache row's value button in code. onClick compares the tapped view against the stored fields
 * to choose the action. Logout goes through MenuCallback, which calls logout() only for the OK
 * button and then dismisses the dialog held in confirmDialog.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.StorageUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.MenuDialog;
import me.tenyears.futureline.dialogs.MessageDialog;
import me.tenyears.futureline.dialogs.ShareToDialog;
import me.tenyears.futureline.share.QQShare;
import me.tenyears.futureline.share.WeChatShare;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;

public class SettingActivity extends TenYearsActivity implements View.OnClickListener{
	
	/**
	 * Opens this screen from any activity with a right-to-left slide; finish() plays the matching
	 * left-to-right slide on the way back.
	 */
	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, SettingActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	/**
	 * Layout row that hosts btnClearCache; a tap on either the row or the button clears the cache.
	 */
	private SettingItemLayout itemClearCache;
	private SettingItemButton btnAccount;
	/**
	 * Unlike the other buttons, this one is not in the layout; it is created in onCreate and
	 * passed into itemClearCache.init.
	 */
	private SettingItemButton btnClearCache;
	private SettingItemButton btnNotification;
	private SettingItemButton btnEvaluate;
	private SettingItemButton btnFeedback;
	private SettingItemButton btnDreamManual;
	private SettingItemButton btnAboutUs;
	private SettingItemButton btnShare;
	private SettingItemButton btnLogout;
	private int buttonDrawablePadding;
	/**
	 * Kept in a field so MenuCallback, which only receives view clicks, can dismiss the dialog it
	 * belongs to.
	 */
	private MessageDialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_setting);
		
		// Computed before resetButton runs, because resetButton reads it for the compound drawable
		// padding.
		buttonDrawablePadding = CommonUtil.dp2pxInt(this, 9.0F);
		itemClearCache = (SettingItemLayout)findViewById(R.id.itemClearCache);
		btnAccount = (SettingItemButton)findViewById(R.id.btnAccount);
		btnNotification = (SettingItemButton)findViewById(R.id.btnNotification);
		btnEvaluate = (SettingItemButton)findViewById(R.id.btnEvaluate);
		btnFeedback = (SettingItemButton)findViewById(R.id.btnFeedback);
		btnDreamManual = (SettingItemButton)findViewById(R.id.btnDreamManual);
		btnAboutUs = (SettingItemButton)findViewById(R.id.btnAboutUs);
		btnShare = (SettingItemButton)findViewById(R.id.btnShare);
		btnLogout = (SettingItemButton)findViewById(R.id.btnLogout);
		((TextView) findViewById(R.id.title)).setText(R.string.app_setting);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		
		// Position values pick each row's rounded or grouped look; First and Last pair up rows
		// into one visual group, such as evaluate with feedback.
		btnAccount.setPosition(TenYearsConst.SettingItemPosition.Single);
		btnNotification.setPosition(TenYearsConst.SettingItemPosition.Single);
		btnEvaluate.setPosition(TenYearsConst.SettingItemPosition.First);
		btnFeedback.setPosition(TenYearsConst.SettingItemPosition.Last);
		btnDreamManual.setPosition(TenYearsConst.SettingItemPosition.First);
		btnLogout.setPosition(TenYearsConst.SettingItemPosition.Single);
		
		itemClearCache.setPosition(TenYearsConst.SettingItemPosition.Last);
		// Assigns btnClearCache inline so the same instance is both placed in the row and
		// configured by the lines below.
		itemClearCache.init(R.string.clear_cache, (btnClearCache = new SettingItemButton(this, TenYearsConst.SettingItemPosition.Last)));
		
		// Registers this activity as click listener for the row and its button, which the cache
		// branch of onClick depends on.
		resetButton(itemClearCache, btnClearCache);
		btnClearCache.setDrawRightArrow(false);
		
		// 退出
		btnLogout.setDrawRightArrow(false);
		btnLogout.setGravity(Gravity.CENTER);
		
		// 缓存清理
		int buttonRightPadding = CommonUtil.dp2pxInt(this, 4.0F);
		btnClearCache.setPadding(btnClearCache.getPaddingLeft(), 0, buttonRightPadding, 0);
		// Shows the size measured at creation; it is recomputed only after a clear.
		btnClearCache.setText(getFormattedCacheSize());
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
	}
	
	@Override
	public void finish() {
		// Runs after super.finish() so the exit slide replaces the default transition.
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	@SuppressLint("RtlHardcoded")
	private void resetButton(SettingItemLayout item, SettingItemButton button) {
		button.setDrawBackgroundAndLine(false);
		button.setTextColor(0xFFA6A6A6);
		button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		button.setCompoundDrawablePadding(buttonDrawablePadding);
		
		item.setBackgroundResource(R.drawable.white_item_bg);
		item.setOnClickListener(this);
		button.setOnClickListener(this);
	}
	
	/**
	 * Clears the session first, then closes every other tracked activity while keeping this one,
	 * then opens the login screen with a backward slide.
	 */
	private void logout() {
		RuntimeInfo.logout(this);
		ActivityMap.getInstance().finishAllExcept(getClass());
		LoginActivity.startActivity(this);
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	@Override
	public void onClick(View view) {
		if(view == btnLogout) {
			// A new dialog is built on each tap and stored, replacing any earlier reference.
			confirmDialog = new MessageDialog(this, R.layout.confirm_dialog, new MenuCallback());
			confirmDialog.show();
		} else if(view == btnAccount) {
			AccountPasswordActivity.startActivity(this);
		} else if(view == btnNotification) {
			NotificationSettingActivity.startActivity(this);
		} else if(view == btnEvaluate) {
			// Asks the system to open this app's page in an installed store through the market
			// scheme.
			try {
				String url = "market://details?id=" + getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch(Throwable e) {
				ToastUtil.showWarningToast(this, R.string.no_app_store);
			}
		} else if(view == btnFeedback) {
			FeedbackActivity.startActivity(this);
		} else if(view == btnShare) {
			showShareTypeDialog();
		} else if(view == btnDreamManual) {
			DreamerManualActivity.startActivity(this);
		} else if(view == btnAboutUs) {
			AboutUsActivity.startActivity(this);
		} else if(view == itemClearCache || view == btnClearCache) {
			StorageUtil.clearInnerCaches(this);
			btnClearCache.setText(getFormattedCacheSize());
		}
	}

	/**
	 * Builds the share text from string resources once and captures it as final locals for the
	 * callback, so every target shares the same title, content and site link.
	 */
	private void showShareTypeDialog() {

        final String url = ResourceUtil.getString(this, R.string.tenyears_website);
        final String title = ResourceUtil.getString(this, R.string.app_name);
        final String content = ResourceUtil.getString(this, R.string.other_share_app);
		ShareToDialog shareToDialog = new ShareToDialog(this, new ShareToDialog.ShareToCallback() {

			@Override
			public void shareTo(String shareType) {
				Activity self = SettingActivity.this;
                QQShare qqShare;
                WeChatShare weChatShare;
                // shareType must not be null, because a switch on a null String throws
                // NullPointerException.
                switch (shareType){
                    case "qq_friend":
                        qqShare = new QQShare(self,null);
                        // The last argument separates the two targets of each service: false for
                        // the friend targets, true for qzone and the WeChat circle.
                        qqShare.share(title,content,url,null,false,"http://static.example/public/icon/share_logo_small.png",false);
                        break;
                    case "wechat_friend":
                        weChatShare = new WeChatShare(self,null);
                        weChatShare.share(title,content,url,null,false,"http://static.example/public/icon/share_logo_small.png",false);
                        break;
                    case "wechat_circle":
                        weChatShare = new WeChatShare(self,null);
                        weChatShare.share(title,content,url,null,false,"http://static.example/public/icon/share_logo_small.png",true);
                        break;

                    case "qzone":
                        qqShare = new QQShare(self,null);
                        qqShare.share(title,content,url,null,false,"http://static.example/public/icon/share_logo_small.png",true);
                        break;
                    case "weibo":
                        // Weibo goes through an editing screen instead of a direct share; 10
                        // selects the about text template in SinaWeiboEditActivity.fillValues.
                        SinaWeiboEditActivity.startActivity(self, title, content, url, null, false,
                                "http://static.example/public/icon/share_logo.png",
                                10, null);
                        break;
                    default:
                        // Only copy_url is handled here; any other unknown type does nothing.
                        if("copy_url".equals(shareType)) {
                            CommonUtil.writeTextToClipboard(self, url);
                            ToastUtil.showSuccessToast(self, R.string.url_copy_success);
                        }
                }
			}
		});
		
		// Turns on the copy-link button whose type the default branch above handles.
		shareToDialog.setShowSaveUrlButton(true);
		shareToDialog.show();
	}
	
	public void onBackClick(View view) {
		onBackPressed();
	}
	
	/**
	 * Fills the logout confirmation dialog and handles its two buttons.
	 */
	private class MenuCallback implements MenuDialog.DialogCallback, View.OnClickListener {

		@Override
		public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
		}
		
		@Override
		public void onClick(View view) {
			// Only OK logs out; cancel and any other id fall through to the dismissal.
			switch (view.getId()) {
			case R.id.btnOk:
				SettingActivity.this.logout();
				break;
			case R.id.btnCancel:
				break;
			default:
				break;
			}
			// Dismisses after every button, including after logout has already started the login
			// screen.
			SettingActivity.this.confirmDialog.dismiss();
		}

		@Override
		public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
			((TextView)dialog.findViewById(R.id.header)).setText(R.string.logout);
			((TextView)dialog.findViewById(R.id.content)).setText(R.string.logout_confirm);
			
			dialog.findViewById(R.id.btnOk).setOnClickListener(this);
			dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
		}
	}
	
	/**
	 * Formats the internal cache size in megabytes, with at most two decimals and an M suffix.
	 */
	private String getFormattedCacheSize() {
		DecimalFormat format = new DecimalFormat("#.##");
		// Divides by 1024 in long arithmetic first, which drops the remainder, and then by
		// 1024.0F. For 1,500,000 bytes this gives 1464 and then about 1.4297, shown as "1.43M"; 0
		// bytes shows "0M".
		float sizeM = StorageUtil.getInnerCacheSize(this) / 1024L / 1024.0F;
		return new StringBuilder(String.valueOf(format.format(sizeM))).append('M').toString();
	}
}
