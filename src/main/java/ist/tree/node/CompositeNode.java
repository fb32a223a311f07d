package ist.tree.node;

/**
 * A node with children: a class or an interface.
 */
public abstract class CompositeNode extends Node {

	/**
	 * Kept as given, not copied, so later changes to the array show through.
	 */
	public Node[] children;

	protected CompositeNode(Node[] children) {
		this.children = children;
	}
}
