package ist.tree.node.detail;

import ist.tree.TreeVisitor;
import ist.tree.node.Node;

/**
 * An attribute of a class that the tree keeps as its bytes.
 */
public class DetailNode extends Node {

	public char[] name;
	/**
	 * The attribute's bytes, kept as given and not read by the tree.
	 */
	public byte[] data;

	public DetailNode(char[] name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	@Override
	public void accept(TreeVisitor visitor) {
		visitor.visit(this);
	}
}
