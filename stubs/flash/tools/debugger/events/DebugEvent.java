package flash.tools.debugger.events;

import java.io.Serializable;

/** Replacement of the debugger API: what the player reports. */
public abstract class DebugEvent implements Serializable {
}
