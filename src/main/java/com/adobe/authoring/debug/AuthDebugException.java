package com.adobe.authoring.debug;

/**
 * A debugger operation that failed.
 */
public class AuthDebugException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthDebugException(String msg) {
		super(msg);
	}
}
