/*
 * A call node; accept passes it to the visitor's visit(CallNode).
 */
package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A call.
 */
public class CallNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
