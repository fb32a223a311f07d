package com.fenreren.soar.code.node;

import com.fenreren.soar.code.CodeVisitor;

/**
 * The nodes of a basic block, in code order.
 */
public class NodeList extends Node {

	public Node[] nodes = new Node[4];

	/** Index of the last node, -1 when there is none. */
	public int lastIndex = -1;

	/**
	 * Zero for an empty list, as lastIndex is then -1.
	 */
	public int size() {
		return lastIndex + 1;
	}

	public void add(Node node) {
		// Doubles when full: four nodes fill it, the fifth add makes eight slots.
		if (++lastIndex == nodes.length) {
			System.arraycopy(nodes, 0, nodes = new Node[lastIndex * 2], 0, lastIndex);
		}
		nodes[lastIndex] = node;
	}

	@Override
	public void accept(CodeVisitor visitor) {
		visitor.visit(this);
	}
}
