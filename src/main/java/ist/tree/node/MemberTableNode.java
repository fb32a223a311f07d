package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * The table of the members of a class.
 */
public class MemberTableNode extends Node {

	public MemberNode[] members;

	public MemberTableNode(MemberNode[] members) {
		this.members = members;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// The members are not visited here. A visitor loops over members itself.
		visitor.visit(this);
	}
}
