package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A static field of a class.
 */
public class StaticFieldNode extends MemberNode {

	public StaticFieldNode(char[] name) {
		super(name);
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// Overrides MemberNode's accept so that visitors get visit(StaticFieldNode).
		visitor.visit(this);
	}
}
