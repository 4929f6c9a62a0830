/*
 * Fills a plan row with its title, a status icon, an optional deadline date and, for delayed or
 * failed plans, a coloured status text. Tapping the icon opens a status edit dialog only for an
 * underway or delayed plan whose dream owner is the signed-in user, and only while icon clicks are
 * allowed. `setIconClickable(false)` clears an existing listener, and `fillValues` reads the flag
 * each time, so that flag holds for later fills too.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.dialogs.PlanStatusEditDialog;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class PlanSummaryView extends LinearLayout {
	private View summaryView;
	private ImageView planIcon;
	private TextView txtPlanName, txtPlanDate, txtPlanStatus;
	private boolean iconClickable;

	public PlanSummaryView(Context context) {
		super(context);
		init(context);
	}

	public PlanSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.plan_summary_view, this);
		summaryView = getChildAt(0);
		planIcon = (ImageView) findViewById(R.id.planIcon);
		txtPlanName = (TextView) findViewById(R.id.txtPlanName);
		txtPlanDate = (TextView) findViewById(R.id.txtPlanDate);
		txtPlanStatus = (TextView) findViewById(R.id.txtPlanStatus);
		iconClickable = true;
	}

	/**
	 * `inDetailView` disables the summary row, and nothing here enables it again, so a reused view
	 * stays disabled.
	 */
	public void fillValues(final Plan plan, User dreamOwner, boolean inDetailView) {
		if (inDetailView) {
			summaryView.setEnabled(false);
		}
		final Context context = getContext();
		TenYearsConst.FutureResult result = TenYearsConst.FutureResult.getResultByStatus(plan.getStatus());
		long deadline = plan.getDeadline();
		boolean canEdit = false;
		txtPlanName.setText(plan.getTitle());
		planIcon.setImageResource(result.getPlanIcon());
		// The deadline is in seconds and is multiplied by 1000 for `Date`; for example, 86400
		// becomes 86,400,000 ms. A value of zero or less hides the date.
		if (deadline > 0L) {
			txtPlanDate.setText(TenYearsConst.DEFAULT_DATE_FORMAT.format(new Date(
					deadline * 1000L)));
			txtPlanDate.setVisibility(View.VISIBLE);
		} else {
			txtPlanDate.setVisibility(View.GONE);
		}
		if (result == TenYearsConst.FutureResult.Delayed || result == TenYearsConst.FutureResult.Failed) {
			txtPlanStatus.setVisibility(View.VISIBLE);
			txtPlanStatus.setText(TenYearsUtil.getFutureStatusInfo(context, plan.getStatus(), false));
			txtPlanStatus.setTextColor(result.getColor());
		} else {
			txtPlanStatus.setVisibility(View.GONE);
		}
		// Editing needs both the signed-in user and the owner to be non-null, with matching ids.
		if (result == TenYearsConst.FutureResult.Delayed || result == TenYearsConst.FutureResult.Underway) {
			User me = RuntimeInfo.getCurrentUser(context);
			if (me != null && dreamOwner != null && me.getId() == dreamOwner.getId()) {
				canEdit = true;
			}
		}
		if (iconClickable && canEdit) {
			planIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context must be an Activity for the dialog.
					PlanStatusEditDialog dialog = new PlanStatusEditDialog((Activity) context,
							plan, null);
					dialog.show();
				}
			});
		} else {
			// Clearing the listener alone leaves the icon clickable, so clickability is turned off
			// too.
			planIcon.setOnClickListener(null);
			planIcon.setClickable(false);
		}
	}

	public void setIconClickable(boolean clickable) {
		this.iconClickable = clickable;
		if (!clickable) {
			planIcon.setOnClickListener(null);
			planIcon.setClickable(false);
		}
	}

	public void setPlanNameSingleLine() {
		txtPlanName.setSingleLine(true);
		txtPlanName.setEllipsize(TextUtils.TruncateAt.END);
	}
}
