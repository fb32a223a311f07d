package com.fenreren.soar.image;

/**
 * A method of a class of an image: name and descriptor (modified UTF-8), access flags, its slot
 * in the owner's method table (-1 for none), and the classes recorded with it (the exceptions it
 * declares, MethodInfo.classes).
 */
public class ImageMethod {

	public byte[] name, descriptor;
	/**
	 * Stays -1 unless a method-table slot is assigned.
	 */
	public int flags, vtableIndex = -1;
	public ImageRef[] enclosedRefs = new ImageRef[0];
}
