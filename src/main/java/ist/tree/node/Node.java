package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A node of the tree of a class.
 */
public abstract class Node {

	/** Calls the visit method of the node's kind. */
	public abstract void accept(TreeVisitor visitor);
}
