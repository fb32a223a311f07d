package com.base.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	/**
	 * Reads the whole file, or returns null when it cannot be read (as the class path entries do).
	 */
	public static byte[] readFile(String path) {
		try {
			// Reads the whole file into memory. Any IOException gives null instead of being
			// thrown.
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}
}
