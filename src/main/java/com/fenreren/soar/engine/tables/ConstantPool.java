package com.fenreren.soar.engine.tables;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.linker.emit.ClassEmitter;

import java.nio.charset.StandardCharsets;

/**
 * The strings section: each selected (visited) symbol of the context's pool, as its length (2
 * bytes) and its UTF-8 bytes, aligned on 4. reset gives each its position, which the tables
 * write where they refer to it.
 */
public class ConstantPool implements Lifecycle {

	private final AbstractEngine engine;
	private NamedSymbol[] strings;
	private int size;

	public ConstantPool(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
	}

	@Override
	public void reset() {
		Object[] all = engine.context.classPool.table.values();
		strings = new NamedSymbol[all.length];
		int n = 0;
		size = 0;
		for (int i = 0; i < all.length; i++) {
			NamedSymbol s = (NamedSymbol) all[i];
			// Only symbols marked visited get a position and bytes.
			if (s.visited) {
				strings[n++] = s;
				// The position is the symbol's byte offset in the strings section.
				s.position = size;
				// Each entry is rounded up to 4 bytes: "abc" takes 2 + 3 = 5 bytes, which round to
				// 8.
				size += (2 + new String(s.name).getBytes(StandardCharsets.UTF_8).length + 3) & ~3;
			}
		}
		// Shrinks the array to the n symbols kept.
		System.arraycopy(strings, 0, strings = new NamedSymbol[n], 0, n);
	}

	@Override
	public void update() {
		AnalysisContext context = engine.context;
		ResourceHandle out = new ResourceHandle(0, size, context.getByteOrder(), true);
		for (int i = 0; i < strings.length; i++) {
			byte[] utf = new String(strings[i].name).getBytes(StandardCharsets.UTF_8);
			int at = strings[i].position;
			// The length is written high byte first whatever the target byte order; only lengths
			// up to 65535 fit in the two bytes.
			out.writeByte(at, (byte) (utf.length >> 8));
			out.writeByte(at + 1, (byte) utf.length);
			System.arraycopy(utf, 0, out.buffer, at + 2, utf.length);
		}
		engine.emitter.createLabel(ClassEmitter.STRINGS_SECTION, 0, 4, out.buffer);
	}
}
