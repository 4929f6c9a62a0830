// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateListener), which no registry
// serves.
package com.umeng.update;

public interface UmengUpdateListener {
	/**
	 * @param status 0 an update is available, 1 no update, 2 no Wi-Fi, 3 timed out
	 */
	void onUpdateReturned(int status, UpdateResponse response);
}
