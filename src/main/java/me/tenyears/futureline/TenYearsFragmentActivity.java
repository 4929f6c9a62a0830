package me.tenyears.futureline;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

import me.tenyears.common.utils.ActivityMap;

/**
 * TenYearsActivity for screens that host support fragments: tracked in ActivityMap under its class
 * name from onCreate until finish, and reports its page to analytics.
 */
public class TenYearsFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityMap.getInstance().addActivity(getClass().getName(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityMap.getInstance().removeActivity(getClass().getName());
	}
}
