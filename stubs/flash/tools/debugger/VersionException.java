package flash.tools.debugger;

/** Replacement of the debugger API: the player speaks a version that Session does not know. */
public class VersionException extends Exception {
}
