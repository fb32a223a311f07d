package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * A node of the code tree of a method.
 */
public abstract class Node {

	/**
	 * Each subclass calls the visitor method for its own kind.
	 */
	public abstract void accept(CodeVisitor visitor);
}
