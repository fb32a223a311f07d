package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * Marks a class or a member that the compiler made.
 */
public class SyntheticNode extends Node {

	@Override
	public void accept(TreeVisitor visitor) {
		// A marker with no fields. The visit call itself is what it conveys.
		visitor.visit(this);
	}
}
