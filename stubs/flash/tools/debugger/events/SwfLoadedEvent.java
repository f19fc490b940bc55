package flash.tools.debugger.events;

import flash.tools.debugger.SourceFile;

/** Replacement of the debugger API: a movie was loaded. */
public class SwfLoadedEvent extends DebugEvent {
	public final String path;
	public final int index;
	public final long swfSize;
	public final SourceFile[] sources;

	public SwfLoadedEvent(String path, int index, long swfSize, SourceFile[] sources) {
		this.path = path;
		this.index = index;
		this.swfSize = swfSize;
		this.sources = sources;
	}
}
