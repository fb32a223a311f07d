package com.fenreren.soar;

/**
 * What the command line asked for; the parts read it as the context's options.
 */
public class Options {

	/** Directories and jars the program's classes are read from. */
	public String[] classPath = new String[0];

	/** The entry class, whose main(String[]) starts the program, or null. */
	public String mainClass;

	/** Classes to keep whatever the entry point reaches. */
	public String[] roots = new String[0];

	/** Keep every loaded class and method, not only what the entry point reaches. */
	public boolean keepAll;

	/** The image file, or null when no image is generated. */
	public String imagePath;

	/** The second image's file. */
	public String teaBoostImagePath;

	/** Generate, but write no image. */
	public boolean noImage;

	/** Bits of the log levels to print: 2 reports, 4 failures, 8 parsing, 64 information file. */
	public int logLevel;

	/** The engine writes its text output (outputFileName) when set. */
	public boolean outputEnabled;
	/**
	 * Read through getOutputFileName. outputEnabled decides whether the engine writes it.
	 */
	public String outputFileName;

	public String getImagePath() {
		return imagePath;
	}

	public String getTeaBoostImagePath() {
		return teaBoostImagePath;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	/** Bundle manifest (XML), or null. */
	public String manifestPath;

	/** Native-interface description file (XML), checked against the linked classes, or null. */
	public String fniPath;

	/** Directory the native header sni_intern.h is written into, or null. */
	public String headerDir;

	/** Stack group file (XML), or null when the methods are in no group. */
	public String stackGroupFile;

	/** Start levels of the bundles (properties file), or null. */
	public String startLevelPath;

	/** Where the bundle storage file is written, or null. */
	public String storagePath;

	/** System properties of the command line, in its order: a later one wins. */
	public com.fenreren.soar.tools.JavaProperty[] properties = new com.fenreren.soar.tools.JavaProperty[0];

	/** Where the information file (XML) is written, or null. */
	public String infoPath;

	/** Print the trace lines of the parts. */
	public boolean trace;

	/** Print the debugging lines of the parts. */
	public boolean debug;

	/** Print minor errors too. */
	public boolean verbose;

	/** The earlier image that the run links on top of (--load-image), or none. */
	public String[] files = new String[0];

	/** Write debugging information: the loaders keep local variable and line tables. */
	public boolean debugEnabled;

	/**
	 * Attributes are kept exactly when --debug-info set debugEnabled.
	 */
	public boolean shouldKeepAttributes() {
		return debugEnabled;
	}

	/** Where a jar nested in a bundle jar is copied to be read. */
	public String tempFilePath() {
		// Resolved from java.io.tmpdir on each call. The file name never varies, so every nested
		// jar is copied to the same path.
		return new java.io.File(System.getProperty("java.io.tmpdir"), "soar-nested.jar").getPath();
	}

	public String getManifestPath() {
		return manifestPath;
	}
}
