// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): a failed sign-in.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
