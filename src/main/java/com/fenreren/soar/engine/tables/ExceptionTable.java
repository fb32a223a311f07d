package com.fenreren.soar.engine.tables;

import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * The exception handlers of the selected methods: per method with handlers, each handler's
 * start, end, handler pc and caught type index (-1 for any).
 */
public class ExceptionTable extends MethodRecords {

	public ExceptionTable(AbstractEngine engine) {
		// Each entry is four ints, so 16 bytes.
		super(engine, ClassEmitter.HANDLERS_SECTION, 16);
	}

	@Override
	protected int count(MethodInfo method) {
		return method.exceptionCount;
	}

	@Override
	protected void writeEntry(ResourceHandle out, int at, MethodInfo m, int h) {
		LoadedClass caught = m.getExceptionType(h);
		out.writeInt(at, m.getExceptionStartPc(h));
		out.writeInt(at + 4, m.getExceptionEndPc(h));
		out.writeInt(at + 8, m.getExceptionHandlerPc(h));
		// A handler with no caught type catches everything and is written as -1.
		out.writeInt(at + 12, caught == null ? -1 : caught.getIndex());
	}
}
