/*
 * Shows the introduction text under a title bar and closes with a left-to-right slide.
 */
package me.tenyears.futureline;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;

/**
 * The app's introduction, opened from About us.
 */
public class IntroductionActivity extends TenYearsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_introduction);

		((TextView) findViewById(R.id.title)).setText(R.string.introduction);
		((TextView) findViewById(R.id.txtContent)).setText(R.string.introduction_content);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
	}

	@Override
	public void finish() {
		super.finish();
		// Placed after super.finish so the exit slide replaces the system default animation,
		// including when onBackClick goes through onBackPressed.
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	/**
	 * Public with a single View parameter, the signature an XML android:onClick handler needs.
	 */
	public void onBackClick(View view) {
		onBackPressed();
	}
}
