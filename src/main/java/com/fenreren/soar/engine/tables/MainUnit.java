package com.fenreren.soar.engine.tables;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.MethodReader;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;

/**
 * The code of the image: the methods the walk selects (add marks each visited), written one code
 * unit each, named by the method's key.
 */
public class MainUnit implements Lifecycle {

	public MethodInfo[] methods = new MethodInfo[16];
	/** Index of the last method, -1 when there is none. */
	public int lastIndex = -1;
	public int codeSize;
	private final AbstractEngine engine;

	public MainUnit(AbstractEngine engine) {
		this.engine = engine;
	}

	public void add(MethodInfo method) {
		// Marking as visited makes a second add of the same method do nothing.
		if (method.visited) {
			return;
		}
		method.visited = true;
		// The array doubles when full: 16, then 32.
		if (++lastIndex == methods.length) {
			System.arraycopy(methods, 0, methods = new MethodInfo[lastIndex * 2], 0, lastIndex);
		}
		methods[lastIndex] = method;
	}

	@Override
	public void stop() {
	}

	/** Sizes the code and finds the method with the most argument words. */
	@Override
	public void reset() {
		codeSize = 0;
		// count is only raised here, so a later reset keeps an earlier, larger maximum.
		for (int i = lastIndex + 1; --i >= 0;) {
			MethodInfo m = methods[i];
			// A method whose codeBase is 0 adds no code size and gets no code unit.
			if (m.codeBase != 0) {
				codeSize += m.codeLength;
			}
			int words = m.countArgWords(engine.context);
			// With a strict >, the first method found with the maximum keeps it: the walk is
			// downward, so that is the one with the highest index.
			if (words > engine.resourceType.count) {
				engine.resourceType.count = words;
				engine.resourceType.method = m;
			}
		}
	}

	@Override
	public void update() {
		// Code units follow the order in which methods were selected.
		for (int i = 0; i <= lastIndex; i++) {
			MethodInfo m = methods[i];
			if (m.codeBase != 0) {
				engine.emitter.addCode(m.getKey(), MethodReader.codeOf(engine.context, m));
			}
		}
	}

	/** Prints how many methods and how much code the image holds. */
	public void print() {
		AnalysisContext.logger.log(2, "--> " + (lastIndex + 1) + " methods selected, " + codeSize + " bytes of code");
	}
}
