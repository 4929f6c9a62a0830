package me.tenyears.futureline;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import me.tenyears.common.utils.ActivityMap;

/**
 * Base of the app's screens. Each screen is tracked in ActivityMap under its class name from
 * onCreate until finish, so ActivityMap.finishAllExcept can close the others, and reports its page
 * to analytics (activity duration tracking is off, see SplashActivity).
 */
public class TenYearsActivity extends Activity {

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
