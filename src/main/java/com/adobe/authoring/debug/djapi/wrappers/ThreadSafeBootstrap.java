package com.adobe.authoring.debug.djapi.wrappers;

import flash.tools.debugger.SessionManager;

/**
 * Hands every caller the one session manager.
 */
public class ThreadSafeBootstrap {
	private static SessionManager s_sessionManager;

	/**
	 * @return the session manager, created on first use
	 */
	public static synchronized SessionManager sessionManager() {
		if (s_sessionManager == null)
			s_sessionManager = new SessionManager();
		return s_sessionManager;
	}
}
