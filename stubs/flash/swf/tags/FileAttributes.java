package flash.swf.tags;

import flash.swf.Tag;

/** Replacement of the SWF library: the FileAttributes tag. */
public class FileAttributes extends Tag {
	public boolean actionScript3;

	public FileAttributes(int code) {
		super(code);
	}
}
