/*
 * Stand-in for the target's Java runtime library, written for this linker's tests and example.
 * It holds only the members the linker looks up, plus what javac needs to compile small test
 * programs against it. Bodies are placeholders.
 */
package java.lang;

/**
 * The bootstrap class of the immutables pool; on the device it reads the system properties and
 * the immutables of the image.
 */
public final class System {

	private System() {
	}

	public static String getProperty(String key) {
		// Always null; Java reads the property.
		return null;
	}
}
