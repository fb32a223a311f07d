/*
 * A cast node; accept passes it to the visitor's visit(CastNode).
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A type cast.
 */
public class CastNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
