package flash.tools.debugger;

/** Replacement of the debugger API: the attribute bits of a Variable. */
public class VariableAttribute {
	public static final int CONST = 1, STATIC = 2, PRIVATE = 4;
}
