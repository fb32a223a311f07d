package com.fenreren.soar.image;

/**
 * What a reader of method code writes to: the bytes of the code in order, and in place of each
 * branch operand the reference it stands for.
 */
public interface CodeTarget {

	void writeByte(int b);

	/**
	 * Copies bytes[offset] through bytes[offset + length - 1], in order.
	 */
	void writeBytes(byte[] bytes, int offset, int length);

	/** A reference of width bytes (2 or 4) at the current position; null for none. */
	void writeRef(ImageRef ref, int width);
}
