package com.fenreren.soar.bundle.error;

import com.fenreren.soar.error.ClassFormatErrors;

/**
 * Builders of the bundle errors (codes 18 and 400 to 411).
 */
public class ErrorMessages extends ClassFormatErrors {

	/**
	 * A warning: see warning().
	 */
	public ErrorMessages usedFromMain(String bundle) {
		return warning(OSGI_BUNDLE_USED_FROM_MAIN, bundle);
	}

	/**
	 * Always fatal, unlike the builders that take the choice from the caller or go through
	 * warning().
	 */
	public ErrorMessages storageFailed() {
		set(OSGI_PERSISTENT_STORAGE_FAILED, true);
		return this;
	}

	/**
	 * The caller decides whether the bad file stops the run.
	 */
	public ErrorMessages invalidXml(String file, boolean fatal) {
		set(INVALID_XML, fatal, file);
		return this;
	}

	public ErrorMessages invalidVersion(String file, String version, boolean fatal) {
		set(OSGI_INVALID_VERSION, fatal, file, version);
		return this;
	}

	public ErrorMessages invalidSpec(String file, String spec, boolean fatal) {
		set(OSGI_INVALID_PACKAGE_FORMAT, fatal, file, spec);
		return this;
	}

	/** Follows the parse error itself, so it prints in verbose mode only. */
	public ErrorMessages parseError(String file) {
		set(OSGI_PARSE_ERROR, false, file);
		return this;
	}

	public ErrorMessages unresolvedBundle(String bundle) {
		return warning(OSGI_RESOLUTION_FAILED, bundle);
	}

	public ErrorMessages wiringFailed() {
		return warning(OSGI_RESOLUTION_ALL_FAILED);
	}

	public ErrorMessages unsatisfiedImport(char[] packageName, String bundle) {
		// The char[] is turned into a String for the message arguments.
		return warning(OSGI_NO_MATCHING_EXPORT, new String(packageName), bundle);
	}

	public ErrorMessages unsatisfiedExport(char[] packageName, String bundle) {
		return warning(OSGI_NO_MATCHING_IMPORT, new String(packageName), bundle);
	}

	public ErrorMessages bundleNotFound(String bundle, int startLevel) {
		return warning(OSGI_START_LEVEL_NOT_RESOLVED, bundle, Integer.toString(startLevel));
	}

	public ErrorMessages cannotLoad(String file) {
		return warning(OSGI_CONFIG_READ_ERROR, file);
	}

	public ErrorMessages unknownKey(String key, String file) {
		return warning(OSGI_INVALID_PROPERTY, key, file);
	}

	/**
	 * The run goes on without the bundle or setting named, so these are warnings; level 1 prints
	 * them outside verbose mode too.
	 */
	private ErrorMessages warning(int code, String... args) {
		set(code, false, args);
		// Only the builders that go through here set level; the others leave it as it was.
		level = 1;
		return this;
	}
}
