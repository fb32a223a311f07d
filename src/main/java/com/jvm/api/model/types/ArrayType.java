package com.jvm.api.model.types;

/**
 * An array type: its depth, descriptor, element names and element type.
 */
public interface ArrayType extends TypeElement {

	/**
	 * The number of dimensions: int[][] has depth 2.
	 */
	int getArrayDepth();

	char[] getTypeDescriptor();

	char[] getBasePackageName();

	char[] getBaseName();

	TypeElement getComponentType();
}
