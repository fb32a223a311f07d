package com.fenreren.soar.engine.lines;

import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.engine.tables.MethodRecords;
import com.fenreren.soar.linker.emit.ClassEmitter;

/**
 * The line numbers of the selected methods, which the loaders keep when debugging information is
 * written: per method with a table, each entry's pc and line.
 */
public class LineTable extends MethodRecords {

	public LineTable(AbstractEngine engine) {
		// Each entry is two ints, so 8 bytes.
		super(engine, ClassEmitter.LINES_SECTION, 8);
	}

	@Override
	protected int count(MethodInfo method) {
		// A method with no line number table has no record in this section.
		return method.lineNumberTable == null ? 0 : method.lineNumberTable.length;
	}

	@Override
	protected void writeEntry(ResourceHandle out, int at, MethodInfo m, int l) {
		// The entry is the start and end of the table element, in that order.
		out.writeInt(at, m.lineNumberTable[l].start);
		out.writeInt(at + 4, m.lineNumberTable[l].end);
	}
}
