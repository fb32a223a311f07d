package com.fenreren.soar.analysis;

import com.common.util.CharPool;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.Logger;
import com.fenreren.soar.Options;
import com.fenreren.soar.error.ErrorPrinter;

import java.io.PrintStream;

/**
 * The state of one run: its options, its symbol pool and well-known names, and its error reporter.
 */
public class AnalysisContext implements Logger {

	public final Options options;
	public final ErrorPrinter reporter;
	public final BuildConfig buildConfig;
	public final PrintStream out;

	public AnalysisContext(Options options, PrintStream out) {
		this.options = options;
		this.out = out;
		this.buildConfig = new BuildConfig(new CharPool());
		this.reporter = new ErrorPrinter();
		reporter.out = out;
	}

	public CharPool getSymbolTable() {
		return buildConfig.symbolTable;
	}

	public ErrorPrinter getErrorList() {
		return reporter;
	}

	@Override
	public BuildConfig getBuildConfig() {
		return buildConfig;
	}

	@Override
	public void debug(String line) {
		if (options.debug) {
			out.println(line);
		}
	}

	@Override
	public void trace(String line) {
		if (options.trace) {
			out.println(line);
		}
	}
}
