package com.fenreren.soar.engine.tables;

import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * A section with one record per selected method that has entries: the position of the method's
 * key in the strings section, the entry count, then the entries.
 */
public abstract class MethodRecords implements Lifecycle {

	protected final AbstractEngine engine;
	private final int section;
	private final int entrySize;
	private int size;

	protected MethodRecords(AbstractEngine engine, int section, int entrySize) {
		this.engine = engine;
		this.section = section;
		this.entrySize = entrySize;
	}

	/** The method's entry count, 0 when it has no record. */
	protected abstract int count(MethodInfo method);

	protected abstract void writeEntry(ResourceHandle out, int at, MethodInfo method, int entry);

	/** The keys of the methods with records are kept in the strings section. */
	@Override
	public void stop() {
		// This must run before ConstantPool.reset, which gives positions only to visited symbols;
		// position is read from those symbols in update.
		MainUnit code = engine.mainUnit;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			if (count(code.methods[i]) > 0) {
				engine.context.classPool.intern(code.methods[i].getKey().toCharArray()).visited = true;
			}
		}
	}

	@Override
	public void reset() {
		MainUnit code = engine.mainUnit;
		size = 0;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			int n = count(code.methods[i]);
			if (n > 0) {
				// Each record has an 8-byte header (key position and count) before its entries: 3
				// entries of 16 bytes take 8 + 48 = 56 bytes.
				size += 8 + entrySize * n;
			}
		}
	}

	@Override
	public void update() {
		// When no method has entries, no section is created.
		if (size == 0) {
			return;
		}
		MainUnit code = engine.mainUnit;
		ClassEmitter emitter = engine.emitter;
		ResourceHandle out = new ResourceHandle(0, size, engine.context.getByteOrder(), true);
		int at = 0;
		// The same count() as reset, in selection order, so the records fill exactly size bytes.
		for (int i = 0; i <= code.lastIndex; i++) {
			MethodInfo m = code.methods[i];
			int n = count(m);
			if (n > 0) {
				out.writeInt(at, engine.context.classPool.intern(m.getKey().toCharArray()).position);
				// The key position is recorded for relocation with the emitter's symbolRelocation.
				emitter.addRelocation(at, emitter.symbolRelocation);
				out.writeInt(at + 4, n);
				at += 8;
				for (int e = 0; e < n; e++) {
					writeEntry(out, at, m, e);
					at += entrySize;
				}
			}
		}
		emitter.createLabel(section, 0, 4, out.buffer);
	}
}
