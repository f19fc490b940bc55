package flash.swf;

import flash.swf.tags.EnableDebugger;
import flash.swf.tags.FileAttributes;

/** Replacement of the SWF library: the visitor that TagDecoder calls; each method does nothing. */
public class TagHandler {
	public void fileAttributes(FileAttributes tag) {
	}

	public void enableDebugger2(EnableDebugger tag) {
	}

	public void error(String msg) {
	}

	public void any(Tag tag) {
	}
}
