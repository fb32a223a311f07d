package com.fenreren.soar.engine;

import java.nio.ByteOrder;

/**
 * A buffer of fixed size that a table fills with words and bytes before handing it to the
 * emitter.
 */
public class ResourceHandle {

	public final byte[] buffer;
	private final int start;
	private final ByteOrder order;

	/**
	 * @param offset where writes at 0 land in the buffer
	 * @param size the buffer's size from offset on
	 * @param order the target's byte order
	 * @param zeroed the buffer starts zero-filled (a new Java array always is)
	 */
	public ResourceHandle(int offset, int size, ByteOrder order, boolean zeroed) {
		// Writes at 0 land at start, so the first offset bytes are room before the handle's own
		// data.
		this.buffer = new byte[offset + size];
		this.start = offset;
		this.order = order;
	}

	public void writeInt(int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Example: 0x01020304 writes 01 02 03 04 big-endian and 04 03 02 01 little-endian.
			buffer[start + offset + i] = (byte) (value >> (order == ByteOrder.BIG_ENDIAN ? 24 - 8 * i : 8 * i));
		}
	}

	public void writeByte(int offset, byte value) {
		buffer[start + offset] = value;
	}
}
