// Stand-in for the Umeng social SDK (com.umeng.socialize.exception.SocializeException), which no
// registry serves. The error a sign-in reports.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SocializeException(String message) {
		super(message);
	}
}
