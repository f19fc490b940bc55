package flash.tools.debugger;

import java.io.Serializable;

/** Replacement of the debugger API: one frame of a halted player's call stack, with its locals. */
public class Frame implements Serializable {
	public final String name, file;
	public final int line;
	public final Variable[] locals;

	public Frame(String name, String file, int line, Variable[] locals) {
		this.name = name;
		this.file = file;
		this.line = line;
		this.locals = locals;
	}
}
