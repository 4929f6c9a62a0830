package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.fragments.PersonalFragment;

/**
 * Another user's personal page: hosts a PersonalFragment, which reads the user id from the "uid"
 * extra and shows its back button because it is not inside MainActivity.
 */
public class PersonalActivity extends TenYearsActivity {

	public static void startActivity(Activity currentActivity, int userId) {
		Intent intent = new Intent(currentActivity, PersonalActivity.class);
		intent.putExtra("uid", userId);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_personal);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.pageView, new PersonalFragment()).commit();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
}
