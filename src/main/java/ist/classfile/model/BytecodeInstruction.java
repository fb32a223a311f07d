package ist.classfile.model;

/**
 * A branch of the code, one per branch operand (a switch gives one per jump): where its operand
 * stands, the instruction the jump is counted from, and the operand.
 */
public class BytecodeInstruction {

	/** Offset of the operand from the start of the code: where a reader meets the reference. */
	public final int offset;
	/** Offset of the opcode of the instruction, which the jump is relative to. */
	public final int opcodeOffset;
	public final Operand operand;

	public BytecodeInstruction(int offset, int opcodeOffset, Operand operand) {
		this.offset = offset;
		this.opcodeOffset = opcodeOffset;
		this.operand = operand;
	}

	/**
	 * The offset of the target from the start of the code. Without debugging information, a
	 * target that is itself a goto (or goto_w) is replaced by that goto's target, as often as it
	 * leads to another one, and a loop of gotos stops where it closes.
	 */
	public int resolve(CodeAttribute attribute, boolean debugInfo) {
		byte[] code = attribute.code;
		// The jump counts from the opcode, not the operand: a goto at 10 with offset +6 targets
		// 16.
		int target = opcodeOffset + read(code, offset, operand.width);
		if (!debugInfo) {
			// each step leaves a different goto, so the code length bounds the chain
			for (int steps = code.length; --steps >= 0 && target >= 0 && target < code.length;) {
				// Bytes are signed, so the mask is needed: 0xa7 would otherwise read as -89.
				int op = code[target] & 0xFF;
				int next;
				// 0xa7 is goto with a 2-byte offset and 0xc8 is goto_w with a 4-byte one; the
				// bound keeps the operand inside the code.
				if (op == 0xa7 && target + 3 <= code.length) {
					next = target + read(code, target + 1, 2);
				} else if (op == 0xc8 && target + 5 <= code.length) {
					next = target + read(code, target + 1, 4);
				} else {
					break;
				}
				if (next == target) {
					break;
				}
				target = next;
			}
		}
		return target;
	}

	/** The signed big-endian value of width bytes at offset. */
	private static int read(byte[] code, int offset, int width) {
		if (width == 2) {
			// The cast sign-extends: the bytes FF FE read as -2.
			return (short) ((code[offset] & 0xFF) << 8 | code[offset + 1] & 0xFF);
		}
		// Any width other than 2 is read as 4 bytes.
		return (code[offset] & 0xFF) << 24 | (code[offset + 1] & 0xFF) << 16 | (code[offset + 2] & 0xFF) << 8 | code[offset + 3] & 0xFF;
	}
}
