package com.fenreren.soar.engine.tables;

import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * The exception handlers of the selected methods: per method with handlers, the position of its
 * key, the handler count, then each handler's start, end, handler pc and caught type index (-1
 * for any).
 */
public class ExceptionTable implements Lifecycle {

	private final AbstractEngine engine;
	private int size;

	public ExceptionTable(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
		MainUnit code = engine.mainUnit;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			if (code.methods[i].exceptionCount > 0) {
				engine.context.classPool.intern(code.methods[i].getKey().toCharArray()).visited = true;
			}
		}
	}

	@Override
	public void reset() {
		MainUnit code = engine.mainUnit;
		size = 0;
		for (int i = code.lastIndex + 1; --i >= 0;) {
			if (code.methods[i].exceptionCount > 0) {
				size += 8 + 16 * code.methods[i].exceptionCount;
			}
		}
	}

	@Override
	public void update() {
		MainUnit code = engine.mainUnit;
		ClassEmitter emitter = engine.emitter;
		ResourceHandle out = new ResourceHandle(0, size, engine.context.getByteOrder(), true);
		int at = 0;
		for (int i = 0; i <= code.lastIndex; i++) {
			MethodInfo m = code.methods[i];
			if (m.exceptionCount > 0) {
				out.writeInt(at, engine.context.classPool.intern(m.getKey().toCharArray()).position);
				emitter.addRelocation(at, emitter.symbolRelocation);
				out.writeInt(at + 4, m.exceptionCount);
				at += 8;
				for (int h = 0; h < m.exceptionCount; h++) {
					LoadedClass caught = m.getExceptionType(h);
					out.writeInt(at, m.getExceptionStartPc(h));
					out.writeInt(at + 4, m.getExceptionEndPc(h));
					out.writeInt(at + 8, m.getExceptionHandlerPc(h));
					out.writeInt(at + 12, caught == null ? -1 : caught.getIndex());
					at += 16;
				}
			}
		}
		emitter.createLabel(ClassEmitter.HANDLERS_SECTION, 0, 4, out.buffer);
	}
}
