package com.fenreren.soar.classfile;

import com.fenreren.bytecode.segment.SegmentBuilder;

/**
 * One bytecode instruction of a method: its opcode and its offset from the start of the code.
 */
public class Instruction {

	public final byte opcode;
	public final MethodInfo method;
	/** Offset of the opcode from the start of the method's code. */
	public final int address;
	/** True when a wide prefix precedes the opcode. */
	public final boolean wide;

	/**
	 * @param address the opcode's offset in the class file
	 */
	public Instruction(byte opcode, MethodInfo method, int address, boolean wide) {
		this.opcode = opcode;
		this.method = method;
		// Stored relative to the code start. For example, an opcode at file offset 120 with
		// codeBase 100 gets address 20. readShort and readInt add codeBase back.
		this.address = address - method.codeBase;
		this.wide = wide;
	}

	/** Kind of each opcode; 29 marks goto and goto_w, which NodeVisitor.visitGoto takes. */
	private static final byte[] KINDS = new byte[256];

	static {
		// nop and stack operations 1, constants 2, loads 3, stores 4, iinc 6, conversions 9,
		// comparisons 10, arithmetic 15 (of which division and remainder may throw), ldc 28.
		// Instructions that may throw: array loads 5, array stores 7, instance fields 8, static
		// fields 12, invokevirtual 14, invokespecial 16, invokestatic 18, invokeinterface 19, new
		// 20, new arrays 21, arraylength 22, checkcast and instanceof 23, monitors 25. Flow:
		// returns 11, athrow 13, conditional branches 24, tableswitch 26, lookupswitch 27. The
		// rest (jsr, ret, the wide prefix) is 17.
		java.util.Arrays.fill(KINDS, (byte) 17);
		// The ranges are inclusive and do not overlap, and each one overwrites the fill of 17.
		// invokedynamic (0xba) shares 19 with invokeinterface; jsr (0xa8), ret (0xa9), wide
		// (0xc4), jsr_w (0xc9) and every byte above 0xc9 keep 17.
		kinds(0x00, 0x00, 1); kinds(0x57, 0x5f, 1); kinds(0x01, 0x11, 2); kinds(0x12, 0x14, 28);
		kinds(0x15, 0x2d, 3); kinds(0x2e, 0x35, 5); kinds(0x36, 0x4e, 4); kinds(0x4f, 0x56, 7);
		kinds(0x60, 0x83, 15); kinds(0x84, 0x84, 6); kinds(0x85, 0x93, 9); kinds(0x94, 0x98, 10);
		kinds(0x99, 0xa6, 24); kinds(0xc6, 0xc7, 24); kinds(0xa7, 0xa7, 29); kinds(0xc8, 0xc8, 29);
		kinds(0xaa, 0xaa, 26); kinds(0xab, 0xab, 27); kinds(0xac, 0xb1, 11); kinds(0xb2, 0xb3, 12);
		kinds(0xb4, 0xb5, 8); kinds(0xb6, 0xb6, 14); kinds(0xb7, 0xb7, 16); kinds(0xb8, 0xb8, 18);
		kinds(0xb9, 0xba, 19); kinds(0xbb, 0xbb, 20); kinds(0xbc, 0xbd, 21); kinds(0xc5, 0xc5, 21);
		kinds(0xbe, 0xbe, 22); kinds(0xbf, 0xbf, 13); kinds(0xc0, 0xc1, 23); kinds(0xc2, 0xc3, 25);
	}

	private static void kinds(int first, int last, int kind) {
		java.util.Arrays.fill(KINDS, first, last + 1, (byte) kind);
	}

	/** Calls the visit method of the instruction's kind. */
	public void accept(NodeVisitor visitor) {
		// The mask undoes Java's signed byte. For example, 0xb6 is stored as -74 and indexes 182.
		switch (KINDS[opcode & 0xFF]) {
			case 1: visitor.visitKind1(this); break;
			case 2: visitor.visitKind2(this); break;
			case 3: visitor.visitKind3(this); break;
			case 4: visitor.visitKind4(this); break;
			case 5: visitor.visitKind5(this); break;
			case 6: visitor.visitKind6(this); break;
			case 7: visitor.visitKind7(this); break;
			case 8: visitor.visitKind8(this); break;
			case 9: visitor.visitKind9(this); break;
			case 10: visitor.visitKind10(this); break;
			case 11: visitor.visitKind11(this); break;
			case 12: visitor.visitKind12(this); break;
			case 13: visitor.visitKind13(this); break;
			case 14: visitor.visitKind14(this); break;
			case 15: visitor.visitKind15(this); break;
			case 16: visitor.visitKind16(this); break;
			case 17: visitor.visitKind17(this); break;
			case 18: visitor.visitKind18(this); break;
			case 19: visitor.visitKind19(this); break;
			case 20: visitor.visitKind20(this); break;
			case 21: visitor.visitKind21(this); break;
			case 22: visitor.visitKind22(this); break;
			case 23: visitor.visitKind23(this); break;
			case 24: visitor.visitKind24(this); break;
			case 25: visitor.visitKind25(this); break;
			case 26: visitor.visitKind26(this); break;
			case 27: visitor.visitKind27(this); break;
			case 28: visitor.visitKind28(this); break;
			// Only kind 29 gets here, since kinds 1 to 28 all have a case.
			default: visitor.visitGoto(this); break;
		}
	}

	/** The signed 2 bytes at rel bytes past the opcode. */
	public int readShort(int rel) {
		// Adding codeBase back gives the offset in the class file.
		return method.owner.classFile.readShort(method.codeBase + address + rel);
	}

	/** The signed 4 bytes at rel bytes past the opcode. */
	public int readInt(int rel) {
		return method.owner.classFile.readInt(method.codeBase + address + rel);
	}

	/** The length in bytes of the instruction, without its wide prefix. */
	public int size() {
		int op = opcode & 0xFF;
		if (op == 0xaa || op == 0xab) {
			// the operands start at the next multiple of 4 from the start of the code
			int operands = ((address + 1 + 3) & ~3) - address;
			if (op == 0xaa) {
				// tableswitch has default, low and high (12 bytes), then high - low + 1 jump
				// offsets of 4 bytes. For example, low 0 and high 2 give operands + 24.
				return operands + 12 + 4 * (readInt(operands + 8) - readInt(operands + 4) + 1);
			}
			// lookupswitch has default and npairs (8 bytes), then npairs match-offset pairs of 8
			// bytes.
			return operands + 8 + 8 * readInt(operands + 4);
		}
		if (wide) {
			// Under wide, iinc has a 2-byte index and a 2-byte constant (5 bytes); the other
			// widened instructions have a 2-byte index (3 bytes).
			return op == 0x84 ? 5 : 3;
		}
		int length = SegmentBuilder.length(op);
		// the wide prefix alone takes one byte
		return length == 0 ? 1 : length;
	}
}
