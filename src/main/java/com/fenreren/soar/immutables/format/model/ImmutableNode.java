package com.fenreren.soar.immutables.format.model;

import com.fenreren.soar.classfile.LoadedClass;

/**
 * One element of an immutables file: an object with its fields, an array with its elements, or
 * a class object. Values are kept as written: "text" (a string), a number, true, false, null,
 * or the id of another element of the immutables.
 */
public class ImmutableNode {

	public static final int OBJECT = 0;
	public static final int ARRAY = 1;
	public static final int CLASS = 2;

	/**
	 * OBJECT, ARRAY or CLASS.
	 */
	public int form;
	/**
	 * The id that other elements' values use to refer to this one.
	 */
	public char[] id;
	/** The class as the file names it, dotted: "a.b.C", "java.lang.String[]". */
	public String typeName;
	/** The bundle that defines the class of a class object (its symbolic name), or null. */
	public String loaderName;
	/** The field names of an object, null for the other forms. */
	public String[] names;
	/** The field values of an object, the elements of an array; empty for a class object. */
	public String[] values;
	/** The file it was read from. */
	public String file;

	/** The class of the element once loaded (java/lang/Class for a class object), else null. */
	public Object kind;
	/** The class a class object stands for, once loaded. */
	public LoadedClass target;

	public ImmutableNode(int form, char[] id, String typeName, String file) {
		// names, values, loaderName, kind and target are left null here.
		this.form = form;
		this.id = id;
		this.typeName = typeName;
		this.file = file;
	}
}
