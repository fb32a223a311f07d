package com.fenreren.soar.image.resource;

/**
 * The bytes of a resource of the image.
 */
public class ResourceData {

	public final byte[] bytes;
	public final int size;

	public ResourceData(byte[] bytes) {
		this.bytes = bytes;
		// The array is stored as passed, not copied. size is its length at construction.
		this.size = bytes.length;
	}
}
