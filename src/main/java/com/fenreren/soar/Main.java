package com.fenreren.soar;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.classfile.ClassPathLoader;
import com.fenreren.soar.classfile.Instruction;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NameResolver;
import com.fenreren.soar.loader.BaseClassLoader;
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
		NameResolver resolver = new NameResolver(context);
		// Linking a class loads the classes it refers to, which are linked in turn.
		for (int i = 0; i < context.classCount; i++) {
			context.classes[i].link();
		}
		// Once every class is linked, the members that code refers to can be looked up.
		for (int i = 0; i < context.classCount; i++) {
			LoadedClass type = context.classes[i];
			for (int m = type.methods.length; --m >= 0;) {
				if (type.methods[m].codeBase != 0) {
					checkReferences(type.methods[m], resolver, context);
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

	/** Resolves each class, field and method that the method's code names, reporting failures. */
	private static void checkReferences(MethodInfo method, NameResolver resolver, AnalysisContext context) {
		byte[] code = method.owner.classFile.code;
		for (int address = method.codeBase, end = address + method.exceptionTableOffset, size; address < end; address += size) {
			boolean wide = code[address] == (byte) 0xc4;
			Instruction in = new Instruction(code[wide ? ++address : address], method, address, wide);
			size = in.size();
			int index = in.readShort(1) & 0xFFFF;
			try {
				switch (in.opcode & 0xFF) {
					case 0xb2: case 0xb3: case 0xb4: case 0xb5:
						resolver.resolveField(method, index, (in.opcode & 0xFF) < 0xb4);
						break;
					case 0xb6: case 0xb7: case 0xb8:
						resolver.resolveMethod(method, index, (in.opcode & 0xFF) == 0xb7);
						break;
					case 0xb9:
						resolver.resolveType(method, method.owner.classFile.readUnsignedShort(method.owner.classFile.offsets[index] + 1));
						break;
					case 0xbb: case 0xbd: case 0xc0: case 0xc1: case 0xc5:
						resolver.resolveType(method, index);
						break;
				}
			} catch (ClassFormatErrors e) {
				context.reporter.report(e);
			}
		}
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
