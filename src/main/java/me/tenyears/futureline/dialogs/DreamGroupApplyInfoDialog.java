/*
 * Shows an application to a dream group: the stated reason, the group, the dream and the
 * applicant, with agree and refuse buttons that report through an ApplyEchoCallback. It is a
 * centered MenuDialog in which ApplyCallback wires the buttons once in initChildren and fills the
 * texts on every afterCreated. When the status marks the application as already handled, only the
 * matching button stays, relabelled, and clicking it only closes the dialog. Tapping the group,
 * dream or user opens their screens and sets needShow, which show clears.
 */
package me.tenyears.futureline.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.tenyears.common.graphics.TextDrawable;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.DreamGroupHomeActivity;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;

/**
 * Apply info dialog for dream group.
 * 
 */
public class DreamGroupApplyInfoDialog extends MenuDialog {
	
	private DreamGroup dreamGroup;
	private String reason;
	private int status;
	/**
	 * False when status is 101 or 102; the buttons then only display the outcome and no callback
	 * is made.
	 */
	private boolean needVerify;
	/**
	 * Set when a click leaves for another screen; read through isNeedShow and reset by show.
	 */
	private boolean needShow;
	
	private ApplyEchoCallback echoCallback;

	public DreamGroupApplyInfoDialog() {
	}

	public DreamGroupApplyInfoDialog(Activity activity, DreamGroup dreamGroup, String reason, int status, ApplyEchoCallback echoCallback) {
		super(activity, R.layout.dream_group_apply_info_dialog, true, null);

		// The callback is set after super because an inner-class instance needs this, which cannot
		// appear in the arguments of the super call.
		setCallback(new ApplyCallback());
		this.dreamGroup = dreamGroup;
		this.reason = reason;
		this.status = status;
		// 101: already agreed, 102: already refused
		needVerify = (status != 101) && (status != 102);
		this.echoCallback = echoCallback;
	}

	@Override
	protected int getThemeResId() {
		return R.style.DreamGroupApplyInfoDialog;
	}
	
	@Override
	public void show() {
		needShow = false;
		super.show();
	}
	
	/**
	 * Replaces MenuDialog's handling, so the menu key no longer calls onOptionsMenuClosed.
	 * Returning false leaves every key to the dialog's default handling.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// ignore menu key
		return false;
	}
	
	public boolean isNeedShow() {
		return needShow;
	}

	private class ApplyCallback implements DialogCallback, View.OnClickListener {
		@Override
		public void initChildren(DialogFragment dialogFragment, Dialog dialog) {
			dialog.setCancelable(true);
			// A pending application can be closed by the back key but not by an outside touch; a
			// handled one closes on both.
			dialog.setCanceledOnTouchOutside(!needVerify);

			Button btnRefuse = (Button) dialog.findViewById(R.id.btnRefuse);
			Button btnAgree = (Button) dialog.findViewById(R.id.btnAgree);
			
			if(! needVerify) {
				switch (status) {
				case 101:
					btnRefuse.setVisibility(View.GONE);
					btnAgree.setText(R.string.agreed);
					break;

				case 102:
					btnAgree.setVisibility(View.GONE);
					btnRefuse.setText(R.string.refused);
					break;
					
				default:
					break;
				}
			}
			
			btnRefuse.setOnClickListener(this);
			btnAgree.setOnClickListener(this);
		}

		/**
		 * Runs on each onCreateDialog call, including calls that reuse the cached dialog, so the
		 * texts, avatar and listeners are set again every time.
		 */
		@Override
		public void afterCreated(DialogFragment dialogFragment, Dialog dialog) {
			Dream dream = dreamGroup.getDream();
			User user = dreamGroup.getUser();
			
			((TextView) dialog.findViewById(R.id.txtReason)).setText(reason);

			TextView txtDreamGroupName = (TextView) dialog
					.findViewById(R.id.txtDreamGroupName);
			TextView txtDreamName = (TextView) dialog
					.findViewById(R.id.txtDreamName);
			TextView txtUserName = (TextView) dialog
					.findViewById(R.id.txtUserName);
			ImageView imgUserHeader = (ImageView) dialog
					.findViewById(R.id.imgUserHeader);

			resetDreamTextColor(dream, txtDreamName);

			txtDreamGroupName.setText(dreamGroup.getTitle());
			txtDreamName.setText(dream.getTitle());
			txtUserName.setText(user.getUsername());
			ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
			
			txtDreamGroupName.setOnClickListener(this);
			txtDreamName.setOnClickListener(this);
			txtUserName.setOnClickListener(this);
			imgUserHeader.setOnClickListener(this);
		}

		/**
		 * Colours the dream title by the FutureResult matching the dream's status. It frames the
		 * title with quotation-mark drawables in the same colour, sized at 16dp converted to
		 * pixels.
		 */
		private void resetDreamTextColor(Dream dream, TextView txtDreamName) {
			TenYearsConst.FutureResult futureResult = TenYearsConst.FutureResult.getResultByStatus(dream
					.getStatus());
			int textColor = futureResult.getColor();
			txtDreamName.setTextColor(textColor);
			
			TextDrawable leftDrawable = new TextDrawable();
			leftDrawable.setText(ResourceUtil.getString(activity, R.string.left_quotation_mark));
			leftDrawable.setTextColor(textColor);
			leftDrawable.setTextSize(CommonUtil.dp2pxInt(activity, 16));
			
			TextDrawable rightDrawable = new TextDrawable();
			rightDrawable.setText(ResourceUtil.getString(activity, R.string.right_quotation_mark));
			rightDrawable.setTextColor(textColor);
			rightDrawable.setTextSize(CommonUtil.dp2pxInt(activity, 16));
			
			txtDreamName.setCompoundDrawables(leftDrawable, null, rightDrawable, null);
		}

		@Override
		public void onClick(View v) {
			// The dialog closes first, whichever view was clicked. Every action, navigation
			// included, then runs only when echoCallback is non-null.
			dismiss();
			if(echoCallback != null) {
				switch (v.getId()) {
				case R.id.btnRefuse:
					// An application that was already handled sends nothing back.
					if(needVerify)
						echoCallback.refuse(dreamGroup);
					break;

				case R.id.btnAgree:
					if(needVerify)
						echoCallback.agree(dreamGroup);
					break;

				case R.id.txtDreamGroupName:
					dreamGroup.setIdOnly(true);
					DreamGroupHomeActivity.startActivity(activity, dreamGroup);
					// Records that the dialog was closed to open another screen.
					needShow = true;
					break;

				case R.id.txtDreamName:
					Dream dream = dreamGroup.getDream();
					dream.setIdOnly(true);
					DreamHomeActivity.startActivity(activity, dream, true);
					needShow = true;
					break;

				case R.id.txtUserName:
				// The name and the avatar both open the applicant's personal screen by user id.
				case R.id.imgUserHeader:
					PersonalActivity.startActivity(activity, dreamGroup.getUser().getId());
					needShow = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Receives the decision on a pending application; each method gets the dialog's dream group.
	 */
	public static interface ApplyEchoCallback {
		void refuse(DreamGroup dreamGroup);
		void agree(DreamGroup dreamGroup);
	}
}
