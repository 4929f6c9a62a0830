/*
 * Stand-in for the app's HTTP backend: an app-level error. It goes back as HTTP 200 with this
 * non-zero code; the action files (res/xml/action_*.xml) and action_errors.xml map each code to
 * the message the app shows.
 */
package standin.server;

final class ApiError extends Exception {

	private static final long serialVersionUID = 1L;

	// Common errors, listed in action_errors.xml.
	static final int SERVER_ERROR = 1000;
	static final int NOT_LOGGED_IN = 1001;
	static final int BAD_ARGUMENT = 1002;
	static final int NOT_FOUND = 1003;
	static final int NO_PERMISSION = 1004;

	// Accounts.
	static final int USER_NOT_EXISTS = 2001;
	static final int WRONG_PASSWORD = 2002;
	static final int USER_EXISTS = 2003;
	static final int BAD_CODE = 2004;
	static final int ACCOUNT_BOUND = 2005;
	static final int USER_NOT_FOUND = 2006;

	// Follows.
	static final int FOLLOW_SELF = 3001;

	// Dream groups.
	static final int ALREADY_MEMBER = 4001;
	static final int ALREADY_APPLIED = 4002;
	static final int NEED_APPLY = 4003;
	static final int NOT_MEMBER = 4004;
	static final int NO_APPLICATION = 4005;

	final int code;

	ApiError(int code) {
		super("error " + code);
		this.code = code;
	}
}
