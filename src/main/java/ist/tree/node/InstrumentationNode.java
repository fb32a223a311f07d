package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * Marks code that instruments the class.
 */
public class InstrumentationNode extends Node {

	@Override
	public void accept(TreeVisitor visitor) {
		// A marker with no fields. Visitors act on the visit call alone.
		visitor.visit(this);
	}
}
