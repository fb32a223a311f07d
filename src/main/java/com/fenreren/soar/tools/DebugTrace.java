package com.fenreren.soar.tools;

import com.fenreren.soar.analysis.AnalysisContext;

/**
 * Tells which parts print their debugging tables: all of them while the run traces (--trace).
 */
public final class DebugTrace {

	private DebugTrace() {
	}

	/** True when the tables of the named element (a method, say) are printed. */
	public static boolean isTraced(String name) {
		// The name is not looked at: tracing is on for every element or for none.
		return AnalysisContext.logger != null && AnalysisContext.logger.isTracing();
	}
}
