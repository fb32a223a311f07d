package com.fenreren.bytecode.segment;

import ist.classfile.model.BytecodeInstruction;
import ist.classfile.model.CodeAttribute;
import ist.classfile.model.CodeSegment;
import ist.classfile.model.JavaClass;
import ist.classfile.model.Operand;

/**
 * Splits bytecode into segments and lists the branch operands of each; also says how long each
 * instruction is.
 */
public class SegmentBuilder {

	/** Length of each instruction with a fixed length; 0 for tableswitch, lookupswitch and wide. */
	private static final byte[] LENGTHS = new byte[256];

	static {
		// The default of 1 covers every opcode not listed below.
		java.util.Arrays.fill(LENGTHS, (byte) 1);
		lengths(2, 0x10, 0x12, 0x15, 0x16, 0x17, 0x18, 0x19, 0x36, 0x37, 0x38, 0x39, 0x3a, 0xa9, 0xbc);
		lengths(3, 0x11, 0x13, 0x14, 0x84, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xbb, 0xbd, 0xc0, 0xc1, 0xc6, 0xc7);
		// This is the same range that branchWidth gives two-byte offsets.
		for (int op = 0x99; op <= 0xa8; op++) {
			LENGTHS[op] = 3;
		}
		lengths(4, 0xc5);
		lengths(5, 0xb9, 0xba, 0xc8, 0xc9);
		// Zero marks the instructions whose length build reads from the code itself.
		lengths(0, 0xaa, 0xab, 0xc4);
	}

	private static void lengths(int length, int... opcodes) {
		for (int op : opcodes) {
			LENGTHS[op] = (byte) length;
		}
	}

	/** The length of an instruction of fixed length, 0 for tableswitch, lookupswitch and wide. */
	public static int length(int opcode) {
		// The mask lets a signed byte from the code index the table.
		return LENGTHS[opcode & 0xFF];
	}

	/** The width of the branch operand that follows the opcode: 2, 4 (goto_w, jsr_w) or 0. */
	public static int branchWidth(int opcode) {
		opcode &= 0xFF;
		// 0xc6 and 0xc7 also take two-byte offsets, though they fall outside the range.
		if ((opcode >= 0x99 && opcode <= 0xa8) || opcode == 0xc6 || opcode == 0xc7) {
			return 2;
		}
		return opcode == 0xc8 || opcode == 0xc9 ? 4 : 0;
	}

	/** True for the instructions after which the flow does not go on to the next one. */
	public static boolean endsSegment(int opcode) {
		opcode &= 0xFF;
		// Conditional branches end a segment too, so the fall-through code starts a new one.
		return branchWidth(opcode) != 0 || opcode == 0xaa || opcode == 0xab || opcode == 0xa9
				|| (opcode >= 0xac && opcode <= 0xb1) || opcode == 0xbf;
	}

	/**
	 * The segments of the code, in order. An instruction that runs past the end of the code ends
	 * the last segment there; a reader of the code reports it.
	 */
	public CodeSegment[] build(JavaClass owner, CodeAttribute attribute) {
		byte[] code = attribute.code;
		CodeSegment[] segments = new CodeSegment[0];
		BytecodeInstruction[] branches = new BytecodeInstruction[0];
		int operands = 0;
		int start = 0;
		int at = 0;
		while (at < code.length) {
			int op = code[at] & 0xFF;
			int length = length(op);
			int width = branchWidth(op);
			if (width != 0) {
				// The operand starts right after the opcode, and at records the instruction's own
				// offset.
				branches = add(branches, new BytecodeInstruction(at + 1, at, new Operand(operands++, width)));
			} else if (op == 0xc4) {
				// Length is 6 when the widened opcode is 0x84, else 4. A wide at the very end
				// counts as 4.
				length = at + 1 < code.length && (code[at + 1] & 0xFF) == 0x84 ? 6 : 4;
			} else if (op == 0xaa || op == 0xab) {
				// the operands start at the next multiple of 4 from the start of the code
				int base = (at + 4) & ~3;
				// A truncated header stops the scan, and the open segment is closed after the
				// loop. For example, at 5 or 7 gives base 8, and at 8 gives base 12.
				if (base + 12 > code.length) {
					break;
				}
				// For 0xaa the count is high - low + 1, so low 1 and high 3 give 3 entries. For
				// 0xab it is the pair count.
				int count = op == 0xaa ? readInt(code, base + 8) - readInt(code, base + 4) + 1 : readInt(code, base + 4);
				int step = op == 0xaa ? 4 : 8;
				int first = base + (op == 0xaa ? 12 : 8);
				// Dividing avoids overflowing count * step. A negative or oversized count stops
				// the scan.
				if (count < 0 || count > (code.length - first) / step) {
					break;
				}
				// The first header int at base is the default jump.
				branches = add(branches, new BytecodeInstruction(base, at, new Operand(operands++, 4)));
				for (int i = 0; i < count; i++) {
					// a lookupswitch pair is the match, then the jump
					branches = add(branches, new BytecodeInstruction(first + i * step + step - 4, at, new Operand(operands++, 4)));
				}
				// The length includes the opcode, the padding and every entry.
				length = first + count * step - at;
			}
			at += length;
			// A segment also closes at the end of the code, clipped when the last instruction runs
			// past it.
			if (endsSegment(op) || at >= code.length) {
				segments = add(segments, new CodeSegment(start, Math.min(at, code.length), branches));
				branches = new BytecodeInstruction[0];
				start = at;
			}
		}
		// Reached only after a break leaves a segment open. Empty code gives no segments.
		if (start < code.length) {
			segments = add(segments, new CodeSegment(start, code.length, branches));
		}
		return segments;
	}

	private static int readInt(byte[] code, int at) {
		return (code[at] & 0xFF) << 24 | (code[at + 1] & 0xFF) << 16 | (code[at + 2] & 0xFF) << 8 | code[at + 3] & 0xFF;
	}

	private static BytecodeInstruction[] add(BytecodeInstruction[] list, BytecodeInstruction item) {
		int n = list.length;
		System.arraycopy(list, 0, list = new BytecodeInstruction[n + 1], 0, n);
		list[n] = item;
		return list;
	}

	private static CodeSegment[] add(CodeSegment[] list, CodeSegment item) {
		int n = list.length;
		System.arraycopy(list, 0, list = new CodeSegment[n + 1], 0, n);
		list[n] = item;
		return list;
	}
}
