package com.adobe.authoring.debug.model;

import flash.tools.debugger.Frame;

/**
 * The player's one thread of script.
 */
public class AuthThread {
	private AuthDebugTarget m_target;

	public AuthThread(AuthDebugTarget target) {
		m_target = target;
	}

	/**
	 * @return the frames of the last halt, top first; none while running
	 */
	public AuthStackFrame[] getStackFrames() {
		Frame[] frames = m_target.getSession().getFrames();
		AuthStackFrame[] stack = new AuthStackFrame[frames.length];
		for (int i = 0; i < frames.length; i++)
			stack[i] = new AuthStackFrame(i, frames[i]);
		return stack;
	}

	public boolean isSuspended() {
		return m_target.getSession().isSuspended();
	}
}
