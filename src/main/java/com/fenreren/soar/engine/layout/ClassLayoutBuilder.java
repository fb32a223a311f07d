package com.fenreren.soar.engine.layout;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * The types of the image. The walk registers each class it reaches (which marks it visited and
 * gives it its index); stop lays out one record per type in the types section: the position of
 * its name, its superclass index, its instance size, its static size, then its static data.
 */
public class ClassLayoutBuilder implements Lifecycle {

	/** The bytes of a record before its static data. */
	public static final int HEADER = 16;

	public LoadedClass[] keys = new LoadedClass[16];
	/** Index of the last key, -1 when there is none. */
	public int keyCount = -1;
	private int[] offsets;
	private int size;
	private final AbstractEngine engine;

	public ClassLayoutBuilder(AbstractEngine engine) {
		this.engine = engine;
	}

	public void register(LoadedClass type) {
		// A class registers once; later calls keep its first index.
		if (type.visited) {
			return;
		}
		type.visited = true;
		if (++keyCount == keys.length) {
			System.arraycopy(keys, 0, keys = new LoadedClass[keyCount * 2], 0, keyCount);
		}
		keys[keyCount] = type;
		// The index is its slot in keys, which offsets and the superclass indices in the records
		// also use.
		type.setIndex(keyCount);
	}

	/** Offset of the type's record in the types section. */
	public int offsetOf(LoadedClass type) {
		// Valid only after stop has filled offsets.
		return offsets[type.getIndex()];
	}

	/** Size of the type's record. */
	public int sizeOf(LoadedClass type) {
		return HEADER + staticSize(type);
	}

	private static int staticSize(LoadedClass type) {
		int size = 0;
		// Every static field counts alike; the group order does not change the sum.
		FieldInfo[][] groups = {type.byteFields, type.charFields, type.intFields, type.longFields, type.objectFields};
		for (int g = groups.length; --g >= 0;) {
			for (int i = groups[g].length; --i >= 0;) {
				size += groups[g][i].size;
			}
		}
		// Rounded up to a word: 5 bytes of fields take 8.
		return (size + 3) & ~3;
	}

	@Override
	public void stop() {
		AnalysisContext context = engine.context;
		offsets = new int[keyCount + 1];
		size = 0;
		// Records follow in registration order: records of 16 and 24 bytes put the third at 40.
		for (int i = 0; i <= keyCount; i++) {
			offsets[i] = size;
			size += sizeOf(keys[i]);
			// the names go to the strings section
			context.classPool.intern(keys[i].name).visited = true;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void update() {
		AnalysisContext context = engine.context;
		ClassEmitter emitter = engine.emitter;
		// The buffer starts zeroed, so each record's static data stays zero here.
		ResourceHandle types = new ResourceHandle(0, size, context.getByteOrder(), true);
		for (int i = 0; i <= keyCount; i++) {
			LoadedClass type = keys[i];
			int at = offsets[i];
			// The name's position in the strings section, patched by the symbol relocation added
			// at the same offset.
			types.writeInt(at, context.classPool.intern(type.name).position);
			emitter.addRelocation(at, emitter.symbolRelocation);
			// -1 for a class without a superclass.
			types.writeInt(at + 4, type.superclass == null ? -1 : type.superclass.getIndex());
			// Four bytes per field slot: 3 slots give 12.
			types.writeInt(at + 8, type.fieldSlotCount * 4);
			types.writeInt(at + 12, staticSize(type));
		}
		// The section is handed over whole, after every record is written.
		emitter.createLabel(ClassEmitter.TYPES_SECTION, 0, 4, types.buffer);
	}
}
