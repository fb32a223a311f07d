package com.fenreren.soar.reader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import com.common.util.CharPool;
import com.fenreren.bytecode.segment.SegmentBuilder;
import com.fenreren.soar.image.CodeTarget;
import com.fenreren.soar.image.ImageRef;
import com.fenreren.soar.image.ref.AddressRef;

/**
 * Reads method code instruction by instruction into a code target: every byte is copied, except
 * that each branch operand (one per jump of a switch) is read as a reference by readRef. Here a
 * branch operand holds an address (the offset of the target from the start of the code, -1 for
 * none) in the reader's byte order, as the image's code does; a subclass reads other code by
 * overriding readRef.
 */
public class BytecodeReader {

	/** Byte order of the addresses in the code read; the rest of the code is bytecode order. */
	protected final boolean bigEndian;
	protected final CharPool pool;
	/** Width in bytes (2 or 4) of the branch operand that readRef reads. */
	protected int width;
	private InputStream in;
	/** Offset of the next byte to read from the start of the code. */
	private int position;
	private final byte[] buffer = new byte[4];

	public BytecodeReader(boolean bigEndian, CharPool pool) {
		this.bigEndian = bigEndian;
		this.pool = pool;
	}

	/** Reads the whole stream, which holds whole instructions, into the target. */
	public void read(CodeTarget target, InputStream input) throws ReaderException {
		// A pushback of one byte tells the end between instructions from a byte that is only
		// peeked at. An end inside an instruction raises EOFException instead.
		PushbackInputStream stream = new PushbackInputStream(input, 1);
		in = stream;
		position = 0;
		try {
			int next;
			while ((next = stream.read()) != -1) {
				stream.unread(next);
				// at is the opcode's offset, which sets the switch padding below.
				int at = position;
				int op = readByte() & 0xFF;
				target.writeByte(op);
				if (op == 0xc4) {
					// wide: the opcode it widens, then a 2-byte index (and a 2-byte constant for iinc)
					int widened = readByte() & 0xFF;
					target.writeByte(widened);
					// Widened iinc has a 2-byte index and a 2-byte constant; any other widened
					// opcode has only the index.
					copy(target, widened == 0x84 ? 4 : 2);
				} else if (op == 0xaa || op == 0xab) {
					// the operands start at the next multiple of 4 from the start of the code
					copy(target, 3 - (at & 3));
					// The default jump.
					readRef(target, 4);
					int count;
					if (op == 0xaa) {
						int low = copyInt(target);
						// high - low + 1: low 1, high 3 gives 3. A high below low, or an overflow,
						// comes out negative.
						count = copyInt(target) - low + 1;
					} else {
						count = copyInt(target);
					}
					if (count < 0) {
						throw new ReaderException("switch with " + count + " jumps at " + at);
					}
					for (int i = 0; i < count; i++) {
						if (op == 0xab) {
							// Each lookupswitch jump follows its 4-byte match value.
							copy(target, 4);
						}
						readRef(target, 4);
					}
				} else {
					int branch = SegmentBuilder.branchWidth(op);
					if (branch != 0) {
						readRef(target, branch);
					} else {
						// Operands without a branch are copied as they stand: the instruction's
						// length less its opcode.
						copy(target, SegmentBuilder.length(op) - 1);
					}
				}
			}
		} catch (IOException e) {
			throw new ReaderException("code ends inside an instruction at " + position, e);
		}
	}

	private void readRef(CodeTarget target, int width) throws IOException {
		// width is set first so that a subclass's readRef can use it.
		this.width = width;
		target.writeRef(readRef(), width);
	}

	private void copy(CodeTarget target, int length) throws IOException {
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		target.writeBytes(bytes, 0, length);
	}

	/** Copies a 4-byte operand of a switch and returns its (big-endian) value. */
	private int copyInt(CodeTarget target) throws IOException {
		readBytes(buffer, 0, 4);
		target.writeBytes(buffer, 0, 4);
		// Always big-endian, as bytecode is; only addresses follow the reader's byte order.
		return (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
	}

	/** The reference of the branch operand at the current position (width bytes). */
	public ImageRef readRef() throws IOException {
		int address = readAddress();
		return address == -1 ? null : new AddressRef(address);
	}

	/**
	 * The address of width bytes at the current position, in the reader's byte order: unsigned
	 * on 2 bytes, except that all ones (like -1 on 4 bytes) means none.
	 */
	public int readAddress() throws IOException {
		byte[] bytes = new byte[width];
		readBytes(bytes, 0, width);
		int value = 0;
		for (int i = 0; i < width; i++) {
			value |= (bytes[i] & 0xFF) << (bigEndian ? 8 * (width - 1 - i) : 8 * i);
		}
		// Little-endian bytes 34 12 give 0x1234. Two bytes of ones give -1; on 4 bytes all ones
		// already reads as -1.
		return width == 2 && value == 0xFFFF ? -1 : value;
	}

	public byte readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		position++;
		return (byte) b;
	}

	public void readBytes(byte[] target, int offset, int length) throws IOException {
		for (int end = offset + length; offset < end;) {
			// read may return fewer bytes than asked, so this loops until the range is full.
			int n = in.read(target, offset, end - offset);
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
			position += n;
		}
	}
}
