package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * Marks a deprecated class or member.
 */
public class DeprecatedNode extends Node {

	@Override
	public void accept(TreeVisitor visitor) {
		// A marker with no fields. Only its kind matters to a visitor.
		visitor.visit(this);
	}
}
