package flash.swf;

/** Replacement of the SWF library: a tag, by its code. */
public class Tag {
	public int code;

	public Tag(int code) {
		this.code = code;
	}
}
