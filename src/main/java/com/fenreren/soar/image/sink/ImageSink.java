package com.fenreren.soar.image.sink;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MemberRef;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.image.layout.ClassInfo;
import com.fenreren.soar.linker.emit.ClassEmitter;

import ist.code.labels.Label;
import ist.linker.image.OutputImage;
import ist.linker.image.Symbol;
import ist.microjvm.OffsetProvider;

/**
 * Puts the data of the debug writer in the debug section of the image. A reference is a word
 * relocated against a symbol of the image: a type is its record in the types section, a static
 * field its place in its owner's static data, a method the start of its code.
 */
public class ImageSink implements OffsetProvider {

	/** The symbols that the emitter gives its sections. */
	public static final String TYPES = ClassEmitter.SECTION_NAMES[ClassEmitter.TYPES_SECTION], DEBUG = ClassEmitter.SECTION_NAMES[ClassEmitter.DEBUG_SECTION];

	private final ClassEmitter emitter;
	private final ClassLayoutBuilder layout;
	private final boolean bigEndian;
	/** The start and the end of the data of the current image in the debug section. */
	private final Symbol start = new Symbol(DEBUG, 0), end = new Symbol(DEBUG, 0);
	/** Bytes put in the debug section so far. */
	private int size;
	private OutputImage current;

	public ImageSink(ClassEmitter emitter, ClassLayoutBuilder layout, boolean bigEndian) {
		this.emitter = emitter;
		this.layout = layout;
		this.bigEndian = bigEndian;
	}

	/** Where the next image starts in the debug section (the emitter aligns it to a word). */
	@Override
	public int currentOffset() {
		// Rounds up to a multiple of 4: size 13 gives 16.
		return (size + 3) & ~3;
	}

	public OutputImage beginImage(byte[] data) {
		current = new OutputImage();
		current.data = data;
		// start and end are reused objects, so they always describe the most recent image.
		start.delta = currentOffset();
		return current;
	}

	/**
	 * Adds the image to the debug section: each reference word gets its symbol's distance added
	 * and is relocated against the symbol.
	 */
	public void endImage(OutputImage image) {
		// Works only because createLabel below also aligns to 4 and so places the data at
		// currentOffset.
		end.delta = currentOffset() + image.data.length;
		for (int i = 0; i <= image.lastReference; i++) {
			int at = image.offsets[i];
			Symbol symbol = image.symbols[i];
			// The stored word is a distance from the symbol's position. With 8 stored and a delta
			// of 100, the word becomes 108, relative to the symbol's name.
			writeWord(image.data, at, readWord(image.data, at) + symbol.delta);
			// Relocations must be queued before createLabel, which attaches them to this data.
			emitter.addRelocation(at, emitter.addSymbol(symbol.name));
		}
		Label label = emitter.createLabel(ClassEmitter.DEBUG_SECTION, 0, 4, image.data);
		// Follows the actual placement, so the next currentOffset starts after this image.
		size = label.offset + image.data.length;
		current = null;
	}

	public Symbol getStartSymbol() {
		return start;
	}

	public Symbol getEndSymbol() {
		return end;
	}

	/** A type's record in the types section; the type must be one of the layout's. */
	public Symbol symbolOf(Object type) {
		// Anything other than a LoadedClass throws ClassCastException.
		return new Symbol(TYPES, layout.offsetOf((LoadedClass) type));
	}

	/** A method's code, or a static field's place in the types section. */
	public Symbol memberSymbolOf(MemberRef member) {
		if (member instanceof MethodInfo) {
			// A method is relocated against the symbol of its key, at distance 0.
			return new Symbol(member.getKey(), 0);
		}
		FieldInfo field = (FieldInfo) member;
		// The record's offset, plus the header, plus the field's offset in the static data, as in
		// ClassInfo.
		return new Symbol(TYPES, layout.offsetOf(field.owner) + ClassLayoutBuilder.HEADER + ClassInfo.staticOffsetOf(field));
	}

	/** The word at offset in the current image refers to the symbol. */
	public void addReference(int offset, Symbol symbol) {
		// Valid only between beginImage and endImage; current is null at other times.
		current.addReference(offset, symbol);
	}

	private int readWord(byte[] data, int at) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The byte order must match the order writeWord uses.
			value |= (data[at + i] & 0xFF) << (bigEndian ? 24 - 8 * i : 8 * i);
		}
		return value;
	}

	private void writeWord(byte[] data, int at, int value) {
		for (int i = 0; i < 4; i++) {
			data[at + i] = (byte) (value >> (bigEndian ? 24 - 8 * i : 8 * i));
		}
	}
}
