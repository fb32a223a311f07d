package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A call of a static method.
 */
public class StaticCallNode extends Node {

	/**
	 * Goes to the visitor's StaticCallNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
