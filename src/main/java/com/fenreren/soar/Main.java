package com.fenreren.soar;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPathLoader;
import com.fenreren.soar.classfile.FlowAnalyzer;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NameResolver;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.code.TreeBuilder;
import com.fenreren.soar.engine.ImageWriter;
import com.fenreren.soar.engine.nativeinterface.FniLoader;
import com.fenreren.soar.engine.nativeinterface.RootSetBuilder;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.walk.ContextVisitor;
import com.fenreren.soar.walk.NodeCounter;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.loader.delegation.BootDelegationLoader;
import com.fenreren.soar.loader.delegation.BundleResolver;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.ErrorPrinter;
import com.fenreren.soar.output.HeaderWriter;

import java.io.File;
import java.io.PrintStream;

/**
 * Starts the linker: reads the options, then runs each part on them.
 */
public class Main {

	public static void main(String[] args) {
		// Exit status 1 when any error was reported, from the options or from any later part.
		System.exit(run(args, System.err).reporter.hasErrors() ? 1 : 0);
	}

	/**
	 * Runs the linker with the given command line, printing to out; the context's reporter tells
	 * whether a fatal error was reported.
	 */
	public static AnalysisContext run(String[] args, PrintStream out) {
		Options options = new Options();
		AnalysisContext context = new AnalysisContext(options, out);
		readOptions(args, context);
		// Set after all options are read, so --verbose works in any position.
		context.reporter.verbose = options.verbose;
		// Bad options stop the run before anything loads.
		if (context.reporter.hasErrors()) {
			return context;
		}
		if (options.files.length != 0) {
			// The classes of the earlier image come first; the link adds the others on top.
			com.fenreren.soar.classfile.ImageLoader.loadFile(context);
			if (context.reporter.hasErrors()) {
				return context;
			}
		}
		if (options.manifestPath != null) {
			// Bundles load their classes through their own loaders, which send boot packages
			// (java/*) to the loader of the class path.
			context.bootLoader = context.loaderFactory.createBootLoader(options.classPath);
			context.bundleRegistry = new BundleResolver(context);
			// A resolution error is reported and the run goes on, so the later parts still run and
			// report.
			try {
				context.bundleRegistry.resolve();
			} catch (ClassFormatErrors e) {
				context.reporter.report(e);
			}
		}
		// Runs when there is an entry class or when bundles registered class names to resolve.
		if (options.mainClass != null || context.lastClassIndex >= 0) {
			try {
				link(context);
			} catch (ClassFormatErrors e) {
				context.reporter.report(e);
			}
		}
		// The native-interface description is checked against the linked classes.
		if (options.fniPath != null && context.systemLoader != null) {
			try {
				new FniLoader().load(options.fniPath, context);
			} catch (ClassFormatErrors e) {
				context.reporter.report(e);
			}
		}
		// An image, no-image run or check-only run requires --main. This is reported even after
		// the other parts have run.
		if (options.mainClass == null && (options.imagePath != null || options.noImage || context.platform.checkOnly)) {
			context.reporter.report(new ClassFormatErrors().missingOption("--main"));
		}
		// The engine walks what the entry point reaches and writes the image.
		if (context.entryPoint != null && !context.reporter.hasErrors()
				&& (options.imagePath != null || options.noImage || context.platform.checkOnly)) {
			try {
				new ImageWriter(context).generate();
			} catch (ClassFormatErrors e) {
				// an error without arguments only stops a part that reported its errors already
				if (e.arguments != null) {
					context.reporter.report(e);
				}
			}
		}
		// The native header: the stubs of the native methods of the linked classes.
		if (options.headerDir != null && context.systemLoader != null) {
			RootSetBuilder roots = new RootSetBuilder(context);
			roots.collectRoots(context.attributes);
			try {
				roots.writeToFile(options.headerDir);
			} catch (java.io.IOException e) {
				// An IOException is reported as a write error naming headerDir joined with the
				// header file name.
				context.reporter.report(new ClassFormatErrors().writeError(new File(options.headerDir, HeaderWriter.HEADER_FILE_NAME).getPath()));
			}
		}
		// The storage gives the resolved bundles their ids, which the information file shows.
		if (context.bundleRegistry != null && options.storagePath != null) {
			if (!context.bundleRegistry.resolveAgainst(options.storagePath)) {
				context.reporter.report(new com.fenreren.soar.bundle.error.ErrorMessages().storageFailed());
			}
			// A bundle whose classes the program's own classes use must stay installed.
			for (char[] id : ((BootDelegationLoader) context.bootLoader).getImportedBundleNames()) {
				for (Bundle bundle : context.bundleRegistry.bundles) {
					if (bundle.getInternedName() == id) {
						context.reporter.report(new com.fenreren.soar.bundle.error.ErrorMessages().usedFromMain(bundle.location));
					}
				}
			}
		}
		// The information file reports what the engine selected.
		if (options.infoPath != null && context.engine != null) {
			// Everything is added first, so writeToFile writes the file only once.
			context.getInformationWriter().writeEngine(context.engine);
			if (context.bundleRegistry != null) {
				context.bundleRegistry.saveState();
			}
			context.getInformationWriter().writeToFile(options.infoPath);
		}
		return context;
	}

	/**
	 * Loads the well-known classes and the entry class, then links every class they reach and
	 * checks the members their code refers to.
	 */
	static void link(AnalysisContext context) {
		Options options = context.options;
		BaseClassLoader loader = context.bootLoader;
		if (loader == null) {
			// The main loader of an earlier image keeps its classes and reads the others.
			loader = context.systemLoader instanceof BaseClassLoader ? (BaseClassLoader) context.systemLoader
					: new BaseClassLoader("system".toCharArray(), null, context);
			// A reused image loader also gets the class path, so it can read new classes.
			loader.addClassLoader(new ClassPathLoader(context, context.getSymbolTable(), options.classPath));
		}
		context.systemLoader = loader;
		// Slot 0 holds the system loader, followed by the bundle loaders in their order.
		context.attributes = new Attribute[context.bundleLoaders.length + 1];
		context.attributes[0] = loader;
		System.arraycopy(context.bundleLoaders, 0, context.attributes, 1, context.bundleLoaders.length);
		loader.loadWellKnownClasses();
		// Dotted names become internal names, so a.b.C becomes a/b/C.
		LoadedClass entry = options.mainClass == null ? null : loader.findTypeByName(options.mainClass.replace('.', '/'));
		for (int i = options.roots.length; --i >= 0;) {
			// Roots are only loaded here; the returned class is not kept.
			loader.findTypeByName(options.roots[i].replace('.', '/'));
		}
		// The classes that bundles name (activators, required types) load through their loaders.
		// A name that does not load leaves the list, so the engine walks only classes.
		int kept = -1;
		// Compacts the three parallel arrays in place. kept never passes i, so each entry is read
		// before being overwritten. With entries 0 to 3 and entry 1 failing, lastClassIndex
		// becomes 2.
		for (int i = 0; i <= context.lastClassIndex; i++) {
			try {
				context.loaders[i].resolveType(context.classNames[i]);
				context.classNames[++kept] = context.classNames[i];
				context.loaders[kept] = context.loaders[i];
				context.keepBodies[kept] = context.keepBodies[i];
			} catch (ClassFormatErrors e) {
				// An exported package name, also registered, names no class: only a required
				// class may not be missing.
				if (context.requiredClasses[i] || e.messageIndex != ClassFormatErrors.CLASS_NOT_FOUND_IN_LOADER) {
					context.reporter.report(e);
				}
			}
		}
		// Becomes -1 when no name loaded.
		context.lastClassIndex = kept;
		// Linking a class loads the classes it refers to, which are linked in turn.
		for (int i = 0; i < context.classCount; i++) {
			context.classes[i].link();
		}
		// Once every class is linked, each method gets its blocks and its code tree, which
		// resolves the members it names.
		FlowAnalyzer flow = new FlowAnalyzer();
		TreeBuilder builder = new TreeBuilder(new NameResolver(context), context);
		ContextVisitor fields = new ContextVisitor(context);
		for (int i = 0; i < context.classCount; i++) {
			LoadedClass type = context.classes[i];
			// a class of an earlier image has no class file, nor code to analyze
			if (type.classFile != null) {
				type.accept(flow);
			}
			for (int m = type.methods.length; --m >= 0;) {
				MethodCode code = type.methods[m].codeReader;
				if (code != null) {
					builder.build(type.methods[m]);
					code.accept(fields);
					// Counting nodes adds a pass over each tree, so it runs only when debugging.
					if (context.isDebug()) {
						NodeCounter counter = new NodeCounter();
						code.accept(counter);
						context.debug(type.methods[m] + ": " + counter.nodeCount + " nodes");
					}
				}
			}
		}
		loader.loadWellKnownMethods();
		// Without --main, linking ends here and no entry point is set.
		if (entry == null) {
			return;
		}
		BuildConfig names = context.getBuildConfig();
		MethodInfo main = entry.findDeclaredMethod(names.mainMethodName, names.mainMethodDescriptor);
		// A non-static main is still set as the entry point, but the reported error keeps run from
		// writing the image.
		if (main == null || !main.isStatic()) {
			context.reporter.report(new ClassFormatErrors().mainMethodMissing(entry.getDottedName()));
		}
		context.entryPoint = main;
	}

	private static void readOptions(String[] args, AnalysisContext context) {
		Options options = context.options;
		ErrorPrinter errors = context.reporter;
		// Options that take a value advance i themselves. A missing final value is reported and
		// ends the loop.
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
				// With no value, "" splits into one empty entry, which path reports as missing. A
				// later --classpath replaces an earlier one.
				String[] paths = (++i < args.length ? args[i] : "").split(File.pathSeparator);
				options.classPath = new String[paths.length];
				for (int p = paths.length; --p >= 0;) {
					// A rejected entry stays in classPath as null after its error is reported.
					options.classPath[p] = path(option, paths[p], errors);
				}
			} else if (option.equals("--check-only")) {
				context.platform.checkOnly = true;
			} else if (option.equals("--no-image")) {
				options.noImage = true;
			} else if (option.equals("--keep-all")) {
				options.keepAll = true;
			} else if (option.equals("--debug-info")) {
				options.debugEnabled = true;
			} else if (option.equals("--image") || option.equals("--root") || option.equals("--log")
					|| option.equals("--max-locals") || option.equals("--max-param-words")) {
				String value = ++i < args.length ? args[i] : null;
				if (value == null) {
					errors.report(new ClassFormatErrors().missingOption(option));
				} else if (option.equals("--image")) {
					options.imagePath = value;
				} else if (option.equals("--root")) {
					// Each --root is appended, keeping command-line order.
					options.roots = java.util.Arrays.copyOf(options.roots, options.roots.length + 1);
					options.roots[options.roots.length - 1] = value;
				} else if (!value.matches("\\d+")) {
					errors.report(new ClassFormatErrors().invalidValue(option, value));
				} else if (option.equals("--log")) {
					options.logLevel = Integer.parseInt(value);
				} else if (option.equals("--max-locals")) {
					context.platform.limits.maxLocalsCount = Integer.parseInt(value);
				} else {
					context.platform.limits.maxParamWords = Integer.parseInt(value);
				}
			} else if (option.equals("--property")) {
				String value = ++i < args.length ? args[i] : null;
				com.fenreren.soar.tools.JavaProperty property = value == null ? null : com.fenreren.soar.tools.JavaProperty.parse(value);
				if (value == null) {
					errors.report(new ClassFormatErrors().missingOption(option));
				} else if (property == null) {
					errors.report(new ClassFormatErrors().invalidValue(option, value));
				} else {
					options.properties = java.util.Arrays.copyOf(options.properties, options.properties.length + 1);
					options.properties[options.properties.length - 1] = property;
				}
			} else if (option.equals("--manifest")) {
				// file returns null after reporting, so a bad path leaves the option unset.
				options.manifestPath = file(option, ++i < args.length ? args[i] : null, errors);
			} else if (option.equals("--load-image")) {
				String image = file(option, ++i < args.length ? args[i] : null, errors);
				// Only one earlier image is kept. A later --load-image replaces it, and a bad one
				// clears the list.
				options.files = image == null ? new String[0] : new String[] {image};
			} else if (option.equals("--fni")) {
				options.fniPath = file(option, ++i < args.length ? args[i] : null, errors);
			} else if (option.equals("--stack-groups")) {
				options.stackGroupFile = file(option, ++i < args.length ? args[i] : null, errors);
			} else if (option.equals("--header")) {
				// The directory is not checked here; a failure is reported when the header is
				// written.
				options.headerDir = ++i < args.length ? args[i] : null;
				if (options.headerDir == null) {
					errors.report(new ClassFormatErrors().missingOption(option));
				}
			} else if (option.equals("--start-levels") || option.equals("--storage") || option.equals("--info")) {
				String value = ++i < args.length ? args[i] : null;
				if (value == null) {
					errors.report(new ClassFormatErrors().missingOption(option));
				} else if (option.equals("--info")) {
					options.infoPath = value;
				} else if (option.equals("--storage")) {
					options.storagePath = value;
				} else {
					options.startLevelPath = value;
				}
			} else {
				// Anything else, including a stray value, is reported as an unknown option.
				errors.report(new ClassFormatErrors().unknownOption(option));
			}
		}
	}

	/** A class path entry: an existing directory or jar, or null after reporting why not. */
	private static String path(String option, String value, ErrorPrinter errors) {
		// An empty entry comes from a missing value or from adjacent separators, as in "a::b".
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
