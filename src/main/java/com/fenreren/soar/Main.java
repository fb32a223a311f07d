package com.fenreren.soar;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.parser.ManifestParser;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.ErrorPrinter;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Starts the linker: reads the options, then runs each part on them.
 */
public class Main {

	public static void main(String[] args) {
		System.exit(run(args, System.err).reporter.hasErrors() ? 1 : 0);
	}

	/**
	 * Runs the linker with the given command line, printing to out; the context's reporter tells
	 * whether a fatal error was reported.
	 */
	public static AnalysisContext run(String[] args, PrintStream out) {
		Options options = new Options();
		AnalysisContext context = new AnalysisContext(options, out);
		readOptions(args, options, context.reporter);
		context.reporter.verbose = options.verbose;
		if (context.reporter.hasErrors()) {
			return context;
		}
		if (options.manifestPath != null) {
			ManifestParser parser = new ManifestParser(context.getSymbolTable(), context.getErrorList());
			if (parser.parse(options.manifestPath)) {
				for (Bundle bundle : parser.bundles) {
					context.trace(bundle + Arrays.toString(bundle.exports) + Arrays.toString(bundle.imports));
				}
			}
		}
		return context;
	}

	private static void readOptions(String[] args, Options options, ErrorPrinter errors) {
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equals("--trace")) {
				options.trace = true;
			} else if (option.equals("--verbose")) {
				options.verbose = true;
			} else if (option.equals("--manifest")) {
				options.manifestPath = file(option, ++i < args.length ? args[i] : null, errors);
			} else {
				errors.report(new ClassFormatErrors().unknownOption(option));
			}
		}
	}

	/** The value of an option naming an existing file, or null after reporting why not. */
	private static String file(String option, String value, ErrorPrinter errors) {
		if (value == null) {
			errors.report(new ClassFormatErrors().missingOption(option));
		} else if (!new File(value).exists()) {
			errors.report(new ClassFormatErrors().optionNotFound(option, value));
		} else if (new File(value).isDirectory()) {
			errors.report(new ClassFormatErrors().optionIsDirectory(option, value));
		} else {
			return value;
		}
		return null;
	}
}
