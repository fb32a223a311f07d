package com.fenreren.soar.image;

/**
 * The code of a method as the image holds it: the bytes that a code reader wrote, where each
 * branch operand holds the address of its target (-1 for none) in the container's byte order,
 * and the list of those references with the offset of each.
 */
public class CodeContainer implements CodeTarget {

	/**
	 * Grows on demand; only the first size bytes hold code.
	 */
	public byte[] code = new byte[64];
	public int size;
	public final boolean bigEndian;
	/** The references written, up to refCount, and the offset each stands at. */
	public ImageRef[] refs = new ImageRef[8];
	public int[] refOffsets = new int[8];
	public int refCount;

	public CodeContainer(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	private void room(int n) {
		if (size + n > code.length) {
			// Doubles the array, or grows to exactly the needed size when one write is larger, so
			// appending stays cheap on average.
			System.arraycopy(code, 0, code = new byte[Math.max(size + n, code.length * 2)], 0, size);
		}
	}

	@Override
	public void writeByte(int b) {
		room(1);
		code[size++] = (byte) b;
	}

	@Override
	public void writeBytes(byte[] bytes, int offset, int length) {
		room(length);
		System.arraycopy(bytes, offset, code, size, length);
		size += length;
	}

	@Override
	public void writeRef(ImageRef ref, int width) {
		if (refCount == refs.length) {
			// Both arrays grow together, so refs[i] and refOffsets[i] stay a pair.
			System.arraycopy(refs, 0, refs = new ImageRef[refCount * 2], 0, refCount);
			System.arraycopy(refOffsets, 0, refOffsets = new int[refCount * 2], 0, refCount);
		}
		refs[refCount] = ref;
		// The offset is taken before the operand is written, so it points at the operand's first
		// byte.
		refOffsets[refCount++] = size;
		int value = ref == null ? -1 : ref.address;
		for (int i = 0; i < width; i++) {
			// With bigEndian and width 2, address 0x1234 writes 0x12 then 0x34. A null ref writes
			// every byte as 0xFF.
			writeByte(value >> (bigEndian ? 8 * (width - 1 - i) : 8 * i));
		}
	}

	/** The code written, trimmed to its size. */
	public byte[] toByteArray() {
		byte[] bytes = new byte[size];
		System.arraycopy(code, 0, bytes, 0, size);
		return bytes;
	}
}
