package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A return from the method.
 */
public class InstrReturn extends Node {

	/**
	 * Goes to the visitor's InstrReturn overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
