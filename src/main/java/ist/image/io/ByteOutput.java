/*
 * Collects bytes in a growable array, writing 32-bit words and length-prefixed UTF-8 strings in
 * the byte order that bigEndian selects.
 */
package ist.image.io;

/**
 * A growable byte buffer written in one byte order.
 */
public class ByteOutput {

	/**
	 * Only the first size() bytes hold written data; the rest is spare room.
	 */
	public byte[] bytes;
	private final int step;
	private int size;
	public boolean bigEndian = true;

	public ByteOutput(int initial, int step) {
		this.bytes = new byte[Math.max(initial, 1)];
		this.step = step;
	}

	public int size() {
		return size;
	}

	/**
	 * Grows by at least step bytes, or to exactly the needed size when that is larger.
	 */
	private void room(int n) {
		if (size + n > bytes.length) {
			byte[] old = bytes;
			bytes = new byte[Math.max(size + n, old.length + step)];
			System.arraycopy(old, 0, bytes, 0, size);
		}
	}

	public void write(int b) {
		room(1);
		bytes[size++] = (byte) b;
	}

	public void write(byte[] b) {
		room(b.length);
		System.arraycopy(b, 0, bytes, size, b.length);
		size += b.length;
	}

	public void writeInt(int v) {
		for (int i = 0; i < 4; i++) {
			// For 0x01020304 this writes bytes 01 02 03 04 when big-endian and 04 03 02 01
			// otherwise, because write keeps only the low byte of each shift.
			write(v >> (bigEndian ? 24 - 8 * i : 8 * i));
		}
	}

	public void writeUTF(String s) {
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// The length word counts UTF-8 bytes, not chars, so "é" is written with length 2.
		writeInt(b.length);
		write(b);
	}
}
