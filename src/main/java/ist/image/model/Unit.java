package ist.image.model;

/**
 * A named piece of the image: its bytes and the words in them that the loader of the image must
 * relocate.
 */
public class Unit {

	public final String name;
	public final byte[] data;
	/** Offsets of the relocated words, and the symbol each refers to (an index in the image's symbols). */
	public final int[] relocations;
	public final int[] targets;

	/**
	 * The arrays are kept as given, not copied. relocations[i] pairs with targets[i].
	 */
	public Unit(String name, byte[] data, int[] relocations, int[] targets) {
		this.name = name;
		this.data = data;
		this.relocations = relocations;
		this.targets = targets;
	}

	/**
	 * Code units override this. The encoder writes the result as the kind byte.
	 */
	public boolean isCode() {
		return false;
	}
}
