package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A class, whose children are its parts.
 */
public class ClassNode extends CompositeNode {

	public char[] name;

	public ClassNode(char[] name, Node[] children) {
		super(children);
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// Only this node is visited. The visitor walks the children itself.
		visitor.visit(this);
	}
}
