package com.fenreren.xml;

/**
 * A name and its value, written escaped between double quotes.
 */
public class XmlAttribute {

	public char[] name;
	public String value;

	public XmlAttribute(char[] name, String value) {
		this.name = name;
		// A null value becomes empty, so writeTo() writes name="" for it.
		this.value = value == null ? "" : value;
	}

	public void writeTo(XmlOutput output) {
		// The name is written as given; only the value is escaped.
		output.append(' ').append(name).append("=\"");
		output.escape(value.toCharArray(), 0, value.length());
		output.append('"');
	}
}
