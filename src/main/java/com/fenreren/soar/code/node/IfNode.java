/*
 * A conditional statement node; accept passes it to the visitor's visit(IfNode).
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A conditional statement.
 */
public class IfNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
