package ist.tree.node;

import ist.tree.TreeVisitor;

/**
 * The source debugging text of the class.
 */
public class SourceDebugNode extends Node {

	/**
	 * The char array passed in, kept without copying.
	 */
	public char[] name;

	public SourceDebugNode(char[] name) {
		this.name = name;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		visitor.visit(this);
	}
}
