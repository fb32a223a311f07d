/*
 * Builds the engine of a run and the objects around it, most of them from the engine alone and a
 * few from the shared AnalysisContext. createEngine stores its result in context.engine, so parts
 * that read that field afterwards see the newest engine. Options and the platform choose between
 * variants: the keepAll flags pick the code generator, and a stack group file picks the group
 * handler. createWriter reports a failure instead of throwing it.
 */
package com.fenreren.soar.analysis;

import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.CodeGenerator;
import com.fenreren.soar.engine.ImageEngine;
import com.fenreren.soar.engine.ProcessingEngine;
import com.fenreren.soar.engine.ResolvingVisitor;
import com.fenreren.soar.engine.debug.DebugInfo;
import com.fenreren.soar.engine.frame.Frame;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.engine.layout.FieldNameSource;
import com.fenreren.soar.engine.lines.LineTable;
import com.fenreren.soar.engine.nativeinterface.ScalarStackGroupHandler;
import com.fenreren.soar.engine.nativeinterface.StackGroupHandler;
import com.fenreren.soar.engine.resource.ResourceType;
import com.fenreren.soar.engine.tables.ConstantPool;
import com.fenreren.soar.engine.tables.ExceptionTable;
import com.fenreren.soar.engine.tables.MainUnit;
import com.fenreren.soar.extension.EngineExtension;
import com.fenreren.soar.linker.rodata.AbstractRodataWriter;
import com.fenreren.soar.linker.rodata.EmptyTableBuilder;
import com.fenreren.soar.linker.rodata.RodataSource;
import com.fenreren.soar.output.OutputWriter;
import com.fenreren.soar.tools.RootSet;

import ist.microjvm.PlatformLimits;

import java.io.IOException;

/**
 * Makes the engine, its tables and the code generator of a run.
 */
public class Factory {

	private final AnalysisContext context;

	public Factory(AnalysisContext context) {
		this.context = context;
	}

	public AbstractEngine createEngine() {
		// Sets context.engine as well as returning it, so each call replaces the engine the
		// context holds.
		return context.engine = new ImageEngine(context);
	}

	/** The generator that keeps every class when asked, else the one that keeps what is reached. */
	public CodeGenerator createCodeGenerator(AbstractEngine engine, boolean keepAll) {
		// Either flag is enough: with keepAll false but options.keepAll true, a ProcessingEngine
		// still comes back.
		if (keepAll || context.options.keepAll) {
			return new ProcessingEngine(context, engine);
		}
		return new CodeGenerator(context, engine);
	}

	public ResolvingVisitor createResolvingVisitor(CodeGenerator generator) {
		return new ResolvingVisitor(generator);
	}

	public RootSet getRoots() {
		// A new RootSet is made from options.roots on each call.
		return new RootSet(context.options.roots);
	}

	public PlatformLimits createLimits() {
		// Hands out the platform's own limits object rather than a new one, so what a caller
		// changes through it shows in context.platform.limits.
		return context.platform.limits;
	}

	public ResourceType createResourceType() {
		return new ResourceType();
	}

	public MainUnit createMainUnit(AbstractEngine engine) {
		return new MainUnit(engine);
	}

	public Frame createFrame(AbstractEngine engine) {
		return new Frame(engine);
	}

	public ClassLayoutBuilder createLayoutBuilder(AbstractEngine engine) {
		return new ClassLayoutBuilder(engine);
	}

	public FieldNameSource createLocals(AbstractEngine engine) {
		return new FieldNameSource(engine);
	}

	public ConstantPool createConstantPool(AbstractEngine engine) {
		return new ConstantPool(engine);
	}

	/** The system properties; the predefined ones are always there, so the table is never empty. */
	public RodataSource createLabelTable(AbstractEngine engine) {
		// Unlike most tables here it is given the context as well as the engine.
		return new com.fenreren.soar.linker.rodata.PropertyTableBuilder(context, engine);
	}

	public boolean hasExceptionTable() {
		return true;
	}

	public ExceptionTable createExceptionTable(AbstractEngine engine) {
		return new ExceptionTable(engine);
	}

	/** The groups of the stack group files when one is given, else no group. */
	public StackGroupHandler createStackGroups(AbstractEngine engine) {
		// A non-null option file or a non-null platform definition selects StackGroupHandler; only
		// with both null does the scalar handler come.
		if (context.options.stackGroupFile != null || context.platform.stackGroupDefinition != null) {
			return new StackGroupHandler(context, engine);
		}
		return new ScalarStackGroupHandler(context, engine);
	}

	public AbstractRodataWriter createRodata(AbstractEngine engine, ClassLayoutBuilder layout) {
		return new com.fenreren.soar.linker.rodata.ImmutablesWriter(context, layout, engine);
	}

	public LineTable createLineTable(AbstractEngine engine) {
		return new LineTable(engine);
	}

	public DebugInfo createDebugInfo(AbstractEngine engine) {
		return new DebugInfo(engine);
	}

	public com.fenreren.soar.engine.tables.ModelTable createModelTable(AbstractEngine engine) {
		return new com.fenreren.soar.engine.tables.ModelTable(engine);
	}

	/** No extension is installed. */
	public EngineExtension createExtension(AbstractEngine engine) {
		return null;
	}

	public OutputWriter createWriter(AbstractEngine engine, String fileName) {
		try {
			return new OutputWriter(fileName);
		} catch (IOException e) {
			// On an IOException while opening fileName, a write error naming it goes to the
			// reporter and null is returned in place of a writer, so callers must check for null
			// before writing.
			context.reporter.report(new com.fenreren.soar.error.ClassFormatErrors().writeError(fileName));
			return null;
		}
	}
}
