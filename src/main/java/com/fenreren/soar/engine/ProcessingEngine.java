package com.fenreren.soar.engine;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;

/**
 * Code generator that visits every loaded class of the context before
 * finishing the pass.
 * 
 */
public class ProcessingEngine extends CodeGenerator {

	/**
	 * Creates a new engine.
	 * 
	 */
	public ProcessingEngine(AnalysisContext context, AbstractEngine engine) {
		super(context, engine);
	}

	/**
	 * Visits all loaded classes, then marks everything as visited.
	 */
	@Override
	public void generate() {
		// Roots and their classes are walked from the last to the first.
		Attribute[] roots = context.attributes;
		for (int ii = roots.length; --ii >= 0;) {
			Object[] mains = roots[ii].getCachedTypes();
			for (int jj = mains.length; --jj >= 0;) {
				((LoadedClass) mains[jj]).accept(this);
			}
		}
		// Runs only after every root class has been visited.
		markAllVisited();
	}

	@Override
	public void visitShallow(LoadedClass type) {
		// Shallow visits are promoted to full ones, so no loaded class is ever only partly
		// processed.
		visitFull(type);
	}

	@Override
	public void visitMethodInfo(MethodInfo method) {
		// Excluded methods are neither laid out nor linked.
		if (method.isInternal()) {
			return;
		}

		addToLayout(method);
		// Only methods that can be overridden are linked.
		if (method.isOverridable()) {
			method.link();
		}
	}
}
