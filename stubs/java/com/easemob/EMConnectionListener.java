// Stand-in for the EaseMob chat SDK (v2) interface com.easemob.EMConnectionListener: told when the
// connection to the chat server comes up or goes down (the error says why, see EMError).
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
