package com.fenreren.soar.engine.frame;

import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.tables.MainUnit;

/**
 * The frames of the selected methods: count is the most locals one of them uses, method that one.
 */
public class Frame implements Lifecycle {

	public int count;
	public MethodInfo method;
	private final AbstractEngine engine;

	public Frame(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
	}

	@Override
	public void reset() {
		MainUnit code = engine.mainUnit;
		// Runs from the last method down and needs strictly more, so on a tie the highest-index
		// method is kept.
		for (int i = code.lastIndex + 1; --i >= 0;) {
			// count is never cleared, so a later reset can only raise it.
			if (code.methods[i].maxLocals > count) {
				count = code.methods[i].maxLocals;
				method = code.methods[i];
			}
		}
	}

	@Override
	public void update() {
	}
}
