package com.fenreren.soar.engine.nativeinterface.stackgroup.errors;

import com.fenreren.soar.error.ClassFormatErrors;

/**
 * The errors of the stack group files. ErrorCodes has no stack group message: they are reported as
 * the closest one, PARSE_ERROR ("Error when parsing \0."), with the detail in the argument.
 */
public class StackGroupPatcher extends ClassFormatErrors {

	private static final long serialVersionUID = 1L;

	/** Where the error is in the file, -1 when it is not about a place of a file. */
	public final int line;
	public final int column;

	public StackGroupPatcher() {
		// -1 for both values marks an error that is not tied to a place in a file.
		this(-1, -1);
	}

	public StackGroupPatcher(int line, int column) {
		this.line = line;
		this.column = column;
	}

	/** A method that more than one stack group names: it gets no group. */
	public ClassFormatErrors ambiguousMember(char[] memberName) {
		// The message goes through PARSE_ERROR, as the class comment says.
		return parseError("the stack groups: method " + new String(memberName) + " is a member of more than one group");
	}

	/**
	 * A group declared again with another single attribute; its members there are dropped.
	 * @param group the group's name
	 * @param line the line of the first declaration
	 * @param source the file of the first declaration
	 */
	public ClassFormatErrors singleConflict(char[] group, int line, String source) {
		// this.line and column give the place of the redeclaration; the parameter line gives the
		// first declaration.
		return parseError("line " + this.line + ", column " + column + " (the single attribute of stack group "
				+ new String(group) + " differs from its declaration at " + source + ":" + line + ")");
	}
}
