/*
 * A binary operation node; accept calls the visitor's visit(BinaryOpNode) overload.
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A binary operation.
 */
public class BinaryOpNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
