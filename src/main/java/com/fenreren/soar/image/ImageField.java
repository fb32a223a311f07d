package com.fenreren.soar.image;

/**
 * A field of a class of an image: name and descriptor (modified UTF-8), access flags, its index
 * (FieldInfo.extraFlags), its slot among the instance fields (FieldInfo.slot) and the
 * index of its constant value (-1 for none).
 */
public class ImageField {

	public byte[] name, descriptor;
	/**
	 * constantIndex is -1 when the field has no constant value.
	 */
	public int flags, index, slot, constantIndex;
}
