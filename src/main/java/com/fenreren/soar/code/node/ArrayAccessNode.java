package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * An access to an array element.
 */
public class ArrayAccessNode extends Node {

	/**
	 * Goes to the visitor's ArrayAccessNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
