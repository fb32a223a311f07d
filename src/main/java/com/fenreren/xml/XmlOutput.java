package com.fenreren.xml;

/**
 * The text of a document as its nodes write it: a node a line, indented by a tab per level.
 * Markup and tag names are written as given; text goes through escape, which writes every
 * character outside printable ASCII as a character reference, so the text reads the same in any
 * ASCII-based encoding.
 */
public class XmlOutput {

	private final StringBuilder text = new StringBuilder();
	/** The nesting level of the next line. */
	public int depth;

	public XmlOutput append(char c) {
		text.append(c);
		return this;
	}

	public XmlOutput append(String s) {
		text.append(s);
		return this;
	}

	public XmlOutput append(char[] chars) {
		text.append(chars);
		return this;
	}

	/** Starts a line at the current depth, unless nothing is written yet. */
	public void newLine() {
		// No newline comes before the first line, so the declaration opens the text.
		if (text.length() > 0) {
			text.append('\n');
		}
		// A tab per level: at depth 2 a line starts with two tabs.
		for (int i = depth; --i >= 0;) {
			text.append('\t');
		}
	}

	/**
	 * Writes chars[start..end) as character data that is also valid in an attribute value. A
	 * character XML 1.0 cannot hold (a control character, a lone surrogate, U+FFFE, U+FFFF) is
	 * written as U+FFFD.
	 */
	public void escape(char[] chars, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = chars[i];
			if (c == '&') {
				text.append("&amp;");
			} else if (c == '<') {
				text.append("&lt;");
			} else if (c == '>') {
				text.append("&gt;");
			} else if (c == '"') {
				text.append("&quot;");
			} else if (c >= 0x20 && c < 0x7F) {
				text.append(c);
			} else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(chars[i + 1])) {
				reference(Character.toCodePoint(c, chars[++i]));
			} else if (c == '\t' || c == '\n' || c == '\r' || c >= 0x7F && !Character.isSurrogate(c) && c < 0xFFFE) {
				reference(c);
			} else {
				reference(0xFFFD);
			}
		}
	}

	private void reference(int codePoint) {
		// Uppercase hex: 0xe9 becomes &#xE9;.
		text.append("&#x").append(Integer.toHexString(codePoint).toUpperCase()).append(';');
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
