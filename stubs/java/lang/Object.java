/*
 * Stand-in for the target's Java runtime library, written for this linker's tests and example.
 * It holds only the members the linker looks up, plus what javac needs to compile small test
 * programs against it. Bodies are placeholders.
 */
package java.lang;

public class Object {

    public Object() {
    }

    /** Looked up by Attribute.loadWellKnownMethods (getClassMethodName). */
    public final native Class<?> getClass();

    /** Looked up by Attribute.loadWellKnownMethods (toStringMethodName, through Comparable). */
    public String toString() {
        // Returns "" here; Java returns the class name and hash.
        return "";
    }

    /** Looked up on Object by Attribute.loadWellKnownMethods in debug mode. */
    public final boolean desiredAssertionStatus() {
        return false;
    }
}
