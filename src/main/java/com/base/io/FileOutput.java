package com.base.io;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bytes to a file.
 */
public class FileOutput {

	/** False when the file could not be written. */
	public static boolean write(byte[] bytes, int offset, int length, String fileName) {
		// Creates or truncates fileName; any failure to open or write returns false.
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(bytes, offset, length);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
