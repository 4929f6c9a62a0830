/*
 * Shows the manual text under a title bar; startActivity opens it with a right-to-left slide and
 * finish closes it with the reverse slide.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;

/**
 * The dreamer's manual (how to use the app), opened from Settings.
 */
public class DreamerManualActivity extends TenYearsActivity {

	public static void startActivity(Activity currentActivity) {
		currentActivity.startActivity(new Intent(currentActivity, DreamerManualActivity.class));
		// Must follow startActivity so the slide applies to this transition.
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_dreamer_manual);

		((TextView) findViewById(R.id.title)).setText(R.string.dreamer_manual);
		((TextView) findViewById(R.id.txtContent)).setText(R.string.dreamer_manual_content);
		// Needs the inflated layout, so it comes after setContentView.
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so this exit animation replaces the default; back presses reach
		// here too.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	public void onBackClick(View view) {
		onBackPressed();
	}
}
