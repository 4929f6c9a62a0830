// Stand-in for the EaseMob chat SDK (v2) callback com.easemob.EMCallBack: told how an
// asynchronous call (login, send) ended.
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
