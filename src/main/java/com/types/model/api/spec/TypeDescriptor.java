package com.types.model.api.spec;

/**
 * A type as the class model describes it.
 */
public interface TypeDescriptor {

	boolean isArray();

	boolean isPrimitive();

	boolean isInterface();

	boolean isAbstract();

	/**
	 * Names are char arrays, so compare them by content, not with ==.
	 */
	char[] getName();

	boolean isAssignableFrom(TypeDescriptor type);

	boolean isAssignableTo(TypeDescriptor type);

	char[] getPackageChars();

	char[] getSimpleNameChars();

	char[] getDescriptor();

	int getDimensions();
}
