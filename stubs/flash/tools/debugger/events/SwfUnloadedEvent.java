package flash.tools.debugger.events;

/** Replacement of the debugger API: a movie was unloaded. */
public class SwfUnloadedEvent extends DebugEvent {
	public final String path;
	public final int index;

	public SwfUnloadedEvent(String path, int index) {
		this.path = path;
		this.index = index;
	}
}
