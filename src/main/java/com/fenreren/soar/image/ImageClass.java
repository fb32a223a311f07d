package com.fenreren.soar.image;

import java.nio.charset.StandardCharsets;

/**
 * A class of an image: its loader, its name as a descriptor ("Ljava/lang/Object;", an array
 * keeps its name "[I"), kind (CLASS, INTERFACE or ARRAY), access flags and extra flags, its
 * superclass and interfaces (all those it implements), its fields by group as in LoadedClass, its
 * methods, the sizes of its instances and static data with the reference fields in them, and its
 * method table (the names and descriptors of the virtual methods, by slot).
 */
public class ImageClass extends ImageNode {

	public static final int CLASS = 1, INTERFACE = 2, ARRAY = 3;

	public ImageAttribute owner;
	public byte[] name;
	public int kind;
	public int flags;
	/** LoadedClass.flagsExtra. */
	public int typeFlags;
	public ImageRef superclass;
	/**
	 * Starts empty, not null, so a class with no interfaces needs no null check.
	 */
	public ImageRef[] interfaces = new ImageRef[0];
	/**
	 * The field groups start null until filled.
	 */
	public ImageField[] instanceFields, byteFields, charFields, intFields, longFields, objectFields;
	public ImageMethod[] methods = new ImageMethod[0];
	public int instanceSize, staticSize, instanceRefs, staticRefs;
	/**
	 * methodNames[i] and methodTypes[i] together describe slot i of the method table; both arrays
	 * must stay the same length.
	 */
	public byte[][] methodNames = new byte[0][], methodTypes = new byte[0][];

	public boolean isArray() {
		return kind == ARRAY;
	}

	@Override
	public String toString() {
		// The name bytes are decoded as UTF-8 only for display.
		return new String(name, StandardCharsets.UTF_8);
	}
}
