package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A constant loaded from the constant pool.
 */
public class ConstNode extends Node {

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
