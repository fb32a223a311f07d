package com.fenreren.soar.engine.nativeinterface.stackgroup;

/**
 * Finds the group of a member.
 */
public final class Descriptors {

	private Descriptors() {
	}

	/**
	 * @param memberName an interned formatted method name
	 * @return the index of the one group that has the member, -1 when none has it, -2 when more
	 *         than one has it (ambiguous)
	 */
	public static int indexOf(StackGroupDescriptor[] groups, char[] memberName) {
		int found = -1;
		// When only one group matches, the result is that group's index.
		for (int i = groups.length; --i >= 0;) {
			if (groups[i].hasMember(memberName)) {
				if (found != -1) {
					// The search stops at the second match.
					return -2;
				}
				found = i;
			}
		}
		return found;
	}
}
