package com.fenreren.soar.engine.layout;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;

/**
 * The offsets of the instance fields of the image's types, as symbols named by each field's
 * offset name: the field's slot times 4.
 */
public class FieldNameSource implements Lifecycle {

	private final AbstractEngine engine;

	public FieldNameSource(AbstractEngine engine) {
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
		ClassLayoutBuilder types = engine.layoutBuilder;
		// keyCount is the index of the last type, not the count, so the bound is inclusive.
		for (int i = 0; i <= types.keyCount; i++) {
			FieldInfo[] fields = types.keys[i].fields;
			for (int f = fields.length; --f >= 0;) {
				// The value is the field's byte offset, 4 bytes per slot: a field in slot 3 gets
				// 12.
				engine.emitter.defineValue(fields[f].offsetName(), fields[f].slot * 4);
			}
		}
	}
}
