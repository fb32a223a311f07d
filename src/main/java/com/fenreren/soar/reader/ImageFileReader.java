package com.fenreren.soar.reader;

import java.nio.charset.StandardCharsets;

import com.common.util.CharPool;
import com.fenreren.soar.analysis.ClassTable;
import com.fenreren.soar.analysis.Platform;
import com.fenreren.soar.classfile.ImageData;
import com.fenreren.soar.image.ImageAttribute;
import com.fenreren.soar.image.ImageClass;
import com.fenreren.soar.image.ImageField;
import com.fenreren.soar.image.ImageMethod;
import com.fenreren.soar.image.ImageRef;
import com.fenreren.soar.image.ref.AddressRef;

/**
 * Reads an image file back into the model of the image. The file is what ist.image.io.ImageEncoder
 * wrote (table count; units: kind, name, data, relocations; symbols), in the target's byte order;
 * the model is the data of its "model" unit (its format: engine.tables.ModelTable). A file that
 * does not have that shape, or a model with an index or a kind out of range, is not an image.
 */
public class ImageFileReader {

	/** The unit of an image that holds its model. */
	public static final String MODEL_UNIT = "model";

	private final boolean bigEndian;
	private final CharPool pool;
	private byte[] data;
	private int at, end;

	public ImageFileReader(boolean bigEndian, CharPool pool) {
		this.bigEndian = bigEndian;
		this.pool = pool;
	}

	/**
	 * The model of the image; its signature is 0 when the image holds no model.
	 *
	 * @throws ReaderException when the bytes are not an image
	 */
	public ImageData read(byte[] file) throws ReaderException {
		data = file;
		at = 0;
		end = file.length;
		// The leading table count is not used.
		readInt();
		int modelStart = -1, modelEnd = -1;
		// a unit takes at least its kind and three counts
		for (int units = count(13); --units >= 0;) {
			// Skips the kind.
			at++;
			String name = new String(bytes(), StandardCharsets.UTF_8);
			int length = count(1);
			if (name.equals(MODEL_UNIT)) {
				// If several units are named "model", the last one wins.
				modelStart = at;
				modelEnd = at + length;
			}
			// count(1) bounds the length by the bytes left, so this skip stays within the data.
			at += length;
			// (count moves at before the skip is added)
			int relocations = count(8);
			at += 8 * relocations;
		}
		// A symbol is a 4-byte name count plus two ints: 12 bytes.
		for (int symbols = count(12); --symbols >= 0;) {
			bytes();
			readInt();
			readInt();
		}
		// The file must end exactly after the symbols.
		if (at != end) {
			throw new ReaderException((end - at) + " bytes after the symbols");
		}
		ImageData image = new ImageData();
		// Without a model unit, the signature stays 0.
		if (modelStart >= 0) {
			// end narrows to the unit, so the model cannot read past its data.
			at = modelStart;
			end = modelEnd;
			readModel(image);
		}
		return image;
	}

	private void readModel(ImageData image) throws ReaderException {
		image.signature = readInt();
		if (image.signature != ClassTable.SIGNATURE) {
			// another format: the loader reports it as incompatible
			return;
		}
		image.level = readInt();
		Platform target = new Platform();
		// Any nonzero byte means true.
		target.bigEndian = readByte() != 0;
		target.limits.maxParamWords = readInt();
		target.limits.maxLocalsCount = readInt();
		image.configuration = target;
		// Name count, type, parent and sealed byte make at least 13 bytes.
		ImageAttribute[] attributes = new ImageAttribute[count(13)];
		for (int i = 0; i < attributes.length; i++) {
			ImageAttribute attribute = attributes[i] = new ImageAttribute();
			byte[] name = bytes();
			attribute.name = pool.decode(name, 0, name.length);
			attribute.type = readInt();
			// -1 is a loader without a parent.
			attribute.parentIndex = index(attributes.length, true);
			attribute.sealed = readByte() != 0;
		}
		image.attributes = attributes;
		for (int i = 0; i < attributes.length; i++) {
			// a chain of parents ends within as many steps as there are loaders
			int parent = attributes[i].parentIndex;
			// Without a cycle, a chain of n loaders ends within n steps, so a parent still found
			// after n steps lies on a cycle.
			for (int steps = attributes.length; parent >= 0 && --steps >= 0;) {
				parent = attributes[parent].parentIndex;
			}
			if (parent >= 0) {
				throw new ReaderException("loader " + i + " is its own ancestor");
			}
		}
		int main = index(attributes.length, true);
		image.mainAttribute = main < 0 ? null : attributes[main];
		ImageClass[] classes = new ImageClass[count(4)];
		for (int i = classes.length; --i >= 0;) {
			classes[i] = new ImageClass();
		}
		for (int i = 0; i < classes.length; i++) {
			ImageClass type = classes[i];
			// Every class has an owner; -1 is refused.
			type.owner = attributes[index(attributes.length, false)];
			type.name = bytes();
			type.kind = readInt();
			// The name is checked against the kind before anything else is read.
			if (!named(type)) {
				throw new ReaderException("class " + i + " of kind " + type.kind + " named " + type);
			}
			type.flags = readInt();
			type.typeFlags = readInt();
			// Only the superclass may be -1; interface indexes must name a class.
			type.superclass = ref(classes.length, true);
			type.interfaces = refs(classes.length);
			type.instanceSize = readInt();
			type.staticSize = readInt();
			type.instanceRefs = readInt();
			type.staticRefs = readInt();
			type.instanceFields = fields();
			type.byteFields = fields();
			type.charFields = fields();
			type.intFields = fields();
			type.longFields = fields();
			type.objectFields = fields();
			// 16 is a lower bound per method: two byte-array counts, flags and vtable index.
			type.methods = new ImageMethod[count(16)];
			for (int m = 0; m < type.methods.length; m++) {
				ImageMethod method = type.methods[m] = new ImageMethod();
				method.name = bytes();
				method.descriptor = bytes();
				method.flags = readInt();
				method.vtableIndex = readInt();
				method.enclosedRefs = refs(classes.length);
			}
			// Each slot holds two byte-array counts: 8 bytes.
			int slots = count(8);
			type.methodNames = new byte[slots][];
			type.methodTypes = new byte[slots][];
			for (int s = 0; s < slots; s++) {
				type.methodNames[s] = bytes();
				type.methodTypes[s] = bytes();
			}
		}
		image.nodes = classes;
		if (at != end) {
			throw new ReaderException((end - at) + " bytes after the classes");
		}
		// All zero to start: every class unchecked.
		byte[] states = new byte[classes.length];
		for (int i = 0; i < classes.length; i++) {
			checkSupertypes(classes, i, states);
		}
	}

	/**
	 * Checks that no class is its own supertype, which would make the loading of its supertypes
	 * endless: states are 0 unchecked, 1 being checked, 2 checked.
	 */
	private static void checkSupertypes(ImageClass[] classes, int index, byte[] states) throws ReaderException {
		if (states[index] == 2) {
			return;
		}
		// Meeting a class that is still being checked means its supertypes lead back to it.
		if (states[index] == 1) {
			throw new ReaderException("class " + classes[index] + " is its own supertype");
		}
		states[index] = 1;
		ImageClass type = classes[index];
		if (type.superclass != null) {
			// address holds the class's index, which ref has already bounded.
			checkSupertypes(classes, type.superclass.address, states);
		}
		for (int i = 0; i < type.interfaces.length; i++) {
			checkSupertypes(classes, type.interfaces[i].address, states);
		}
		states[index] = 2;
	}

	/** True when the name fits the kind: "L...;" for a class or an interface, "[..." for an array. */
	private static boolean named(ImageClass type) {
		byte[] name = type.name;
		int n = name.length;
		if (type.kind == ImageClass.ARRAY) {
			// "[I" passes; a "[L" name needs at least 4 bytes and a final ';', as in "[La;".
			return n >= 2 && name[0] == '[' && (name[1] != 'L' || (n >= 4 && name[n - 1] == ';'));
		}
		// "La;" is the shortest class name.
		return (type.kind == ImageClass.CLASS || type.kind == ImageClass.INTERFACE) && n >= 3 && name[0] == 'L' && name[n - 1] == ';';
	}

	private ImageField[] fields() throws ReaderException {
		// Two byte-array counts and four ints make 24 bytes.
		ImageField[] fields = new ImageField[count(24)];
		for (int i = 0; i < fields.length; i++) {
			ImageField field = fields[i] = new ImageField();
			field.name = bytes();
			field.descriptor = bytes();
			if (field.descriptor.length == 0) {
				throw new ReaderException("field without a descriptor");
			}
			field.flags = readInt();
			field.index = readInt();
			field.slot = readInt();
			field.constantIndex = readInt();
		}
		return fields;
	}

	private ImageRef[] refs(int limit) throws ReaderException {
		ImageRef[] refs = new ImageRef[count(4)];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = ref(limit, false);
		}
		return refs;
	}

	/** A reference to one of limit classes, or null for -1 when none is allowed. */
	private ImageRef ref(int limit, boolean none) throws ReaderException {
		int index = index(limit, none);
		return index < 0 ? null : new AddressRef(index);
	}

	private int index(int limit, boolean none) throws ReaderException {
		int index = readInt();
		// -1 passes only when none is allowed; with limit 0 every other index fails.
		if (index >= limit || index < (none ? -1 : 0)) {
			throw new ReaderException("index " + index + " out of 0.." + (limit - 1));
		}
		return index;
	}

	/** A count of items that take at least size bytes each. */
	private int count(int size) throws ReaderException {
		int n = readInt();
		// Dividing avoids overflow in n * size: 20 bytes left with size 8 allow at most 2.
		if (n < 0 || n > (end - at) / size) {
			throw new ReaderException("count " + n + " at " + at + " beyond the data");
		}
		return n;
	}

	private byte[] bytes() throws ReaderException {
		byte[] bytes = new byte[count(1)];
		System.arraycopy(data, at, bytes, 0, bytes.length);
		at += bytes.length;
		return bytes;
	}

	private int readByte() throws ReaderException {
		if (at >= end) {
			throw new ReaderException("data ends at " + at);
		}
		// Signed, so callers compare with 0 rather than 1.
		return data[at++];
	}

	private int readInt() throws ReaderException {
		if (end - at < 4) {
			throw new ReaderException("data ends at " + at);
		}
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Bytes 01 00 00 00 give 1 little-endian and 16777216 big-endian.
			value |= (data[at + i] & 0xFF) << (bigEndian ? 24 - 8 * i : 8 * i);
		}
		at += 4;
		return value;
	}
}
