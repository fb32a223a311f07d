/*
 * Marks every method as outside any stack group: resolveStatus always returns 207 and never looks
 * up a group, and a StackGroupLoaderBase takes the place of the StackGroupLoader that reads
 * stackGroup elements.
 */
package com.fenreren.soar.engine.nativeinterface;

import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.AbstractEngine;

/**
 * Stack group handler for scalar stack.
 *
 */
public class ScalarStackGroupHandler
	extends StackGroupHandler {

	/**
	 * Constructure.
	 * @param aContext the application context
	 */
	public ScalarStackGroupHandler(AnalysisContext aContext, AbstractEngine aHost) {
		super(aContext, aHost);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StackGroupLoaderBase createLoader() {
		// The superclass constructor calls this after it has set context, so context is already
		// assigned here.
		return new StackGroupLoaderBase(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int resolveStatus(MethodInfo aMethodInfo) {
		// 207 is what the superclass returns for a method in no group.
		return 207;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int findIndex(MethodInfo method) {
		// Records no reference into any member set.
		return 0;
	}

}
