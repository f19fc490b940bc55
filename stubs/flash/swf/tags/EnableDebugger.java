package flash.swf.tags;

import flash.swf.Tag;

/** Replacement of the SWF library: the EnableDebugger2 tag. */
public class EnableDebugger extends Tag {
	public EnableDebugger(int code) {
		super(code);
	}
}
