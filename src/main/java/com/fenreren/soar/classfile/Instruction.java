package com.fenreren.soar.classfile;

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
		this.address = address - method.codeBase;
		this.wide = wide;
	}

	/** The signed 2 bytes at rel bytes past the opcode. */
	public int readShort(int rel) {
		return method.owner.classFile.readShort(method.codeBase + address + rel);
	}

	/** The signed 4 bytes at rel bytes past the opcode. */
	public int readInt(int rel) {
		return method.owner.classFile.readInt(method.codeBase + address + rel);
	}

	/** The length in bytes of the instruction, without its wide prefix. */
	public int size() {
		int op = opcode & 0xFF;
		switch (op) {
			case 0x10: case 0x12: case 0xbc:
				return 2;
			case 0x15: case 0x16: case 0x17: case 0x18: case 0x19:
			case 0x36: case 0x37: case 0x38: case 0x39: case 0x3a: case 0xa9:
				return wide ? 3 : 2;
			case 0x84:
				return wide ? 5 : 3;
			case 0xb9: case 0xba: case 0xc8: case 0xc9:
				return 5;
			case 0xc5:
				return 4;
			case 0xaa: case 0xab:
				// the operands start at the next multiple of 4 from the start of the code
				int operands = ((address + 1 + 3) & ~3) - address;
				if (op == 0xaa) {
					return operands + 12 + 4 * (readInt(operands + 8) - readInt(operands + 4) + 1);
				}
				return operands + 8 + 8 * readInt(operands + 4);
		}
		if (op == 0x11 || op == 0x13 || op == 0x14 || (op >= 0x99 && op <= 0xa8) || (op >= 0xb2 && op <= 0xb8)
				|| op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6 || op == 0xc7) {
			return 3;
		}
		return 1;
	}
}
