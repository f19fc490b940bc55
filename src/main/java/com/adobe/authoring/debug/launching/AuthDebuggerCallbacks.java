/*
 * Holds the HTTP and player program paths given to the setters and returns them through the
 * IDebuggerCallbacks getters; both stay null until set.
 */
package com.adobe.authoring.debug.launching;

import flash.tools.debugger.IDebuggerCallbacks;

/**
 * Names the programs that the session manager launches.
 */
public class AuthDebuggerCallbacks implements IDebuggerCallbacks {
	private String m_httpExe, m_playerExe;

	public void setHttpExe(String exe) {
		m_httpExe = exe;
	}

	public void setPlayerExe(String exe) {
		m_playerExe = exe;
	}

	public String getHttpExe() {
		return m_httpExe;
	}

	public String getPlayerExe() {
		return m_playerExe;
	}
}
