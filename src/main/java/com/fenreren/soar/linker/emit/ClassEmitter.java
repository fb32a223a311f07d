package com.fenreren.soar.linker.emit;

import ist.code.labels.Label;
import ist.image.io.ByteOutput;
import ist.image.model.CodeUnit;
import ist.image.model.Image;
import ist.image.model.Unit;

/**
 * Builds the sections of the image: the tables append their data to a section, mark the words
 * that refer to symbols (relocations) and name positions (labels), and the code of the methods is
 * added unit by unit. getImage assembles them.
 */
public class ClassEmitter {

	public static final int IMMUTABLES_SECTION = 0;
	public static final int PROPERTIES_SECTION = 1;
	public static final int stackGroupsSection = 2;
	public static final int TYPES_SECTION = 3;
	public static final int STRINGS_SECTION = 4;
	public static final int HANDLERS_SECTION = 5;
	public static final int LINES_SECTION = 6;
	public static final int DEBUG_SECTION = 7;
	public static final int MODEL_SECTION = 8;
	/**
	 * Indexed by the section constants above; the two must stay in the same order.
	 */
	public static final String[] SECTION_NAMES = {"immutables", "properties", "stackgroups", "types", "strings", "handlers", "lines", "debug", "model"};

	/** The relocation of a word that holds the position of a string in the strings section. */
	public final int symbolRelocation = -1;
	/** The relocation addSymbol gives last. */
	public int relocationType;
	public final int alignment = 4;
	public final Header header = new Header();

	/** The tables' labels, declared by reserve*() and set when the tables are written. */
	public Label immutableKeys, immutableValues, immutablePool, propertyKeys, propertyValues, stackGroups;

	private final ByteOutput[] sections = new ByteOutput[SECTION_NAMES.length];
	/**
	 * For each section, flat pairs of offset within the section and target.
	 */
	private final int[][] relocations = new int[SECTION_NAMES.length][0];
	/**
	 * Flat pairs of offset and target, with offsets relative to the data the next createLabel
	 * appends.
	 */
	private int[] pending = new int[0];
	private Label[] labels = new Label[0];
	private String[] externals = new String[0];
	private Unit[] code = new Unit[0];

	/** The number of tables of the image. */
	public static class Header {
		public int tableCount;
	}

	public void reserveImmutableTables() {
		immutableKeys = label("_java_rodata_immutable_keys");
		immutableValues = label("_java_rodata_immutable_values");
		immutablePool = label("_java_rodata_immutable_pool");
	}

	public void reservePropertyTables() {
		propertyKeys = label("_java_rodata_property_keys");
		propertyValues = label("_java_rodata_property_values");
	}

	public void reserve() {
		stackGroups = label("_java_stackgroups");
	}

	private Label label(String name) {
		Label l = new Label(name);
		Label[] old = labels;
		// Each call copies the array to grow it by one, so cost is linear per label.
		System.arraycopy(old, 0, labels = new Label[old.length + 1], 0, old.length);
		labels[old.length] = l;
		return l;
	}

	/**
	 * Marks the word at offset in the data of the next createLabel: a string position for
	 * symbolRelocation, else the external symbol addSymbol gave.
	 */
	public void addRelocation(int offset, int target) {
		int n = pending.length;
		System.arraycopy(pending, 0, pending = new int[n + 2], 0, n);
		pending[n] = offset;
		pending[n + 1] = target;
	}

	/** An external symbol, which the image leaves to its loader; returns its relocation. */
	public int addSymbol(String name) {
		int i = externals.length;
		// A linear search, so a name already present keeps its index and each external is listed
		// once.
		while (--i >= 0 && !externals[i].equals(name)) {
		}
		if (i < 0) {
			i = externals.length;
			String[] old = externals;
			System.arraycopy(old, 0, externals = new String[i + 1], 0, i);
			externals[i] = name;
		}
		return relocationType = i;
	}

	/**
	 * Appends data to the section, aligned, with the relocations added since the last call.
	 * Returns the label of data[offset].
	 */
	public Label createLabel(int section, int offset, int alignment, byte[] data) {
		ByteOutput out = sections[section];
		if (out == null) {
			// A section is created on first use; sections never used do not appear in the image.
			out = sections[section] = new ByteOutput(data.length, 1024);
		}
		// Padding comes before base is taken, so relocations and the label point at the data, not
		// the padding.
		align(out, alignment);
		int base = out.size();
		out.write(data);
		int[] r = relocations[section];
		int n = r.length;
		System.arraycopy(r, 0, relocations[section] = new int[n + pending.length], 0, n);
		for (int i = 0; i < pending.length; i += 2) {
			// Makes each offset section-relative: base 16 and a pending offset 4 give 20.
			relocations[section][n + i] = base + pending[i];
			relocations[section][n + i + 1] = pending[i + 1];
		}
		// Clears pending, so later relocations go with the next data.
		pending = new int[0];
		Label label = new Label(null);
		label.section = section;
		label.offset = base + offset;
		return label;
	}

	public void setLabel(Label at, Label named) {
		setLabelAt(at, named, 0);
	}

	public void setLabelAt(Label at, Label named, int delta) {
		named.section = at.section;
		// named now points delta bytes after at, in the same section.
		named.offset = at.offset + delta;
	}

	/** Pads the label's section to the alignment. */
	public void align(Label label, int alignment) {
		// The label's section must already hold data.
		align(sections[label.section], alignment);
	}

	private static void align(ByteOutput out, int alignment) {
		while (out.size() % alignment != 0) {
			out.write(0);
		}
	}

	/** A symbol that stands for a number rather than a position (a field offset, say). */
	public void defineValue(String name, int value) {
		Label l = label(name);
		// Section -2 marks a value, not a position; getImage defines it with unit -2.
		l.section = -2;
		l.offset = value;
	}

	/** The code of a method. */
	public void addCode(String name, byte[] bytes) {
		Unit[] old = code;
		System.arraycopy(old, 0, code = new Unit[old.length + 1], 0, old.length);
		code[old.length] = new CodeUnit(name, bytes);
	}

	/** True when every reserved table label was set. */
	public boolean isValid() {
		for (int i = labels.length; --i >= 0;) {
			// A section of -1 marks a label that was never set.
			if (labels[i].section == -1) {
				return false;
			}
		}
		return true;
	}

	/** The image of what was emitted, or null when nothing was. */
	public Image getImage() {
		Image image = new Image();
		image.tableCount = header.tableCount;
		// Maps each section to its unit index, -1 for sections that were never used.
		int[] unitOf = new int[sections.length];
		for (int s = 0; s < sections.length; s++) {
			unitOf[s] = -1;
			if (sections[s] != null) {
				// Taken before add, so it equals the number of units added before this one.
				unitOf[s] = image.units.length;
				byte[] data = new byte[sections[s].size()];
				System.arraycopy(sections[s].bytes, 0, data, 0, data.length);
				int[] r = relocations[s];
				int[] offsets = new int[r.length / 2], targets = new int[r.length / 2];
				for (int i = 0; i < offsets.length; i++) {
					offsets[i] = r[2 * i];
					// a string position refers to the strings section, an external to its symbol
					targets[i] = r[2 * i + 1] == symbolRelocation ? image.symbol(SECTION_NAMES[STRINGS_SECTION]) : image.symbol(externals[r[2 * i + 1]]);
				}
				image.add(new Unit(SECTION_NAMES[s], data, offsets, targets));
			}
		}
		// Section symbols are defined once all section units exist, each at offset 0.
		for (int s = 0; s < sections.length; s++) {
			if (unitOf[s] >= 0) {
				image.define(SECTION_NAMES[s], unitOf[s], 0);
			}
		}
		for (int i = 0; i < labels.length; i++) {
			// Labels that were never set are skipped; value labels, with a negative section, get
			// unit -2.
			if (labels[i].section != -1) {
				image.define(labels[i].name, labels[i].section < 0 ? -2 : unitOf[labels[i].section], labels[i].offset);
			}
		}
		for (int i = 0; i < code.length; i++) {
			// Code units come after all sections; each name is defined at offset 0 of its own
			// unit.
			image.define(code[i].name, image.units.length, 0);
			image.add(code[i]);
		}
		// null only when there is neither section data nor code.
		return image.units.length == 0 ? null : image;
	}
}
