// Stand-in for the Umeng social SDK (com.umeng.socialize.controller.listener.SocializeListeners),
// which no registry serves. The callbacks of sharing, authorizing and fetching the user.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/**
		 * @param eCode 200 when the share went through
		 */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		/**
		 * @param value "uid" (the account's id on the platform) and "access_token"
		 */
		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	public interface FetchUserListener {
		void onStart();

		/**
		 * @param status 200 on success
		 */
		void onComplete(int status, SocializeUser user);
	}
}
