/*
 * Turns loaded classes, methods and fields, and type descriptors, into names as Java source writes
 * them: slashes become dots, and a member's name is joined to its owner's name and followed by its
 * descriptor.
 */
package com.fenreren.soar.output;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;

/**
 * Names as Java source writes them: dotted class names, member names followed by their
 * descriptor.
 */
public class JavaNameProvider implements NameProvider {

	public char[] typeName(LoadedClass type) {
		return type.getDottedName().toCharArray();
	}

	public char[] methodName(MethodInfo method) {
		return qualifiedName(method.owner.name, method.name, method.descriptor);
	}

	public char[] fieldName(FieldInfo field) {
		return qualifiedName(field.owner.name, field.name, field.descriptor);
	}

	/** "Ljava/lang/String;" gives "java.lang.String", "[I" gives "int[]". */
	public char[] nameOf(final char[] descriptor) {
		String d = new String(descriptor);
		String dims = "";
		// Each leading '[' adds one "[]" after the base name, so "[[I" leaves d as "I" and dims as
		// "[][]".
		while (d.startsWith("[")) {
			dims += "[]";
			d = d.substring(1);
		}
		// The index picks from the primitive names below, in the same order; -1 means a class
		// descriptor, whose 'L' and ';' are stripped.
		int kind = "ZBCSIJFDV".indexOf(d.charAt(0));
		String base = kind >= 0 ? new String[] {"boolean", "byte", "char", "short", "int", "long", "float", "double", "void"}[kind]
				: d.substring(d.charAt(0) == 'L' ? 1 : 0, d.endsWith(";") ? d.length() - 1 : d.length()).replace('/', '.');
		return (base + dims).toCharArray();
	}

	public char[] qualifiedName(char[] type, char[] name, char[] signature) {
		// The descriptor follows the name with no separator, so owner "a/b/C", name "m" and
		// descriptor "()V" give "a.b.C.m()V".
		return (new String(type).replace('/', '.') + '.' + new String(name) + new String(signature)).toCharArray();
	}
}
