package ist.linker.image;

/**
 * What a relocated word refers to: a symbol of the image (a section or a method's code) and the
 * distance from it, which is added to the word.
 */
public class Symbol {

	public final String name;
	/**
	 * Not final, so the distance can be changed after the symbol is created.
	 */
	public int delta;

	public Symbol(String name, int delta) {
		this.name = name;
		this.delta = delta;
	}
}
