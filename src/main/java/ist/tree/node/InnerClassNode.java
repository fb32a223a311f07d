package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * A class declared inside the class, by name.
 */
public class InnerClassNode extends Node {

	public char[] name;

	public InnerClassNode(char[] name) {
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		// Goes to visit(InnerClassNode), separately from OuterClassNode.
		visitor.visit(this);
	}
}
