package com.fenreren.xml;

/**
 * A comment, written between spaces. A comment cannot hold "--" nor escape a character, so the
 * second dash of a pair becomes a space and a character outside printable ASCII a '?'.
 */
public class XmlComment extends XmlNode {

	public String text;

	public XmlComment(String text) {
		this.text = text;
	}

	@Override
	public void writeTo(XmlOutput output) {
		StringBuilder safe = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The check is against what was written, not the input: "---" becomes "- -", because
			// the space breaks the second pair.
			boolean dash = c == '-' && safe.length() > 0 && safe.charAt(safe.length() - 1) == '-';
			safe.append(dash ? ' ' : c >= 0x20 && c < 0x7F ? c : '?');
		}
		output.newLine();
		// The spaces around the text keep a trailing dash from running into "-->".
		output.append("<!-- ").append(safe.toString()).append(" -->");
	}
}
