package ist.classfile.model;

/**
 * A branch operand: its number among the branch operands of the method, in code order, and its
 * width in bytes (2, or 4 for goto_w, jsr_w and switches).
 */
public class Operand {

	public final int index;
	public final int width;

	/**
	 * Both values are stored as given. Callers keep width at 2 or 4.
	 */
	public Operand(int index, int width) {
		this.index = index;
		this.width = width;
	}
}
