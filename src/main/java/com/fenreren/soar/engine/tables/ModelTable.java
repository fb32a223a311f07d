package com.fenreren.soar.engine.tables;

import com.base.util.ObjectTable;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.analysis.ClassTable;
import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.image.ImageAttribute;
import com.fenreren.soar.image.ImageClass;
import com.fenreren.soar.linker.emit.ClassEmitter;

import ist.image.io.ByteOutput;

/**
 * The model of the image, which a later run reloads to link on top of it (classfile.ImageLoader
 * through reader.ImageFileReader): the types of the image, with the types they name (superclass,
 * interfaces, element type, declared exceptions), their loaders, fields and methods. Written in
 * its own section, in the target's byte order; a name is its length and its modified UTF-8 bytes:
 * <pre>
 * signature (ClassTable.SIGNATURE), level (one more than the image loaded under it, else 1)
 * target: big-endian byte, parameter words limit, locals limit
 * loader count; per loader: name (its mangling prefix), type (ImageAttribute), parent index, sealed byte
 * index of the main loader (-1 for none)
 * class count; per class: loader index, name (a descriptor, or the name of an array), kind
 *   (ImageClass), access flags, extra flags, superclass index (-1 for none), interface count and
 *   indexes, instance size, static size, instance and static reference field counts,
 *   six field groups (instance, then the static byte, char, int, long, object groups): count,
 *   per field: name, descriptor, access flags, index, slot, constant index;
 *   method count, per method: name, descriptor, access flags, slot in the method table (-1 for
 *   none), count and indexes of its declared exceptions;
 *   method table (the selected virtual methods, inherited first): count, per slot name, descriptor
 * </pre>
 */
public class ModelTable implements Lifecycle {

	/** The section of the model, after the debug section. */
	public static final int SECTION = ClassEmitter.MODEL_SECTION;

	private final AbstractEngine engine;
	private LoadedClass[] classes;
	private int count;
	private ObjectTable indexes;
	private Attribute[] loaders;
	private int loaderCount;
	private ObjectTable tables;

	public ModelTable(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void update() {
		// The collection is rebuilt on every update.
		collect();
		AnalysisContext context = engine.context;
		ByteOutput out = new ByteOutput(4096, 4096);
		// The model is written in the target's byte order.
		out.bigEndian = context.platform.bigEndian;
		out.writeInt(ClassTable.SIGNATURE);
		out.writeInt(context.classTable.level + 1);
		out.write(context.platform.bigEndian ? 1 : 0);
		out.writeInt(context.platform.limits.maxParamWords);
		out.writeInt(context.platform.limits.maxLocalsCount);
		out.writeInt(loaderCount);
		int main = -1;
		for (int i = 0; i < loaderCount; i++) {
			Attribute loader = loaders[i];
			StringBuffer name = new StringBuffer();
			loader.appendName(name);
			writeName(out, name.toString().toCharArray());
			// The system loader is the main loader; every other loader is sealed.
			boolean isMain = loader == context.systemLoader;
			if (isMain) {
				main = i;
			}
			out.writeInt(isMain ? ImageAttribute.MAIN : ImageAttribute.OTHER);
			// The parent is collected after its child, so the index is always found; a null parent
			// is -1.
			out.writeInt(loaderIndex(loader.getParent()));
			out.write(isMain ? 0 : 1);
		}
		out.writeInt(main);
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			writeClass(out, classes[i]);
		}
		// Only the bytes written are kept, not the whole buffer.
		byte[] bytes = new byte[out.size()];
		System.arraycopy(out.bytes, 0, bytes, 0, bytes.length);
		engine.emitter.createLabel(SECTION, 0, 4, bytes);
	}

	/** The types of the image and those they name, each with its loader and the loader's parents. */
	private void collect() {
		classes = new LoadedClass[16];
		count = 0;
		indexes = new ObjectTable();
		loaders = new Attribute[4];
		loaderCount = 0;
		tables = new ObjectTable();
		ClassLayoutBuilder layout = engine.layoutBuilder;
		// keyCount is the last index, so the bound is inclusive.
		for (int i = 0; i <= layout.keyCount; i++) {
			add(layout.keys[i]);
		}
		// the list grows while it is walked
		for (int i = 0; i < count; i++) {
			LoadedClass type = classes[i];
			add(type.superclass);
			LoadedClass[] interfaces = type.resolvedInterfaces;
			for (int j = 0; interfaces != null && j < interfaces.length; j++) {
				add(interfaces[j]);
			}
			if (type.isArray()) {
				add(((ArrayClassInfo) type).getElementType());
			}
			MethodInfo[] methods = type.methods;
			for (int m = 0; methods != null && m < methods.length; m++) {
				// classCount is the index of the last declared exception, so the bound is
				// inclusive.
				for (int j = 0; j <= methods[m].classCount; j++) {
					add(methods[m].classes[j]);
				}
			}
			// The walk stops at the first loader already listed, whose parents are listed too.
			for (Attribute loader = type.loader; loader != null && loaderIndex(loader) < 0; loader = loader.getParent()) {
				if (loaderCount == loaders.length) {
					System.arraycopy(loaders, 0, loaders = new Attribute[loaderCount * 2], 0, loaderCount);
				}
				loaders[loaderCount++] = loader;
			}
		}
	}

	private void add(LoadedClass type) {
		// Each type is added once; null, such as the missing superclass of a root type, is
		// skipped.
		if (type == null || indexes.get(type) != null) {
			return;
		}
		if (count == classes.length) {
			System.arraycopy(classes, 0, classes = new LoadedClass[count * 2], 0, count);
		}
		// The index is the class's place in the written list.
		indexes.put(type, Integer.valueOf(count));
		classes[count++] = type;
	}

	private int indexOf(LoadedClass type) {
		// Every type named by a collected class is itself collected, so the lookup finds it.
		return type == null ? -1 : ((Integer) indexes.get(type)).intValue();
	}

	private int loaderIndex(Attribute loader) {
		for (int i = loaderCount; --i >= 0;) {
			if (loaders[i] == loader) {
				return i;
			}
		}
		return -1;
	}

	private void writeClass(ByteOutput out, LoadedClass type) {
		out.writeInt(loaderIndex(type.loader));
		if (type.isArray()) {
			writeName(out, type.name);
		} else {
			// A class name becomes a descriptor: "a/b/C" is written as "La/b/C;".
			char[] descriptor = new char[type.name.length + 2];
			descriptor[0] = 'L';
			System.arraycopy(type.name, 0, descriptor, 1, type.name.length);
			descriptor[descriptor.length - 1] = ';';
			writeName(out, descriptor);
		}
		out.writeInt(type.isArray() ? ImageClass.ARRAY : type.isInterface() ? ImageClass.INTERFACE : ImageClass.CLASS);
		out.writeInt(type.accessFlags);
		out.writeInt(type.flagsExtra);
		out.writeInt(indexOf(type.superclass));
		LoadedClass[] interfaces = type.resolvedInterfaces == null ? new LoadedClass[0] : type.resolvedInterfaces;
		out.writeInt(interfaces.length);
		for (int i = 0; i < interfaces.length; i++) {
			out.writeInt(indexOf(interfaces[i]));
		}
		// The instance size is the slot count times 4: 5 slots give 20 bytes.
		out.writeInt(type.fieldSlotCount * 4);
		out.writeInt(staticSize(type));
		int instanceRefs = 0;
		// Inherited fields occupy instance slots too, so the references of every superclass are
		// counted.
		for (LoadedClass c = type; c != null; c = c.superclass) {
			instanceRefs += references(c.fields);
		}
		out.writeInt(instanceRefs);
		// Static references come only from the object group.
		out.writeInt(references(type.objectFields));
		// The group order is part of the format and must match the reader.
		FieldInfo[][] groups = {type.fields, type.byteFields, type.charFields, type.intFields, type.longFields, type.objectFields};
		for (int g = 0; g < groups.length; g++) {
			// A missing group is written as count 0.
			FieldInfo[] fields = groups[g] == null ? new FieldInfo[0] : groups[g];
			out.writeInt(fields.length);
			for (int i = 0; i < fields.length; i++) {
				writeName(out, fields[i].name);
				writeName(out, fields[i].descriptor);
				out.writeInt(fields[i].accessFlags);
				out.writeInt(fields[i].extraFlags);
				out.writeInt(fields[i].slot);
				out.writeInt(fields[i].constantValueIndex);
			}
		}
		MethodInfo[] table = table(type);
		MethodInfo[] methods = type.methods == null ? new MethodInfo[0] : type.methods;
		out.writeInt(methods.length);
		for (int i = 0; i < methods.length; i++) {
			MethodInfo method = methods[i];
			writeName(out, method.name);
			writeName(out, method.descriptor);
			out.writeInt(method.accessFlags);
			// The slot is -1 when the method is not in the table: not selected, or not
			// overridable.
			int slot = table.length;
			while (--slot >= 0 && table[slot] != method) {
			}
			out.writeInt(slot);
			// The count is one more than classCount, the last index.
			out.writeInt(method.classCount + 1);
			for (int j = 0; j <= method.classCount; j++) {
				out.writeInt(indexOf(method.classes[j]));
			}
		}
		out.writeInt(table.length);
		for (int i = 0; i < table.length; i++) {
			writeName(out, table[i].name);
			writeName(out, table[i].descriptor);
		}
	}

	private static int references(FieldInfo[] fields) {
		int n = 0;
		for (int i = fields == null ? 0 : fields.length; --i >= 0;) {
			if (fields[i].isReference) {
				n++;
			}
		}
		return n;
	}

	/** The size of the static fields, rounded up to a word, as in the types section. */
	private static int staticSize(LoadedClass type) {
		int size = 0;
		FieldInfo[][] groups = {type.byteFields, type.charFields, type.intFields, type.longFields, type.objectFields};
		// The fields of every static group are summed, each by its own size.
		for (int g = groups.length; --g >= 0;) {
			for (int i = groups[g] == null ? 0 : groups[g].length; --i >= 0;) {
				size += groups[g][i].size;
			}
		}
		// The total is rounded up to a word: 6 bytes become 8.
		return (size + 3) & ~3;
	}

	/**
	 * The method table of a type: the selected virtual methods of its superclass (none for an
	 * interface), where the type's own ones replace those they override, then its other ones.
	 */
	private MethodInfo[] table(LoadedClass type) {
		// Each type's table is built once and shared by its subclasses.
		MethodInfo[] table = (MethodInfo[]) tables.get(type);
		if (table != null) {
			return table;
		}
		// Interfaces and types with no superclass start with an empty table.
		MethodInfo[] inherited = type.isInterface() || type.superclass == null ? new MethodInfo[0] : table(type.superclass);
		MethodInfo[] methods = type.methods == null ? new MethodInfo[0] : type.methods;
		// This is an upper bound; the table is trimmed once the overrides are known.
		table = new MethodInfo[inherited.length + methods.length];
		System.arraycopy(inherited, 0, table, 0, inherited.length);
		int length = inherited.length;
		for (int i = 0; i < methods.length; i++) {
			MethodInfo method = methods[i];
			// Only selected, overridable methods take a slot.
			if (method.visited && method.isOverridable()) {
				int slot = length;
				// names are interned, so == compares them
				while (--slot >= 0 && (table[slot].name != method.name || table[slot].descriptor != method.descriptor)) {
				}
				// An override replaces the inherited method in its slot, so subclasses keep the
				// slot numbers of their superclass; any other method is appended.
				table[slot < 0 ? length++ : slot] = method;
			}
		}
		// The table is trimmed to the slots in use.
		System.arraycopy(table, 0, table = new MethodInfo[length], 0, length);
		tables.put(type, table);
		return table;
	}

	/** The length, then the modified UTF-8 bytes of the name (as in class files). */
	static void writeName(ByteOutput out, char[] name) {
		int length = 0;
		for (int i = 0; i < name.length; i++) {
			char c = name[i];
			// Char 0 takes 2 bytes, so no zero byte is ever written; chars outside the BMP arrive
			// as two surrogates, 3 bytes each.
			length += c != 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
		}
		// The length counts bytes, not chars.
		out.writeInt(length);
		for (int i = 0; i < name.length; i++) {
			char c = name[i];
			if (c != 0 && c < 0x80) {
				out.write(c);
			} else if (c < 0x800) {
				// Two bytes for chars below 0x800: 0xE9 is written as 0xC3 0xA9.
				out.write(0xC0 | c >> 6);
				out.write(0x80 | c & 0x3F);
			} else {
				out.write(0xE0 | c >> 12);
				out.write(0x80 | c >> 6 & 0x3F);
				out.write(0x80 | c & 0x3F);
			}
		}
	}
}
