package com.fenreren.soar.output;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The engine's text output file.
 */
public class OutputWriter extends FileWriter {

	public OutputWriter(String fileName) throws IOException {
		// FileWriter creates or empties the file and writes in the platform's default charset.
		super(fileName);
	}
}
