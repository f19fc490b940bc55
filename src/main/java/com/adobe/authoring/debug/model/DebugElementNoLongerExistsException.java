package com.adobe.authoring.debug.model;

/**
 * The debug element belongs to a session that has ended.
 */
public class DebugElementNoLongerExistsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DebugElementNoLongerExistsException(String msg) {
		super(msg);
	}
}
