package ist.classfile.model;

/**
 * The parsed form of a piece of a class file that holds attributes (a class, or one member's
 * code): its name, whether debugging information is kept, and its attributes by interned name.
 */
public class JavaClass {

	public char[] name;
	/** When true, code keeps its exact branch targets (the debugging information refers to them). */
	public boolean hasDebugInfo;
	/**
	 * Parallel arrays: attributeNames[i] names attributes[i]. Each add grows both by one, so their
	 * lengths stay equal.
	 */
	public char[][] attributeNames = new char[0][];
	public Object[] attributes = new Object[0];

	public JavaClass(char[] name, boolean hasDebugInfo) {
		this.name = name;
		this.hasDebugInfo = hasDebugInfo;
	}

	/** Adds an attribute under its interned name. */
	public void addAttribute(char[] attributeName, Object attribute) {
		int n = attributes.length;
		System.arraycopy(attributeNames, 0, attributeNames = new char[n + 1][], 0, n);
		System.arraycopy(attributes, 0, attributes = new Object[n + 1], 0, n);
		attributeNames[n] = attributeName;
		attributes[n] = attribute;
	}

	/** The attribute of that interned name, or null. */
	public Object attribute(char[] attributeName) {
		for (int i = attributes.length; --i >= 0;) {
			// Names are compared by identity, so only the interned array finds the attribute and
			// an equal copy does not. Under a duplicate name, the last one added wins.
			if (attributeNames[i] == attributeName) {
				return attributes[i];
			}
		}
		return null;
	}
}
