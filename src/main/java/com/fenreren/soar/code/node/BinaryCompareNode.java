package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A comparison of two values.
 */
public class BinaryCompareNode extends Node {

	/**
	 * Goes to the visitor's BinaryCompareNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
