/*
 * An assignment expression node, visited through the visitor's visit(AssignNode) overload.
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * An assignment expression.
 */
public class AssignNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
