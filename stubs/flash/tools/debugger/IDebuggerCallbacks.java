package flash.tools.debugger;

/** Replacement of the debugger API: tells SessionManager which programs play a file or a URL. */
public interface IDebuggerCallbacks {
	String getPlayerExe();

	String getHttpExe();
}
