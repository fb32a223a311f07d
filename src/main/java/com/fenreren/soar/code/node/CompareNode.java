/*
 * A comparison node; accept passes it to the visitor's visit(CompareNode).
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A comparison.
 */
public class CompareNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
