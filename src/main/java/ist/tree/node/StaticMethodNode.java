package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A static method of a class.
 */
public class StaticMethodNode extends MemberNode {

	public StaticMethodNode(char[] name) {
		super(name);
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// Overrides MemberNode's accept so that visitors get visit(StaticMethodNode).
		visitor.visit(this);
	}
}
