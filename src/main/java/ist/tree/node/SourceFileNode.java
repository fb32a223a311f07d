package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * The name of the source file of the class.
 */
public class SourceFileNode extends Node {

	public char[] name;

	/**
	 * The char array passed in, kept without copying.
	 */
	public SourceFileNode(char[] name) {
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		visitor.visit(this);
	}
}
