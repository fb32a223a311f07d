package com.fenreren.soar.image;

/**
 * A reference to an address of the image: the index of a record of the image's model
 * (ImageData.resolve), or an offset in the code of a method.
 */
public class ImageRef {

	/**
	 * Fixed at construction; a different address needs a new ref.
	 */
	public final int address;

	public ImageRef(int address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "@" + address;
	}
}
