package com.fenreren.xml;

/**
 * Character data: length characters of chars from start, written escaped.
 */
public class XmlText extends XmlNode {

	public char[] chars;
	public int start;
	public int length;

	public XmlText(int start, int length, char[] chars) {
		this.start = start;
		this.length = length;
		this.chars = chars;
	}

	public XmlText(char[] chars) {
		// Covers the whole array; chars must not be null.
		this(0, chars.length, chars);
	}

	@Override
	public void writeTo(XmlOutput output) {
		output.newLine();
		// escape() takes an end index: start 2 and length 3 write chars 2 to 4.
		output.escape(chars, start, start + length);
	}
}
