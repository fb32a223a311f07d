package com.fenreren.soar;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.classfile.ClassPathLoader;
import com.fenreren.soar.classfile.FlowAnalyzer;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NameResolver;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.code.TreeBuilder;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.walk.ContextVisitor;
import com.fenreren.soar.walk.NodeCounter;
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
		if (options.mainClass != null) {
			try {
				link(context);
			} catch (ClassFormatErrors e) {
				context.reporter.report(e);
			}
		}
		return context;
	}

	/**
	 * Loads the well-known classes and the entry class, then links every class they reach and
	 * checks the members their code refers to.
	 */
	static void link(AnalysisContext context) {
		Options options = context.options;
		BaseClassLoader loader = new BaseClassLoader("system".toCharArray(), null, context);
		loader.addClassLoader(new ClassPathLoader(context, context.getSymbolTable(), options.classPath));
		context.systemLoader = loader;
		loader.loadWellKnownClasses();
		LoadedClass entry = loader.findTypeByName(options.mainClass.replace('.', '/'));
		// Linking a class loads the classes it refers to, which are linked in turn.
		for (int i = 0; i < context.classCount; i++) {
			context.classes[i].link();
		}
		// Once every class is linked, each method gets its blocks and its code tree, which
		// resolves the members it names.
		FlowAnalyzer flow = new FlowAnalyzer();
		TreeBuilder builder = new TreeBuilder(new NameResolver(context), context.reporter);
		ContextVisitor fields = new ContextVisitor(context);
		for (int i = 0; i < context.classCount; i++) {
			LoadedClass type = context.classes[i];
			type.accept(flow);
			for (int m = type.methods.length; --m >= 0;) {
				MethodCode code = type.methods[m].codeReader;
				if (code != null) {
					builder.build(type.methods[m]);
					code.accept(fields);
					if (context.isDebug()) {
						NodeCounter counter = new NodeCounter();
						code.accept(counter);
						context.debug(type.methods[m] + ": " + counter.nodeCount + " nodes");
					}
				}
			}
		}
		loader.loadWellKnownMethods();
		BuildConfig names = context.getBuildConfig();
		MethodInfo main = entry.findDeclaredMethod(names.mainMethodName, names.mainMethodDescriptor);
		if (main == null || !main.isStatic()) {
			context.reporter.report(new ClassFormatErrors().mainMethodMissing(entry.getDottedName()));
		}
		context.entryPoint = main;
	}

	private static void readOptions(String[] args, Options options, ErrorPrinter errors) {
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equals("--trace")) {
				options.trace = true;
			} else if (option.equals("--verbose")) {
				options.verbose = true;
			} else if (option.equals("--debug")) {
				options.debug = true;
			} else if (option.equals("--main")) {
				options.mainClass = ++i < args.length ? args[i] : null;
				if (options.mainClass == null) {
					errors.report(new ClassFormatErrors().missingOption(option));
				}
			} else if (option.equals("--classpath")) {
				String[] paths = (++i < args.length ? args[i] : "").split(File.pathSeparator);
				options.classPath = new String[paths.length];
				for (int p = paths.length; --p >= 0;) {
					options.classPath[p] = path(option, paths[p], errors);
				}
			} else if (option.equals("--manifest")) {
				options.manifestPath = file(option, ++i < args.length ? args[i] : null, errors);
			} else {
				errors.report(new ClassFormatErrors().unknownOption(option));
			}
		}
	}

	/** A class path entry: an existing directory or jar, or null after reporting why not. */
	private static String path(String option, String value, ErrorPrinter errors) {
		if (value.isEmpty()) {
			errors.report(new ClassFormatErrors().missingOption(option));
		} else if (!new File(value).exists()) {
			errors.report(new ClassFormatErrors().optionNotFound(option, value));
		} else if (!new File(value).isDirectory() && !value.endsWith(".jar")) {
			errors.report(new ClassFormatErrors().optionNotDirectoryOrJar(option, value));
		} else {
			return value;
		}
		return null;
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
