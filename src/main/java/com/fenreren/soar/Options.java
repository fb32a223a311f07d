package com.fenreren.soar;

/**
 * What the command line asked for; the parts read it as the context's options.
 */
public class Options {

	/** Directories and jars the program's classes are read from. */
	public String[] classPath = new String[0];

	/** The entry class, whose main(String[]) starts the program, or null. */
	public String mainClass;

	/** Bundle manifest (XML), or null. */
	public String manifestPath;

	/** Print the trace lines of the parts. */
	public boolean trace;

	/** Print the debugging lines of the parts. */
	public boolean debug;

	/** Print minor errors too. */
	public boolean verbose;

	/** Write debugging information: the loaders keep local variable and line tables. */
	public boolean debugEnabled;

	public boolean shouldKeepAttributes() {
		return debugEnabled;
	}

	/** Where a jar nested in a bundle jar is copied to be read. */
	public String tempFilePath() {
		return new java.io.File(System.getProperty("java.io.tmpdir"), "soar-nested.jar").getPath();
	}

	public String getManifestPath() {
		return manifestPath;
	}
}
