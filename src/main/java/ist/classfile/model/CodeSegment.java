package ist.classfile.model;

/**
 * A run of code that ends with an instruction after which the flow does not simply go on (a
 * branch, a switch, a return, athrow), with the branch operands it holds.
 */
public class CodeSegment {

	/** Offset of its first byte and of the byte after its last, from the start of the code. */
	public int start, end;
	public BytecodeInstruction[] instructions;

	public CodeSegment(int start, int end, BytecodeInstruction[] instructions) {
		// end is exclusive: a segment from 4 to 9 holds five bytes.
		this.start = start;
		this.end = end;
		this.instructions = instructions;
	}
}
