package com.fenreren.soar.engine.nativeinterface.stackgroup;

import com.base.util.ObjectVector;

import java.util.Arrays;

/**
 * A stack group of a stack group file: its name, whether it is single, and the names of its member
 * methods (interned char[], formatted as StackGroupHandler.formatMethodName does). Two descriptors
 * are equal when their names are.
 */
public class StackGroupDescriptor {

	public final char[] name;
	public final boolean single;
	/**
	 * Filled by the loaders after construction.
	 */
	public final ObjectVector members = new ObjectVector();

	public StackGroupDescriptor(char[] name, boolean single) {
		this.name = name;
		this.single = single;
	}

	/** The name of a group as written in the file, without surrounding blanks. */
	public static char[] parseName(String value) {
		return value.trim().toCharArray();
	}

	/** True when the member name (interned) is one of this group's. */
	public boolean hasMember(char[] memberName) {
		for (int i = members.size(); --i >= 0;) {
			// The comparison is by identity: a name not interned in the same table is never found.
			if (members.elementAt(i) == memberName) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		// Only the name counts, so single and members are ignored; groups declared again under the
		// same name share one key in the loader's locations.
		return other instanceof StackGroupDescriptor && Arrays.equals(name, ((StackGroupDescriptor) other).name);
	}

	@Override
	public int hashCode() {
		// Built from the name only, to agree with equals.
		return Arrays.hashCode(name);
	}

	@Override
	public String toString() {
		return new String(name);
	}
}
