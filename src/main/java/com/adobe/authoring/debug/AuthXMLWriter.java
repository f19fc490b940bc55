/*
 * Turns call stacks, control states and variable lists into XML for the panel. dumpVars writes
 * each variable list, and the member methods first resolve an id path through AuthContextMgr to
 * reach the variable whose members they write. Text values pass through escape before they go into
 * double-quoted attributes.
 */
package com.adobe.authoring.debug;

import com.adobe.authoring.debug.model.AuthStackFrame;
import com.adobe.authoring.debug.model.AuthThread;
import com.adobe.authoring.debug.model.AuthVariable;
import com.adobe.authoring.debug.model.IAuthVariable;

import flash.tools.debugger.Frame;
import flash.tools.debugger.Variable;
import flash.tools.debugger.VariableAttribute;

import java.util.Arrays;

/**
 * Writes the XML that the debug panel reads. A variable's id is its position in the full list.
 */
public class AuthXMLWriter {
	static String escape(String s) {
		// The ampersand is replaced first so the entities added after it are not escaped again;
		// "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @return the top frame, or null for an empty stack
	 */
	public AuthStackFrame dumpCallStack(StringBuffer sb, AuthStackFrame[] stack) {
		sb.append("<callstack>");
		for (AuthStackFrame f : stack) {
			Frame frame = f.getFrame();
			sb.append(String.format("<frame index=\"%d\" name=\"%s\" file=\"%s\" line=\"%d\"/>",
					f.getIndex(), escape(frame.name), escape(frame.file), frame.line));
		}
		sb.append("</callstack>");
		// An empty stack writes just the two tags and returns null.
		return stack.length > 0 ? stack[0] : null;
	}

	public void dumpPanelControlStates(StringBuffer sb, AuthThread thread) {
		boolean suspended = thread.isSuspended();
		// Argument 1 (suspended) is reused for continue and every step, and argument 2 (its
		// negation) for pause; stop is always true.
		sb.append(String.format("<controls continue=\"%1$b\" pause=\"%2$b\" stepinto=\"%1$b\" stepover=\"%1$b\""
				+ " stepout=\"%1$b\" stop=\"true\"/>", suspended, !suspended));
	}

	public String dumpStackFrameVars(AuthStackFrame frame) {
		StringBuffer sb = new StringBuffer("<variables frame=\"" + frame.getIndex() + "\">");
		dumpVars(sb, frame.getVariables(), null);
		return sb.append("</variables>").toString();
	}

	public String dumpRequestedTopLevelMembers(AuthStackFrame frame, int varID) {
		return dumpRequestedExpandedMembers(frame, new int[] { varID }, null);
	}

	public String dumpRequestedMembers(AuthStackFrame frame, int[] varNestingID) {
		return dumpRequestedExpandedMembers(frame, varNestingID, null);
	}

	/**
	 * @param expandedIDs the members whose own members are written inside them
	 */
	public String dumpRequestedExpandedMembers(AuthStackFrame frame, int[] requestedIDs, int[] expandedIDs) {
		// The path attribute is written before the lookup, so a path that leads nowhere still
		// gives an empty members element.
		StringBuffer sb = new StringBuffer("<members frame=\"" + frame.getIndex() + "\" path=\"" + ids(requestedIDs) + "\">");
		AuthVariable var = AuthDebugMgr.getContextMgr().lookupRequestedVariable(frame, requestedIDs, false);
		if (var != null)
			dumpVars(sb, var.getNestedMembers(), expandedIDs);
		return sb.append("</members>").toString();
	}

	private static String ids(int[] ids) {
		// Arrays.toString gives "[5, 0]", and the pattern strips the brackets and spaces, leaving
		// "5,0".
		return Arrays.toString(ids).replaceAll("[\\[\\] ]", "");
	}

	private void dumpVars(StringBuffer sb, IAuthVariable[] vars, int[] expandedIDs) {
		AuthDebugMgr mgr = AuthDebugMgr.getAuthMgr();
		// Wrapping the ids in commas makes the contains test below match whole ids only: ",10,"
		// does not contain ",1,".
		String expanded = expandedIDs == null ? "" : "," + ids(expandedIDs) + ",";
		for (int i = 0; i < vars.length; i++) {
			Variable v = vars[i].getVariable();
			// && binds tighter than ||, so each attribute hides a variable only while its own show
			// flag is off; i still counts the hidden one, which leaves gaps in the written ids.
			if ((v.attributes & VariableAttribute.CONST) != 0 && !mgr.showConstants()
					|| (v.attributes & VariableAttribute.STATIC) != 0 && !mgr.showStatics()
					|| (v.attributes & VariableAttribute.PRIVATE) != 0 && !mgr.showInaccessibleMembers())
				continue;
			String value = v.value;
			if (mgr.showHexDisplay() && v.type.equals("Number")) {
				double d = Double.parseDouble(value);
				// Only whole finite numbers turn hex: 31 gives 0x1F, while 1.5, NaN and the
				// infinities stay decimal.
				if (d == Math.rint(d) && !Double.isInfinite(d))
					value = "0x" + Long.toHexString((long) d).toUpperCase();
			}
			sb.append(String.format("<var id=\"%d\" name=\"%s\" type=\"%s\" value=\"%s\" members=\"%b\"", i,
					escape(mgr.showQualifiedMembers() ? vars[i].getQualifiedName() : v.name), escape(v.type), escape(value),
					v.members != null && v.members.length > 0));
			// Only one level opens, since the nested call gets no expanded ids.
			if (expanded.contains("," + i + ",")) {
				sb.append('>');
				dumpVars(sb, vars[i].getNestedMembers(), null);
				sb.append("</var>");
			} else
				sb.append("/>");
		}
	}
}
