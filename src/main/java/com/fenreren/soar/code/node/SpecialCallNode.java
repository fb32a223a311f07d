package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A call of a constructor or a private or super method.
 */
public class SpecialCallNode extends Node {

	/**
	 * Goes to the visitor's SpecialCallNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
