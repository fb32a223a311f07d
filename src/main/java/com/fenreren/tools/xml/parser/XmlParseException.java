package com.fenreren.tools.xml.parser;

import java.io.IOException;

/**
 * An XML file that is not well formed or not valid against its grammar.
 */
public class XmlParseException extends IOException {

	private static final long serialVersionUID = 1L;

	public final String location;
	public final int line;
	public final int column;

	public XmlParseException(String location, int line, int column, String message) {
		super(message);
		this.location = location;
		this.line = line;
		this.column = column;
	}

	/** file:line:column: message (the position when known). */
	public String describe() {
		// The line is -1 when the parser gave no position, which leaves out the :line:column part:
		// "a.xml: message".
		return location + (line > 0 ? ":" + line + ":" + column : "") + ": " + getMessage();
	}
}
