package ist.image.model;

/**
 * The binary image: its units, the symbols they define or refer to, and its table count.
 */
public class Image extends UnitContainer {

	/** Bytes of unit data in all. */
	public int size;
	public int tableCount;
	/** Symbol names; a defined one has the unit index and offset it stands at, else unit -1. */
	public String[] symbols = new String[0];
	public int[] symbolUnits = new int[0];
	public int[] symbolOffsets = new int[0];

	@Override
	public void add(Unit unit) {
		super.add(unit);
		// Keeps size equal to the sum of the data lengths of all units added.
		size += unit.data.length;
	}

	/** Index of the symbol, which is added when missing. */
	public int symbol(String name) {
		// Looked up by equals. A new symbol copies all three arrays to grow them by one.
		for (int i = symbols.length; --i >= 0;) {
			if (symbols[i].equals(name)) {
				return i;
			}
		}
		int n = symbols.length;
		String[] s = new String[n + 1];
		int[] u = new int[n + 1], o = new int[n + 1];
		System.arraycopy(symbols, 0, s, 0, n);
		System.arraycopy(symbolUnits, 0, u, 0, n);
		System.arraycopy(symbolOffsets, 0, o, 0, n);
		s[n] = name;
		// Undefined until define sets its unit. Its offset stays 0.
		u[n] = -1;
		symbols = s;
		symbolUnits = u;
		symbolOffsets = o;
		return n;
	}

	public void define(String name, int unit, int offset) {
		// Adds the symbol when missing. Defining it again overwrites the unit and offset.
		int i = symbol(name);
		symbolUnits[i] = unit;
		symbolOffsets[i] = offset;
	}
}
