package flash.tools.debugger;

/** Replacement of the debugger API: a breakpoint that the session has set. */
public class Location {
	public final int fileId, line;

	public Location(int fileId, int line) {
		this.fileId = fileId;
		this.line = line;
	}
}
