package flash.tools.debugger.events;

/** Replacement of the debugger API: a trace line. */
public class TraceEvent extends DebugEvent {
	public final String information;

	public TraceEvent(String information) {
		this.information = information;
	}
}
