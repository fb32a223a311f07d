package com.fenreren.soar.output;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;

/**
 * Translates the descriptors of classes, methods and fields into
 * their corresponding names.
 */
public interface NameProvider {

	public char[] typeName(LoadedClass type);
	public char[] methodName(MethodInfo method);
	public char[] fieldName(FieldInfo field);
	public char[] nameOf(final char[] descriptor);
	/**
	 * Builds one name from a type, a member name and its signature.
	 */
	public char[] qualifiedName(char[] type, char[] name, char[] signature);

}
