/*
 * Method code as a unit with no relocations, which reports itself as code.
 */
package ist.image.model;

/**
 * The code of one method.
 */
public class CodeUnit extends Unit {

	public CodeUnit(String name, byte[] code) {
		super(name, code, new int[0], new int[0]);
	}

	@Override
	public boolean isCode() {
		return true;
	}

	public int getCodeSize() {
		return data.length;
	}
}
