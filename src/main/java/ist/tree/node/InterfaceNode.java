package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * An interface, whose children are its parts.
 */
public class InterfaceNode extends CompositeNode {

	public char[] name;

	public InterfaceNode(char[] name, Node[] children) {
		super(children);
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// Like ClassNode, this does not visit the children.
		visitor.visit(this);
	}
}
