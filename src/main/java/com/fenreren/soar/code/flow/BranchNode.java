package com.fenreren.soar.code.flow;

import com.fenreren.soar.code.CodeVisitor;
import com.fenreren.soar.code.node.Node;

/**
 * The jump of a block that ends with a conditional branch.
 */
public class BranchNode extends Node {

	/**
	 * Goes to the visitor's BranchNode overload.
	 */
	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
