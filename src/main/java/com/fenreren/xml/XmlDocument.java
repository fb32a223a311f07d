package com.fenreren.xml;

/**
 * A document: the XML declaration, a document type naming systemId when it is not null, and the
 * root element.
 */
public class XmlDocument {

	public String systemId;
	public XmlElement root;

	public XmlDocument(String systemId, XmlElement root) {
		this.systemId = systemId;
		this.root = root;
	}

	public void writeTo(XmlOutput output) {
		output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (systemId != null) {
			output.newLine();
			// The doctype names the root tag, which XML requires to match the root element.
			output.append("<!DOCTYPE ").append(root.tag).append(" SYSTEM \"");
			output.escape(systemId.toCharArray(), 0, systemId.length());
			output.append("\">");
		}
		root.writeTo(output);
		// A final newline, since nodes start their lines but never end them.
		output.append('\n');
	}
}
