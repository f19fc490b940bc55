package flash.tools.debugger.events;

/** Replacement of the debugger API: an error thrown in the player. */
public class FaultEvent extends DebugEvent {
	public final String information;
	private final String m_stackTrace;

	public FaultEvent(String information, String stackTrace) {
		this.information = information;
		m_stackTrace = stackTrace;
	}

	public String stackTrace() {
		return m_stackTrace;
	}
}
