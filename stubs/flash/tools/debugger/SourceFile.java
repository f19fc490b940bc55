package flash.tools.debugger;

import java.io.Serializable;

/** Replacement of the debugger API: a source file of a loaded movie. */
public class SourceFile implements Serializable {
	public final int id, lineCount;
	public final String name;

	public SourceFile(int id, String name, int lineCount) {
		this.id = id;
		this.name = name;
		this.lineCount = lineCount;
	}
}
