package com.fenreren.soar.runtime.extension;

/**
 * What an earlier image says of one of its classes beside the class itself: its extra flags, its
 * kind code (32 a class, 20 a nested class, 16 an interface or an array), the sizes of its
 * instances and static data with their reference fields, and its method table.
 */
public class ClassExtension {

	public int typeFlags;
	public int kindCode;
	public int instanceSize, staticSize, instanceRefs, staticRefs;
	public MethodTable methodTable;
	/** The number of slots of the method table. */
	public int selectorCount;

	/**
	 * Every other field starts at zero or null until it is set.
	 */
	public ClassExtension(int instanceSize) {
		this.instanceSize = instanceSize;
	}

	/** A copy, which a subclass starts from. */
	public ClassExtension(ClassExtension from) {
		typeFlags = from.typeFlags;
		kindCode = from.kindCode;
		instanceSize = from.instanceSize;
		staticSize = from.staticSize;
		instanceRefs = from.instanceRefs;
		staticRefs = from.staticRefs;
		// The method table is shared, not copied: a subclass that changes a slot must give itself
		// a new table, since writing into this one also changes the class it was copied from.
		methodTable = from.methodTable;
		selectorCount = from.selectorCount;
	}
}
