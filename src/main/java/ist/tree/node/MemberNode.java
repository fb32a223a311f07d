package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A member of a class, by name.
 */
public class MemberNode extends Node {

	public char[] name;

	public MemberNode(char[] name) {
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// The subclasses override this, so it runs only for plain members.
		visitor.visit(this);
	}
}
