package ist.generic.error;

import java.io.PrintStream;

/**
 * Collects reported entries and prints each one, numbered in the order it was reported.
 */
public class ErrorReporter {

	public PrintStream out = System.err;

	/** Source text and file name printed with the entries; both may be null. */
	public char[] source;
	public String currentFile;

	/** Entries reported so far, and how many of them were not minor. */
	public int count;
	public int errorCount;

	public void report(ErrorEntry error) {
		if (!error.isMinor()) {
			errorCount++;
		}
		// count is raised before printing, so the first entry is numbered 1.
		printError(out, error, ++count, source, currentFile);
	}

	public boolean hasErrors() {
		return errorCount != 0;
	}

	/**
	 * Prints only the number, title and tab-indented message. source and currentFile are not used
	 * here.
	 */
	public void printError(PrintStream out, ErrorEntry error, int no, char[] source, String currentFile) {
		out.println(no + " : " + error.getTitle());
		out.println('\t' + error.getMessage());
	}

	/**
	 * The source line holding start, with carets under the characters from start to end.
	 */
	public String formatSource(int start, int end, char[] source, String currentFile) {
		// Needs a non-null source and a start from 0 to source.length.
		int lineStart = start, lineEnd = start, line = 1;
		while (lineStart > 0 && source[lineStart - 1] != '\n') lineStart--;
		while (lineEnd < source.length && source[lineEnd] != '\n') lineEnd++;
		for (int i = lineStart; --i >= 0;) {
			if (source[i] == '\n') line++;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(currentFile).append(':').append(line).append(": ").append(source, lineStart, lineEnd - lineStart).append('\n');
		// Pads past the prefix to the caret column: for "A.java:3: " (10 chars) and start 4 chars
		// into the line, 14 spaces.
		for (int i = lineStart - (currentFile + ':' + line + ": ").length(); i < start; i++) sb.append(' ');
		// Carets stop at the line end even when end lies on a later line.
		for (int i = start; i <= end && i < lineEnd; i++) sb.append('^');
		return sb.toString();
	}
}
