package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * The class the class is declared in, by name.
 */
public class OuterClassNode extends Node {

	/**
	 * The array passed in is kept as given, not copied.
	 */
	public char[] name;

	public OuterClassNode(char[] name) {
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		visitor.visit(this);
	}
}
