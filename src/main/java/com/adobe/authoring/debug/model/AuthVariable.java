package com.adobe.authoring.debug.model;

import com.adobe.authoring.debug.AuthDebugException;
import com.adobe.authoring.debug.AuthDebugMgr;

import flash.tools.debugger.Variable;

/**
 * A player variable and its path from the frame.
 */
public class AuthVariable implements IAuthVariable {
	private Variable m_var;
	private String m_qualifiedName;

	public AuthVariable(Variable var, String qualifiedName) {
		m_var = var;
		m_qualifiedName = qualifiedName;
	}

	/**
	 * wraps variables whose parent has the given qualified name, or none for a frame's locals
	 */
	static IAuthVariable[] wrap(Variable[] vars, String parent) {
		IAuthVariable[] list = new IAuthVariable[vars == null ? 0 : vars.length];
		for (int i = 0; i < list.length; i++)
			list[i] = new AuthVariable(vars[i], parent == null ? vars[i].name : parent + "." + vars[i].name);
		return list;
	}

	public String getName() {
		return m_var.name;
	}

	public String getQualifiedName() {
		return m_qualifiedName;
	}

	public Variable getVariable() {
		return m_var;
	}

	public IAuthVariable[] getNestedMembers() {
		return wrap(m_var.members, m_qualifiedName);
	}

	/**
	 * sets the value in the player
	 *
	 * @throws AuthDebugException when the player refuses it
	 */
	public void setValue(String val) throws AuthDebugException {
		if (!m_var.setValue(AuthDebugMgr.getAuthMgr().getDebugTarget().getSession(), val))
			throw new AuthDebugException("The player refused " + val + " for " + m_qualifiedName);
	}
}
