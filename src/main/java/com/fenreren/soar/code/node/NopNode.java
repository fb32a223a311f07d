package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A node that does nothing.
 */
public class NopNode extends Node {

	/**
	 * Goes to the visitor's NopNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
