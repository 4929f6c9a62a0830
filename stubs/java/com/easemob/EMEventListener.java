// Stand-in for the EaseMob chat SDK (v2) interface com.easemob.EMEventListener: receives the
// events it was registered for with EMChatManager.registerEventListener.
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
