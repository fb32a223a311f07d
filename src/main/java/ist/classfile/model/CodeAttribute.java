package ist.classfile.model;

/**
 * The Code attribute of a method: its bytecode and the sizes of its frame.
 */
public class CodeAttribute {

	public byte[] code;
	public int maxStack;
	public int maxLocals;

	public CodeAttribute(byte[] code, int maxStack, int maxLocals) {
		// The array is kept, not copied; resolve() reads jump targets from it.
		this.code = code;
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
	}
}
