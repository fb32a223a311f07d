package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectTable;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.TypeDescriptors;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.immutables.format.model.ImmutableEntry;
import com.fenreren.soar.immutables.format.model.ImmutableNode;
import com.fenreren.soar.linker.rodata.refs.HandleRef;
import com.fenreren.soar.linker.rodata.refs.KeyRef;
import com.fenreren.soar.linker.rodata.refs.Reference;
import com.fenreren.soar.loader.delegation.BundleLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The immutables section: the objects, arrays and class objects of the immutables files that the
 * class path holds (immutables/*.xml) and that the bundles name, keyed by their ids. The entries
 * array holds a reference to each; the pool, after the bootstrap object, holds each object: its
 * header (its index, then the length for an array), then its fields at their slots or its
 * elements. A string value is the position of its symbol, a reference the index of the entry it
 * names.
 */
public class ImmutablesWriter extends AbstractRodataWriter {

	public static final String IMMUTABLES_DIR = "immutables/";
	public static final String IMMUTABLES_SUFFIX = ".xml";

	public ImmutablesWriter(AnalysisContext context, ClassLayoutBuilder writer, AbstractEngine engine) {
		super(context, writer, engine);
	}

	// ----------------------------------------------  Layout (stop)

	/** Lays out the entries, then adds them to the information file. */
	@Override
	public void stop() {
		super.stop();
		// super.stop runs first so that the entries are laid out before they are written to the
		// information file.
		context.getInformationWriter().writeImmutables(this, table);
	}

	/**
	 * Reads the files, loads the class of each element, checks its values, then keeps the
	 * entries without error: their kinds are registered and their strings selected.
	 */
	@Override
	public void layoutEntries() {
		// A fresh table on each layout, so entries from an earlier call never carry over.
		table = new ObjectTable();
		ImmutablesReader reader = new ImmutablesReader(context);
		// The class path's files first, by name, then those the bundles name.
		Attribute classPath = context.systemLoader;
		String[] files = classPath.listClassesInPackage(IMMUTABLES_DIR);
		if (files != null) {
			// Sorted so the order of the files does not depend on the listing; with duplicate ids
			// it decides which one wins.
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(IMMUTABLES_SUFFIX)) {
					reader.read(classPath, files[i]);
				}
			}
		}
		for (int i = 0; i < context.immutableNames.length; i++) {
			// immutableNames[i] is read through immutableLoaders[i].
			reader.read(context.immutableLoaders[i], new String(context.immutableNames[i]));
		}

		// Every id first, so that a value may name an element read after it.
		ObjectTable candidates = new ObjectTable();
		for (int i = 0; i < reader.nodes.size(); i++) {
			ImmutableNode node = (ImmutableNode) reader.nodes.get(i);
			NamedSymbol key = context.classPool.intern(node.id);
			// The first id read wins and later ones are reported and dropped, so an id in a class
			// path file beats the same id in a bundle's file.
			if (candidates.get(key) != null) {
				context.reporter.report(new ClassFormatErrors().duplicateResource(new String(node.id)));
			} else {
				candidates.put(key, new ImmutableEntry(key, node, (Attribute) reader.loaders.get(i)));
			}
		}
		// Runs only after every candidate is in, because fits looks ids up among the candidates.
		Object[] keys = candidates.keys();
		for (int i = 0; i < keys.length; i++) {
			ImmutableEntry entry = (ImmutableEntry) candidates.get(keys[i]);
			// resolve sets descriptor.type, which check reads, so it must come first. check
			// accepts an id whose own entry may be dropped later in this loop; writeValue writes 0
			// for such an id.
			if (resolve(entry) && check(entry, candidates)) {
				table.put(keys[i], entry);
				entry.key.visited = true;
				register((LoadedClass) entry.descriptor.type);
				// a class object stands for its class, which the image then holds
				if (entry.node.form == ImmutableNode.CLASS) {
					register(entry.node.target);
				}
				String[] values = entry.node.values;
				// Each string's symbol is marked here; writeValue later throws if that symbol has
				// no position.
				for (int j = values.length; --j >= 0;) {
					if (isString(values[j])) {
						stringSymbol(values[j]).visited = true;
					}
				}
			}
		}
	}

	/**
	 * Loads the class of the entry's value (and, for a class object, the class it stands for),
	 * or reports why it cannot.
	 */
	public boolean resolve(ImmutableEntry entry) {
		ImmutableNode node = entry.node;
		Attribute loader = entry.descriptor.loader;
		LoadedClass type;
		try {
			if (node.form == ImmutableNode.CLASS) {
				// The class is resolved through the loader of the bundle the element names. The
				// entry itself is an instance of the class of Class.
				node.target = resolveClass(loaderOf(node.loaderName, loader), node.typeName);
				node.target.link();
				type = Attribute.classClass;
			} else {
				type = resolveClass(loader, node.typeName);
			}
		} catch (ClassFormatErrors e) {
			context.reporter.report(e);
			return false;
		}
		// An object needs a non-array class and an array needs an array type; class elements are
		// not checked here.
		if (node.form != ImmutableNode.CLASS && type.isArray() != (node.form == ImmutableNode.ARRAY)) {
			context.reporter.report(new ClassFormatErrors().parseError(node.file + ": " + new String(node.id) + " " + node.typeName));
			return false;
		}
		type.link();
		entry.descriptor.type = type;
		node.kind = type;
		return true;
	}

	/** The loader of the bundle a class element names, else the loader of its file. */
	public Attribute loaderOf(String bundleName, Attribute fileLoader) {
		Attribute[] loaders = context.bundleLoaders;
		// Scans from the end, so the last bundle with that name wins. A null name always falls
		// back to the file's loader.
		for (int i = loaders.length; --i >= 0;) {
			if (bundleName != null && loaders[i] instanceof BundleLoader
					&& bundleName.equals(((BundleLoader) loaders[i]).getBundle().getSymbolicName())) {
				return loaders[i];
			}
		}
		return fileLoader;
	}

	public LoadedClass resolveClass(Attribute loader, String dottedName) {
		// A plain name gives its slashed form with no "L...;"; an array name gives its full
		// descriptor.
		char[] name = descriptorOf(dottedName).toCharArray();
		return loader.resolveType(context.getSymbolTable().intern(name, 0, name.length));
	}

	/**
	 * Checks each value against the field or element it fills; reports the first that does not
	 * fit.
	 */
	public boolean check(ImmutableEntry entry, ObjectTable candidates) {
		ImmutableNode node = entry.node;
		LoadedClass type = (LoadedClass) entry.descriptor.type;
		String[] values = node.values;
		// The element kind is the second descriptor char: "int[]" gives 'I', "a.b.C[]" gives 'L',
		// "int[][]" gives '['.
		char element = node.form == ImmutableNode.ARRAY ? descriptorOf(node.typeName).charAt(1) : 0;
		for (int j = 0; j < values.length; j++) {
			char kind = element;
			String where = new String(node.id) + "[" + j + "]";
			if (node.form == ImmutableNode.OBJECT) {
				FieldInfo field = fieldOf(type, node.names[j]);
				if (field == null) {
					context.reporter.report(new ClassFormatErrors().noSuchField(node.names[j].toCharArray(), node.file + ": " + new String(node.id)));
					return false;
				}
				// The field's kind is the first char of its descriptor.
				kind = field.descriptor[0];
				where = new String(node.id) + "." + node.names[j];
			}
			if (!fits(values[j], kind, candidates)) {
				context.reporter.report(new ClassFormatErrors().parseError(node.file + ": " + where + " = " + values[j]));
				return false;
			}
		}
		return true;
	}

	/** A reference takes a string, null or an id; a number type a number; a boolean true or false. */
	public boolean fits(String value, char kind, ObjectTable candidates) {
		if (kind == 'L' || kind == '[') {
			// A quoted string fits any reference kind, whatever the field's class.
			return value.equals("null") || isString(value) || candidates.get(context.classPool.intern(value.toCharArray())) != null;
		}
		if (value.equals("true") || value.equals("false")) {
			// true and false fit only a boolean. A boolean also takes a whole number, which passes
			// parseLong below.
			return kind == 'Z';
		}
		try {
			if (kind == 'F' || kind == 'D') {
				Double.parseDouble(value);
			} else {
				// Only the syntax is checked, not the range: "300" fits a byte, and writeValue
				// keeps its low byte, 44.
				Long.parseLong(value);
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Registers a class after its superclasses, so each record can name its superclass's index. */
	public void register(LoadedClass type) {
		// Recursion reaches the root class first, so supertypes are always registered before their
		// subclasses.
		if (type.superclass != null) {
			register(type.superclass);
		}
		writer.register(type);
	}

	// ----------------------------------------------  Pool (update)

	/** Places each entry's object after the bootstrap object, in the order of the table. */
	@Override
	public void layoutTail() {
		// Rounds up to a multiple of 4, e.g. 13 gives 16. Every entrySize is a multiple of 4, so
		// every offset stays aligned.
		int at = (tailOffset + 3) & ~3;
		Object[] keys = table.keys();
		for (int i = 0; i < keys.length; i++) {
			ImmutableEntry entry = (ImmutableEntry) table.get(keys[i]);
			entry.offset = at;
			at += entrySize(entry);
		}
		tailOffset = at;
	}

	/** The entries array slot: a reference to the value, whose index the object will carry. */
	@Override
	public void writeEntry(Object entry, ResourceHandle rodataHandle, int workingSize) {
		ImmutableEntry e = (ImmutableEntry) entry;
		// A class object is referenced through its class; other entries through their own handle.
		Reference ref = e.node.form == ImmutableNode.CLASS ? new KeyRef(e.node.target) : new HandleRef(e);
		engine.emit(ref, rodataHandle, workingSize);
		// index is the 4 bytes that emit has just written, read in the target's byte order.
		// writeObject and writeValue use it, so their output is right only after this has run for
		// each entry they touch.
		e.index = ByteBuffer.wrap(rodataHandle.buffer, workingSize, 4).order(context.getByteOrder()).getInt();
	}

	/** The zero-filled area and the bootstrap object, then the entries' objects. */
	@Override
	public void writePadding(ResourceHandle rodataHandle) {
		super.writePadding(rodataHandle);
		Object[] keys = table.keys();
		for (int i = 0; i < keys.length; i++) {
			writeObject(rodataHandle, (ImmutableEntry) table.get(keys[i]));
		}
	}

	public void writeObject(ResourceHandle handle, ImmutableEntry entry) {
		ImmutableNode node = entry.node;
		String[] values = node.values;
		// Header: the entry's index at its offset.
		handle.writeInt(entry.offset, entry.index);
		if (node.form == ImmutableNode.OBJECT) {
			LoadedClass type = (LoadedClass) entry.descriptor.type;
			for (int j = values.length; --j >= 0;) {
				FieldInfo field = fieldOf(type, node.names[j]);
				// Fields follow the header in 4-byte slots, e.g. slot 2 at offset + 12.
				writeValue(handle, entry.offset + 4 + field.slot * 4, values[j], field.descriptor[0]);
			}
		} else if (node.form == ImmutableNode.ARRAY) {
			// An array's header is its index, then its length; elements start at offset + 8.
			handle.writeInt(entry.offset + 4, values.length);
			char element = descriptorOf(node.typeName).charAt(1);
			int size = sizeOf(element);
			for (int j = values.length; --j >= 0;) {
				writeValue(handle, entry.offset + 8 + j * size, values[j], element);
			}
		}
	}

	public void writeValue(ResourceHandle handle, int at, String value, char kind) {
		// A quoted value is written as a string before its kind is looked at.
		if (isString(value)) {
			NamedSymbol symbol = stringSymbol(value);
			// The symbol must have been placed by now; -1 means it has no position.
			if (symbol.position == -1)
				throw new NumericError().withNumber(33);
			handle.writeInt(at, symbol.position);
			// The relocation lets the symbol's position be adjusted when it moves.
			emitter.addRelocation(at, emitter.symbolRelocation);
		} else if (kind == 'L' || kind == '[') {
			// null stays 0; an id gives the index of its entry
			ImmutableEntry target = value.equals("null") ? null : (ImmutableEntry) table.get(context.classPool.intern(value.toCharArray()));
			handle.writeInt(at, target == null ? 0 : target.index);
		} else {
			long bits;
			if (kind == 'F') {
				bits = Float.floatToIntBits(Float.parseFloat(value));
			} else if (kind == 'D') {
				bits = Double.doubleToLongBits(Double.parseDouble(value));
			} else {
				// true is 1 and false is 0; a char is given as its number.
				bits = value.equals("true") ? 1 : value.equals("false") ? 0 : Long.parseLong(value);
			}
			int size = sizeOf(kind);
			boolean big = context.getByteOrder() == ByteOrder.BIG_ENDIAN;
			// An 8-byte value is split into two ints: the high one first on a big-endian target,
			// e.g. long 1 little-endian gives 1 at at and 0 at at + 4.
			if (size == 8) {
				handle.writeInt(at, (int) (big ? bits >>> 32 : bits));
				handle.writeInt(at + 4, (int) (big ? bits : bits >>> 32));
			} else if (size == 4) {
				handle.writeInt(at, (int) bits);
			} else {
				for (int b = size; --b >= 0;) {
					// Byte b of the value goes to at + b little-endian, at + size - 1 - b
					// big-endian: the short 0x0102 big-endian gives 01 02.
					handle.writeByte(at + (big ? size - 1 - b : b), (byte) (bits >> (8 * b)));
				}
			}
		}
	}

	// ----------------------------------------------  Names and sizes

	@Override
	public String entryName(Object entry) {
		return new String(((ImmutableEntry) entry).node.id);
	}

	/** Bytes of the entry's object in the pool: its header, then its field slots or elements. */
	@Override
	public int entrySize(Object entry) {
		ImmutableEntry e = (ImmutableEntry) entry;
		ImmutableNode node = e.node;
		if (node.form == ImmutableNode.OBJECT) {
			// The header, then 4 bytes per slot: 3 slots give 16.
			return 4 + ((LoadedClass) e.descriptor.type).fieldSlotCount * 4;
		}
		if (node.form == ImmutableNode.ARRAY) {
			// Rounded up to 4: a short[] of 3 gives (8 + 6 + 3) & ~3 = 16.
			return (8 + node.values.length * sizeOf(descriptorOf(node.typeName).charAt(1)) + 3) & ~3;
		}
		// A class object has only its header.
		return 4;
	}

	public static int sizeOf(char kind) {
		return TypeDescriptors.typeCodeByteSize(TypeDescriptors.descriptorToTypeCode(new char[] {kind}));
	}

	/** "a.b.C" gives "a/b/C", "a.b.C[]" "[La/b/C;", "int[][]" "[[I". */
	public static String descriptorOf(String dotted) {
		int dims = 0;
		String base = dotted.trim();
		while (base.endsWith("[]")) {
			dims++;
			base = base.substring(0, base.length() - 2);
		}
		if (dims == 0) {
			return base.replace('.', '/');
		}
		// Pairs of name and descriptor code, read two at a time below.
		String[] primitives = {"boolean", "Z", "byte", "B", "char", "C", "short", "S", "int", "I", "long", "J", "float", "F", "double", "D"};
		String element = "L" + base.replace('.', '/') + ";";
		for (int i = 0; i < primitives.length; i += 2) {
			if (primitives[i].equals(base)) {
				// Only an array's base is mapped, so a bare "int" comes back as "int".
				element = primitives[i + 1];
			}
		}
		return "[".repeat(dims) + element;
	}

	public FieldInfo fieldOf(LoadedClass type, String name) {
		return type.findField(context.getSymbolTable().intern(name.toCharArray(), 0, name.length()));
	}

	public static boolean isString(String value) {
		// At least two chars, so a lone quote is not a string; splitElements always closes quotes.
		return value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"';
	}

	/** The symbol of a "quoted" value's text. */
	public NamedSymbol stringSymbol(String value) {
		// The quotes are stripped; `""` gives an empty text.
		return context.classPool.intern(value.substring(1, value.length() - 1).toCharArray());
	}
}
