package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A store into a local variable.
 */
public class LocalStoreNode extends Node {

	/** The stored value */
	public Node value;

	/**
	 * Keeps the value node as passed.
	 */
	public LocalStoreNode(Node value) {
		this.value = value;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
