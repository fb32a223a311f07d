package com.fenreren.soar.immutables.format.model;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.NamedSymbol;

/**
 * An entry of the immutables table of the image: its key (the id of its element), what its value
 * is, and where the value's object is written.
 */
public class ImmutableEntry {

	/** The class of the entry's value and the loader it was loaded with. */
	public static class Descriptor {
		public Object type;
		public Attribute loader;
	}

	public final NamedSymbol key;
	public final ImmutableNode node;
	/**
	 * Created together with the entry. The loader is set now; type stays null until set later.
	 */
	public final Descriptor descriptor = new Descriptor();

	/** The object index the value got when the entries array was written, 0 before. */
	public int index;
	/** Offset of the value's object in the immutables pool. */
	public int offset;

	public ImmutableEntry(NamedSymbol key, ImmutableNode node, Attribute loader) {
		this.key = key;
		this.node = node;
		descriptor.loader = loader;
	}
}
