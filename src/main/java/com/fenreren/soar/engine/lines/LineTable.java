package com.fenreren.soar.engine.lines;

import com.fenreren.soar.classfile.IntRange;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.engine.tables.MainUnit;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * The line numbers of the selected methods, which the loaders keep when debugging information is
 * written: per method with a table, the position of its key, the entry count, then each entry's
 * pc and line.
 */
public class LineTable implements Lifecycle {

	private final AbstractEngine engine;
	private int size;

	public LineTable(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
		MainUnit code = engine.mainUnit;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			if (code.methods[i].constantRefs != null) {
				engine.context.classPool.intern(code.methods[i].getKey().toCharArray()).visited = true;
			}
		}
	}

	@Override
	public void reset() {
		MainUnit code = engine.mainUnit;
		size = 0;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			if (code.methods[i].constantRefs != null) {
				size += 8 + 8 * code.methods[i].constantRefs.length;
			}
		}
	}

	@Override
	public void update() {
		if (size == 0) {
			return;
		}
		MainUnit code = engine.mainUnit;
		ClassEmitter emitter = engine.emitter;
		ResourceHandle out = new ResourceHandle(0, size, engine.context.getByteOrder(), true);
		int at = 0;
		for (int i = 0; i <= code.lastIndex; i++) {
			MethodInfo m = code.methods[i];
			IntRange[] lines = m.constantRefs;
			if (lines != null) {
				out.writeInt(at, engine.context.classPool.intern(m.getKey().toCharArray()).position);
				emitter.addRelocation(at, emitter.symbolRelocation);
				out.writeInt(at + 4, lines.length);
				at += 8;
				for (int l = 0; l < lines.length; l++) {
					out.writeInt(at, lines[l].start);
					out.writeInt(at + 4, lines[l].end);
					at += 8;
				}
			}
		}
		emitter.createLabel(ClassEmitter.LINES_SECTION, 0, 4, out.buffer);
	}
}
