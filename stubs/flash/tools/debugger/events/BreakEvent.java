package flash.tools.debugger.events;

import flash.tools.debugger.Frame;

/** Replacement of the debugger API: the player halted; the frames are its call stack, top first. */
public class BreakEvent extends DebugEvent {
	public final Frame[] frames;

	public BreakEvent(Frame[] frames) {
		this.frames = frames;
	}
}
