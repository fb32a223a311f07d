/*
 * Builds the nodes of an XML tree through static methods that only call the node constructors; the
 * attribute overloads turn each value into a String first, so callers can pass numbers or char
 * arrays directly.
 */
package com.fenreren.xml;

/**
 * Makes the nodes of an XML tree.
 */
public final class XmlFactory {

	private XmlFactory() {
	}

	public static XmlElement element(char[] tag, XmlAttribute[] attributes) {
		return new XmlElement(tag, attributes);
	}

	public static XmlAttribute attribute(char[] name, String value) {
		return new XmlAttribute(name, value);
	}

	/**
	 * A null array stays null, which the XmlAttribute constructor turns into an empty value.
	 */
	public static XmlAttribute attribute(char[] name, char[] value) {
		return new XmlAttribute(name, value == null ? null : new String(value));
	}

	public static XmlAttribute attribute(char[] name, int value) {
		return new XmlAttribute(name, String.valueOf(value));
	}

	public static XmlAttribute attribute(char[] name, long value) {
		return new XmlAttribute(name, String.valueOf(value));
	}

	public static XmlDocument document(String systemId, XmlElement root) {
		return new XmlDocument(systemId, root);
	}

	public static XmlNode comment(String text) {
		return new XmlComment(text);
	}

	public static XmlNode comment(char[] text) {
		return new XmlComment(new String(text));
	}
}
