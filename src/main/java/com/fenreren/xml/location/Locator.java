package com.fenreren.xml.location;

/**
 * Where a node of a parsed XML file starts: its line and column (1-based, -1 when unknown), its
 * character offset in the file (-1 when the parser does not tell it) and the file.
 */
public class Locator {

	public int line;
	public int column;
	public int start;
	public String source;

	public Locator(int line, int column, int start, String source) {
		this.line = line;
		this.column = column;
		this.start = start;
		this.source = source;
	}

	@Override
	public String toString() {
		// Writes -1 as it stands when a position is unknown: "a.xml:-1:-1".
		return source + ":" + line + ":" + column;
	}
}
