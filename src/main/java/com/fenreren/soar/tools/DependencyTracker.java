package com.fenreren.soar.tools;

import java.io.PrintStream;

/**
 * Follows the walk of the code generator: each begin, enter or open starts a level that end
 * closes. When tracing, it prints each level indented, so the output shows why each class and
 * method was reached.
 */
public class DependencyTracker {

	private final PrintStream out;
	private int depth;

	/** out is null when the walk is not traced. */
	public DependencyTracker(PrintStream out) {
		this.out = out;
	}

	/**
	 * Prints at the current depth, then goes one level deeper. Each call needs exactly one end(),
	 * or every later line stays indented too far.
	 */
	private void level(String what) {
		if (out != null) {
			StringBuilder line = new StringBuilder();
			// Two spaces per level: at depth 3 the text follows six spaces.
			for (int i = depth; --i >= 0;) {
				line.append("  ");
			}
			out.println(line.append(what));
		}
		// The depth moves even when nothing is printed, so levels stay paired whether the walk is
		// traced or not.
		depth++;
	}

	public void end() {
		depth--;
	}

	public void begin(Object o) { level("entry " + o); }
	public void enter(Object o) { level(String.valueOf(o)); }
	public void enterMember(Object o) { level(String.valueOf(o)); }
	public void open(Object o) { level(String.valueOf(o)); }
	public void beginMethods() { level("methods"); }
	public void beginFieldGroups() { level("static fields"); }
	public void beginInterfaces() { level("interfaces"); }
	public void beginInterfaceMethods() { level("interface methods"); }
	public void beginOverriddenMethods() { level("overriding"); }
	public void beginFinalizer() { level("finalizer"); }
	public void beginFields() { level("fields"); }
	public void beginRoots() { level("roots"); }
	public void beginClasses() { level("classes"); }
	public void beginElementType() { level("element type"); }
	public void beginOverridingMethods() { level("overridden by"); }
}
