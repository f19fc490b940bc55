package com.adobe.authoring.debug.model;

import flash.tools.debugger.Frame;

/**
 * One frame of the halted call stack; index 0 is the top.
 */
public class AuthStackFrame {
	private int m_index;
	private Frame m_frame;

	public AuthStackFrame(int index, Frame frame) {
		m_index = index;
		m_frame = frame;
	}

	public int getIndex() {
		return m_index;
	}

	public Frame getFrame() {
		return m_frame;
	}

	public IAuthVariable[] getVariables() {
		return AuthVariable.wrap(m_frame.locals, null);
	}
}
