package ist.linker.image;

/**
 * Data written for the image, with the words in it that refer to symbols.
 */
public class OutputImage {

	public byte[] data;
	/** Offsets in data of the words that refer to symbols[i], up to lastReference (inclusive). */
	public int[] offsets = new int[8];
	public Symbol[] symbols = new Symbol[8];
	/**
	 * -1 while there are no references. lastReference + 1 is the count.
	 */
	public int lastReference = -1;

	public void addReference(int offset, Symbol symbol) {
		// Doubles both arrays when full: 8, 16, 32 entries.
		if (++lastReference == offsets.length) {
			System.arraycopy(offsets, 0, offsets = new int[lastReference * 2], 0, lastReference);
			System.arraycopy(symbols, 0, symbols = new Symbol[lastReference * 2], 0, lastReference);
		}
		offsets[lastReference] = offset;
		symbols[lastReference] = symbol;
	}
}
