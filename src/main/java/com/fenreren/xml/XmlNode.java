package com.fenreren.xml;

/**
 * A node of an XML tree: an element, a text or a comment. Each writes itself on its own line.
 */
public abstract class XmlNode {

	/**
	 * Each node starts with output.newLine(), so callers add no line breaks between nodes.
	 */
	public abstract void writeTo(XmlOutput output);
}
