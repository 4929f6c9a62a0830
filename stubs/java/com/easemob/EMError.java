// Stand-in for the EaseMob chat SDK (v2) error codes com.easemob.EMError (the codes this build uses).
package com.easemob;

public class EMError {
	/** The server could not be reached, or the call needs a logged-in user. */
	public static final int UNABLE_CONNECT_TO_SERVER = -1001;
	/** Login without a user name or password. */
	public static final int INVALID_PASSWORD_USERNAME = -1005;
	/** The same account signed in on another device; this one is disconnected. */
	public static final int CONNECTION_CONFLICT = -1014;
}
