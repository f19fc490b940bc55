package com.adobe.authoring.debug;

import com.adobe.authoring.debug.model.AuthStackFrame;
import com.adobe.authoring.debug.model.AuthVariable;
import com.adobe.authoring.debug.model.IAuthVariable;

/**
 * Finds the variables that the panel names.
 */
public class AuthContextMgr {
	/**
	 * @return the variable of that name in the list, or null
	 */
	public AuthVariable lookupVariableByName(String name, IAuthVariable[] list) {
		for (IAuthVariable v : list)
			if (v.getName().equals(name))
				return (AuthVariable) v;
		return null;
	}

	/**
	 * follows a nesting path of ids, each a position in the full list of its level
	 *
	 * @param parentOnly stop at the parent of the last id
	 * @return the variable, or null when the path leads nowhere
	 */
	public AuthVariable lookupRequestedVariable(AuthStackFrame frame, int[] ids, boolean parentOnly) {
		IAuthVariable[] list = frame.getVariables();
		AuthVariable var = null;
		for (int i = 0; i < ids.length - (parentOnly ? 1 : 0); i++) {
			if (ids[i] < 0 || ids[i] >= list.length)
				return null;
			var = (AuthVariable) list[ids[i]];
			list = var.getNestedMembers();
		}
		return var;
	}
}
