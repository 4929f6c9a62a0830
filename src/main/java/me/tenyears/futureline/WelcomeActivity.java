/*
 * Shows an intro pager of four images plus a final page holding the start button, with a radio
 * group tracking the current page. startActivity replaces the calling activity, using a slide
 * transition when fromAbout is set and a fade otherwise. onCreate records in preferences that the
 * welcome has been shown. The start button leads to doStart, which either closes the screen or
 * hands off to AutoLogin.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.views.LimitedViewPager;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.adapters.WelcomePagerAdapter;
import me.tenyears.futureline.utils.AutoLogin;
import me.tenyears.futureline.utils.RuntimeInfo;

public class WelcomeActivity extends TenYearsActivity {

	private static final String KEY_FROM_ABOUT = "from_about";
	private WelcomePagerAdapter adapter;
	private LimitedViewPager viewPager;
	private Button btnStart;
	private boolean fromAbout;
	private boolean startCalled;
	private RadioGroup radioGroup;

	public static void startActivity(Activity currentActivity, boolean fromAbout, String notificationType) {
		Intent intent = new Intent(currentActivity, WelcomeActivity.class);
		intent.putExtra(KEY_FROM_ABOUT, fromAbout);
		if (notificationType != null) {
			intent.putExtra("notification_type", notificationType);
		}
		currentActivity.startActivity(intent);
		// The caller finishes right after starting this screen, so the welcome screen replaces it
		// instead of stacking on top.
		currentActivity.finish();
		if (fromAbout) {
			currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
		} else {
			currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		CommonUtil.hideStatusBarIfSupported(this);
		CompatibilityUtil.setStatusBarDarkMode(this, true);

		fromAbout = getIntent().getBooleanExtra(KEY_FROM_ABOUT, false);

		int[] imageResIds = {R.drawable.intro01, R.drawable.intro02, R.drawable.intro03, R.drawable.intro04};
		View lastView = getLayoutInflater().inflate(R.layout.welcome_intro_last_view, null);
		viewPager = (LimitedViewPager) findViewById(R.id.welcome_viewpager);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		btnStart = (Button) lastView.findViewById(R.id.welcome_start_btn);
		adapter = new WelcomePagerAdapter(imageResIds, lastView, this);

		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new WelcomeOnPageChangeListener());
		// The first radio button starts checked to match page 0.
		radioGroup.check(radioGroup.getChildAt(0).getId());

		// Stores false under welcome_show_tag in the pref_welcome_show preferences each time this
		// screen is created.
		RuntimeInfo.updatePreferenceValue(this, "pref_welcome_show", "welcome_show_tag", String.valueOf(false), true);
	}

	@Override
	public void onBackPressed() {
		// Back sends the app to the desktop through CommonUtil.toDesktop instead of finishing this
		// screen.
		CommonUtil.toDesktop(this);
	}

	private void doStart() {
		// startCalled makes repeated taps act only once.
		if (!startCalled) {
			startCalled = true;
			if (fromAbout) {
				finish();
			} else {
				AutoLogin.login(this, false);
			}
			// The pager adapter is recycled 600 ms later rather than immediately, so the pages are
			// released only after the finish or login has started.
			btnStart.postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.recycle();
				}
			}, 600);
		}
	}

	public void onStartClick(View view) {
		doStart();
	}

	private class WelcomeOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pos) {
			// The page index picks the radio child at the same index, so the group needs at least
			// as many children as the pager has pages.
			radioGroup.check(WelcomeActivity.this.radioGroup.getChildAt(pos).getId());
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}
}
