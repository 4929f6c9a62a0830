/*
 * Shows a share menu from share_to_dialog. The buttons in its two containers get their top icon
 * resized and all send clicks to one shared handler. Four optional buttons (chat, download, save
 * URL, make picture) are made visible only if their flags are set before the dialog is created.
 * Any click dismisses the menu. Expose then opens an ExposeMenuDialog, cancel does nothing more,
 * and any other button passes its tag to the ShareToCallback.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;

/**
 * 分享弹出层
 * 
 */
public class ShareToDialog extends MenuDialog {
	/**
	 * shareTo receives String.valueOf of the clicked button's tag, so a button with no tag passes
	 * the text "null" rather than one of these constants.
	 */
	public interface ShareToCallback {
		String TO_QQ_FRIEND = "qq_friend";
		String TO_QZONE = "qzone";
		String TO_WECHAT_FRIEND = "wechat_friend";
		String TO_WECHAT_CIRCLE = "wechat_circle";
		String TO_WEIBO = "weibo";
		String CHAT_WITH = "chat_with";
		String DOWNLOAD_PICTURE = "download_picture";
		String COPY_URL = "copy_url";
		String MAKE_PICTURE = "make_picture";

		void shareTo(String type);
	}

	/**
	 * May be null; share buttons then only dismiss the menu.
	 */
	private ShareToCallback shareToCallback;
	/**
	 * These flags are read only in ShareCallback.initChildren, so they must be set before the
	 * dialog is first created.
	 */
	private boolean showChatButton;
	private boolean showDownloadButton;
	private boolean showSaveUrlButton;
	private boolean showMakePicButton;

	public ShareToDialog() {
	}

	public ShareToDialog(Activity activity, ShareToCallback shareToCallback) {
		// The callback is null in the super call because an inner ShareCallback cannot be created
		// before super() returns; it is set right after.
		super(activity, R.layout.share_to_dialog, false, null);
		this.setCallback(new ShareCallback());
		this.shareToCallback = shareToCallback;
	}

	protected int getThemeResId() {
		return R.style.MenuDialogWithoutPadding;
	}

	public boolean isShowChatButton() {
		return this.showChatButton;
	}

	public void setShowChatButton(boolean showChatButton) {
		this.showChatButton = showChatButton;
	}

	public boolean isShowDownloadButton() {
		return this.showDownloadButton;
	}

	public void setShowDownloadButton(boolean showDownloadButton) {
		this.showDownloadButton = showDownloadButton;
	}

	public boolean isShowSaveUrlButton() {
		return this.showSaveUrlButton;
	}

	public void setShowSaveUrlButton(boolean showSaveUrlButton) {
		this.showSaveUrlButton = showSaveUrlButton;
	}

	public boolean isShowMakePicButton() {
		return this.showMakePicButton;
	}

	public void setShowMakePicButton(boolean showMakePicButton) {
		this.showMakePicButton = showMakePicButton;
	}

	private class ShareCallback implements DialogCallback, android.view.View.OnClickListener {

		/**
		 * Every child of the container must be a TextView or the cast throws. Each top icon is
		 * forced to a 45dp square with 6dp vertical padding, and setCompoundDrawables uses those
		 * bounds rather than the icon's intrinsic size.
		 */
		private void initChildren(ViewGroup parent) {
			int count = parent.getChildCount();
			int size = CommonUtil.dp2pxInt(ShareToDialog.this.activity, 45);
			int padding = CommonUtil.dp2pxInt(ShareToDialog.this.activity, 6);
			for (int i = 0; i < count; i++) {
				TextView btn = (TextView) parent.getChildAt(i);
				// Index 1 of the compound drawables array is the top drawable (order: left, top,
				// right, bottom).
				Drawable d = btn.getCompoundDrawables()[1];
				if (d != null) {
					d.setBounds(0, 0, size, size);
					btn.setCompoundDrawables(null, d, null, null);
					btn.setPadding(0, padding, 0, padding);
				}
				// Every child gets the click listener, including children without a top icon.
				btn.setOnClickListener(this);
			}
		}

		@Override
		public void initChildren(DialogFragment fragment, Dialog dialog) {
			initChildren((ViewGroup) dialog.findViewById(R.id.buttonParent1));
			initChildren((ViewGroup) dialog.findViewById(R.id.buttonParent2));
			// Each flag can only turn its button on; a false flag keeps whatever visibility the
			// layout gives it.
			if (ShareToDialog.this.showChatButton)
				dialog.findViewById(R.id.btnChatWith).setVisibility(View.VISIBLE);
			if (ShareToDialog.this.showDownloadButton)
				dialog.findViewById(R.id.btnDownloadPic).setVisibility(View.VISIBLE);
			if (ShareToDialog.this.showSaveUrlButton)
				dialog.findViewById(R.id.btnSaveUrl).setVisibility(View.VISIBLE);
			if (ShareToDialog.this.showMakePicButton)
				dialog.findViewById(R.id.btnMakePic).setVisibility(View.VISIBLE);
			// Cancel is outside the two button containers, so it is wired on its own.
			dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
		}

		@Override
		public void afterCreated(DialogFragment fragment, Dialog dialog) {
		}

		@Override
		public void onClick(View v) {
			// The menu closes before any branch runs, including the one that opens the expose
			// menu.
			ShareToDialog.this.dismiss();
			switch (v.getId()) {
			case R.id.btnExpose:
				ExposeMenuDialog exposeDialog = new ExposeMenuDialog(ShareToDialog.this.activity);
				exposeDialog.show();
				break;
			case R.id.btnCancel:
				break;
			default:
				if (ShareToDialog.this.shareToCallback != null)
					ShareToDialog.this.shareToCallback.shareTo(String.valueOf(v.getTag()));
				break;
			}
		}
	}
}
