/*
 * Stand-in for the target's Java runtime library, written for this linker's tests and example.
 * It holds only the members the linker looks up, plus what javac needs to compile small test
 * programs against it. Bodies are placeholders.
 */
package java.lang;

public class RuntimeException extends Exception {

    public RuntimeException() {
    }

    public RuntimeException(String message) {
        super(message);
    }
}
