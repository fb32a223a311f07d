package com.fenreren.xml;

/**
 * An element: its tag, its attributes and its children. Null entries of either array are
 * skipped, so callers may size them before knowing which slots they fill.
 */
public class XmlElement extends XmlNode {

	public char[] tag;
	public XmlAttribute[] attributes;
	public XmlNode[] children;

	public XmlElement(char[] tag, XmlAttribute[] attributes) {
		this.tag = tag;
		this.attributes = attributes;
	}

	@Override
	public void writeTo(XmlOutput output) {
		output.newLine();
		output.append('<').append(tag);
		for (int i = 0; attributes != null && i < attributes.length; i++) {
			if (attributes[i] != null) {
				attributes[i].writeTo(output);
			}
		}
		boolean empty = true;
		for (int i = 0; children != null && i < children.length; i++) {
			// Empty means there is no non-null child; a null array counts as empty too.
			empty &= children[i] == null;
		}
		if (empty) {
			// Self-closed, so the element has no closing line.
			output.append("/>");
			return;
		}
		output.append('>');
		output.depth++;
		// children is not null here, because a null array was found empty above.
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				children[i].writeTo(output);
			}
		}
		output.depth--;
		// The closing tag goes on its own line at the element's depth, after the depth is
		// restored.
		output.newLine();
		output.append("</").append(tag).append('>');
	}
}
