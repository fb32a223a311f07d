package com.fenreren.soar.code;

import com.fenreren.soar.code.node.Node;
import com.fenreren.soar.code.node.NodeList;

/**
 * A basic block of a method's code: the instructions from start (inclusive) to end (exclusive),
 * their nodes and the flow node that ends the block.
 */
public class BasicBlock {

	public int index;
	/** Code offsets of the block, -1 for a synthetic block. */
	public int start, end;
	/** Set for a block that a branch or a handler reaches. */
	public boolean isTarget;
	/** Set for the blocks added around the code (entry, dispatcher, exception exit). */
	public boolean synthetic;
	/** Set once the block is known to be reachable. */
	public boolean walked;
	/**
	 * Links to the neighbouring blocks in code order.
	 */
	public BasicBlock next, previous;

	public NodeList nodes = new NodeList();
	/** The flow node ending the block, or null when it falls through or returns. */
	public Node jump;

	/**
	 * end stays 0 until the caller sets it, and isTarget, synthetic and walked all start false.
	 */
	public BasicBlock(int index, int start) {
		this.index = index;
		this.start = start;
	}

	public void accept(CodeVisitor visitor) {
		visitor.visitBlock(this);
	}
}
