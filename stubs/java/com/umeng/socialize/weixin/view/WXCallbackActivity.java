// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.view.WXCallbackActivity), which
// no registry serves. The screen WeChat returns to; with no WeChat behind the stand-in nothing
// comes back to it, so it only closes itself.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
