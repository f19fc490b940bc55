package com.adobe.authoring.debug.model;

import flash.tools.debugger.Variable;

/**
 * A variable of a halted frame, as the panel shows it.
 */
public interface IAuthVariable {
	String getName();

	/**
	 * @return the dotted path from the frame, such as o.inner.size
	 */
	String getQualifiedName();

	Variable getVariable();

	IAuthVariable[] getNestedMembers();
}
