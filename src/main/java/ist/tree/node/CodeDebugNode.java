package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * The debugging information of the code of a member.
 */
public class CodeDebugNode extends Node {

	@Override
	public void accept(TreeVisitor visitor) {
		// Carries no data. The node's presence is the information.
		visitor.visit(this);
	}
}
