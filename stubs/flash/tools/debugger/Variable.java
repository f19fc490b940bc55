package flash.tools.debugger;

import java.io.Serializable;

/** Replacement of the debugger API: a variable as the player saw it when it halted. */
public class Variable implements Serializable {
	public final String name, type, value;
	/** null unless the value is an Object */
	public final Variable[] members;
	public final int attributes, id;

	public Variable(String name, String type, String value, Variable[] members, int attributes, int id) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.members = members;
		this.attributes = attributes;
		this.id = id;
	}

	/** @return true when the player took the value */
	public boolean setValue(Session session, String value) {
		return session.set(id, value);
	}
}
