package com.fenreren.soar.image;

/**
 * A class loader of an image: its name (the prefix of the mangled names of its classes), its type
 * (ImageData.typeOf), the index of its parent in the image's loaders (-1 for a root), and whether
 * it is sealed (it defines no class beside those of the image).
 */
public class ImageAttribute {

	/** The image's main (class path) loader; the others are of type OTHER. */
	public static final int MAIN = 0, OTHER = 1;

	public char[] name;
	/**
	 * MAIN or OTHER.
	 */
	public int type;
	/**
	 * Stays -1 unless a parent is set; a loader left at -1 is a root.
	 */
	public int parentIndex = -1;
	public boolean sealed;
}
