package com.fenreren.soar.analysis;

import com.common.util.CharPool;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.Logger;
import com.fenreren.soar.Options;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.TypeDescriptors;
import com.fenreren.soar.error.ErrorPrinter;
import com.fenreren.soar.output.JavaNameProvider;
import com.fenreren.soar.output.NameProvider;

import java.io.PrintStream;

/**
 * The state of one run: its options, its symbol pool and well-known names, its error reporter,
 * its loaders and the classes they defined.
 */
public class AnalysisContext implements Logger {

	public final Options options;
	public final ErrorPrinter reporter;
	public final BuildConfig buildConfig;
	public final PrintStream out;

	/** The loader of the class path. */
	public Attribute systemLoader;

	/** main(String[]) of the entry class. */
	public MethodInfo entryPoint;

	/** Every class the loaders defined, in that order, up to classCount. */
	public LoadedClass[] classes = new LoadedClass[64];
	public int classCount;

	/** The fields that linked code reads or writes. */
	public final java.util.LinkedHashSet<FieldInfo> accessedFields = new java.util.LinkedHashSet<FieldInfo>();

	private final NameProvider nameProvider = new JavaNameProvider();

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
	public void registerClass(LoadedClass type) {
		if (classCount == classes.length) {
			System.arraycopy(classes, 0, classes = new LoadedClass[classCount * 2], 0, classCount);
		}
		classes[classCount++] = type;
	}

	public void registerField(FieldInfo field) {
		accessedFields.add(field);
	}

	@Override
	public NameProvider getNameProvider() {
		return nameProvider;
	}

	@Override
	public int kindOf(byte typeCode) {
		return TypeDescriptors.typeCodeByteSize(typeCode);
	}

	@Override
	public boolean isDebug() {
		return options.debug;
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
