package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A constant loaded from the constant pool.
 */
public class ConstNode extends Node {

	/** The pooled string that the constant loads, null for a constant of another kind. */
	public final char[] string;

	/**
	 * TreeBuilder passes null for the constants that carry no pooled string.
	 */
	public ConstNode(char[] string) {
		this.string = string;
	}

	/**
	 * Goes to the visitor's ConstNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
