package com.fenreren.soar.analysis;

import com.common.util.CharPool;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.Logger;
import com.fenreren.soar.Options;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPool;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.TypeDescriptors;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.CodeGenerator;
import com.fenreren.soar.error.ErrorPrinter;
import com.fenreren.soar.generator.natives.impl.NativeImplementation;
import com.fenreren.soar.linker.emit.ClassEmitter;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.loader.delegation.BundleResolver;
import com.fenreren.soar.code.StackAnalysis;
import com.fenreren.soar.output.InformationWriter;
import com.fenreren.soar.output.JavaNameProvider;
import com.fenreren.soar.output.NameProvider;
import com.fenreren.soar.tools.DependencyTracker;
import com.fenreren.soar.tools.RootSet;

import com.base.util.ObjectTable;
import com.base.util.ObjectVector;

import java.io.PrintStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The state of one run: its options, its symbol pool and well-known names, its error reporter,
 * its loaders and the classes they defined.
 */
public class AnalysisContext implements Logger {

	public final Options options;
	public final ErrorPrinter reporter;
	public final BuildConfig buildConfig;
	public final PrintStream out;
	/**
	 * Field initializers run before the constructor body, so Factory, ClassTable and LoaderFactory
	 * get this while options, reporter and out are still null; their constructors only store it.
	 */
	public final Factory factory = new Factory(this);
	public final Platform platform = new Platform();

	/** The earlier image the run links on top of (--load-image): its loaders, class extensions and level. */
	public final ClassTable classTable = new ClassTable(this);

	/** The engine of the image, once one is made. */
	public AbstractEngine engine;

	/** The context of the latest run, which parts without a context log through. */
	public static AnalysisContext logger;

	/** The loaders: the class-path loader first. */
	public Attribute[] attributes = new Attribute[0];

	/** The interned strings of the program (class names, string constants, keys). */
	public final ClassPool classPool = new ClassPool();

	/** The second image, which nothing emits into unless a part asks for it. */
	public final ClassEmitter teaBoost = new ClassEmitter();

	/** The native methods the linker provides code for, by method. */
	public final ObjectTable nativeImplementations = new ObjectTable();

	/** The abstract methods that code calls, by loader. */
	public final ObjectTable abstractMethods = new ObjectTable();

	/**
	 * Made on the first getDependencyTracker() call, not here.
	 */
	private DependencyTracker tracker;

	/** The loader of the class path. */
	public Attribute systemLoader;

	/** main(String[]) of the entry class. */
	public MethodInfo entryPoint;

	/** Every class the loaders defined, in that order, up to classCount. */
	public LoadedClass[] classes = new LoadedClass[64];
	/**
	 * The number of filled slots of classes; the slots from classCount on are null.
	 */
	public int classCount;

	/** The fields that linked code reads or writes. */
	public final java.util.LinkedHashSet<FieldInfo> accessedFields = new java.util.LinkedHashSet<FieldInfo>();

	private final NameProvider nameProvider = new JavaNameProvider();

	/** With a bundle manifest: the makers of the loaders, the boot loader, the resolver. */
	public final LoaderFactory loaderFactory = new LoaderFactory(this);
	public BaseClassLoader bootLoader;
	public BundleResolver bundleRegistry;
	/** The loaders of the resolved bundles. */
	public Attribute[] bundleLoaders = new Attribute[0];

	/**
	 * Classes that bundles name (activators, exports, required types), up to lastClassIndex: link
	 * loads them, and the engine walks them.
	 */
	public char[][] classNames = new char[8][];
	/**
	 * loaders, keepBodies and requiredClasses run parallel to classNames: one index means one
	 * class in all four, so they always grow together.
	 */
	public Attribute[] loaders = new Attribute[8];
	public boolean[] keepBodies = new boolean[8];
	public boolean[] requiredClasses = new boolean[8];
	/**
	 * -1 while no class is registered; the count is lastClassIndex + 1.
	 */
	public int lastClassIndex = -1;

	/** Resources and immutables files that bundles name, each with its bundle's loader. */
	public String[] resourceNames = new String[0];
	/**
	 * Always as long as resourceNames, with the same index for a name and its loader.
	 */
	public Attribute[] resourceLoaders = new Attribute[0];
	public char[][] immutableNames = new char[0][];
	/**
	 * Always as long as immutableNames, with the same index for a name and its loader.
	 */
	public Attribute[] immutableLoaders = new Attribute[0];

	public AnalysisContext(Options options, PrintStream out) {
		this.options = options;
		this.out = out;
		this.buildConfig = new BuildConfig(new CharPool());
		this.reporter = new ErrorPrinter();
		// The reporter prints to the same stream as the log.
		reporter.out = out;
		// Static, so the newest context replaces any earlier one for the parts that log through
		// it.
		logger = this;
	}

	/** Prints the line when the log level has one of the given bits. */
	public void log(int level, String line) {
		if (isEnabled(level)) {
			out.println(line);
		}
	}

	public boolean isEnabled(int level) {
		// The level is a bit mask. For example, logLevel 0b0101 prints a level 0b0100 line but not
		// a 0b0010 one, and level 0 never prints.
		return (options.logLevel & level) != 0;
	}

	public ByteOrder getByteOrder() {
		// bigEndian starts true, so the order is big-endian unless the target clears it.
		return platform.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	public DependencyTracker getDependencyTracker() {
		// options.trace is read only once, here, so changing it later does not change the
		// tracker's stream.
		if (tracker == null) {
			tracker = new DependencyTracker(options.trace ? out : null);
		}
		return tracker;
	}

	public boolean isTracing() {
		return options.trace;
	}

	public LoadedClass[] getRootClasses(RootSet roots) {
		LoadedClass[] classes = new LoadedClass[roots.classNames.length];
		// Filled from the end, but each class keeps the index of its name in roots.classNames.
		for (int i = classes.length; --i >= 0;) {
			// The loader looks classes up by slashed name, so "a.b.C" becomes "a/b/C".
			classes[i] = systemLoader.findTypeByName(roots.classNames[i].replace('.', '/'));
		}
		return classes;
	}

	/** The methods of the root classes, which the image keeps with them. */
	public MethodInfo[] getRootMethods(RootSet roots) {
		ObjectVector methods = new ObjectVector();
		LoadedClass[] classes = getRootClasses(roots);
		// The last root class's methods come first, each class's methods in their own order.
		for (int i = classes.length; --i >= 0;) {
			methods.addAll(java.util.Arrays.asList(classes[i].methods));
		}
		MethodInfo[] result = new MethodInfo[methods.size()];
		methods.copyInto(result);
		return result;
	}

	/** The run installs no extension of the walk. */
	public void visitExtensions(CodeGenerator generator) {
	}

	/** The classes the walk reached. */
	public LoadedClass[] getMarkedClasses() {
		ObjectVector marked = new ObjectVector();
		// Only the first classCount slots hold classes.
		for (int i = 0; i < classCount; i++) {
			if (classes[i].visited) {
				marked.add(classes[i]);
			}
		}
		LoadedClass[] result = new LoadedClass[marked.size()];
		marked.copyInto(result);
		return result;
	}

	public NativeImplementation getNativeImplementation(MethodInfo method) {
		// Null when no implementation was registered for the method.
		return (NativeImplementation) nativeImplementations.get(method);
	}

	public void addAbstractMethod(char[] name, Attribute loader) {
		ObjectVector names = (ObjectVector) abstractMethods.get(loader);
		// The first name for a loader makes its vector; the same name added twice is kept twice.
		if (names == null) {
			abstractMethods.put(loader, names = new ObjectVector());
		}
		names.add(name);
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
		// Doubles when full, for example 64 to 128. This needs a capacity above zero, or doubling
		// gives 0.
		if (classCount == classes.length) {
			// The source argument is read before the assignment in the destination argument, so
			// the copy comes from the old array.
			System.arraycopy(classes, 0, classes = new LoadedClass[classCount * 2], 0, classCount);
		}
		classes[classCount++] = type;
	}

	public void registerField(FieldInfo field) {
		// A set in insertion order: a field added again is ignored and keeps its first place.
		accessedFields.add(field);
	}

	/** The container that the loader factory gives bundle loaders: the boot loader. */
	public Attribute getLoaderKey() {
		return bootLoader;
	}

	public void setLoaders(Attribute[] loaders) {
		// Replaces the bundle loaders; it does not append to them.
		bundleLoaders = loaders;
	}

	/**
	 * Registers classes by dotted or slashed name with their loader. Only root classes (which the
	 * engine keeps) are registered; link reports a required one that does not load (an exported
	 * package name, registered too, is not required); keepBodies keeps their method bodies.
	 */
	public void registerClasses(String[] names, Attribute loader, boolean root, boolean required, boolean keepBodies) {
		// With root false the loop never runs, so nothing is registered.
		for (int i = 0; root && i < names.length; i++) {
			// Null or empty names are skipped without using an index.
			if (names[i] == null || names[i].isEmpty()) {
				continue;
			}
			// The index grows by one per name, so it reaches the length exactly when the arrays
			// are full. All four then double together, for example from 8 to 16.
			if (++lastClassIndex == classNames.length) {
				int length = lastClassIndex * 2;
				classNames = Arrays.copyOf(classNames, length);
				loaders = Arrays.copyOf(loaders, length);
				// this. is needed because the parameter shadows the field.
				this.keepBodies = Arrays.copyOf(this.keepBodies, length);
				requiredClasses = Arrays.copyOf(requiredClasses, length);
			}
			char[] name = names[i].replace('.', '/').toCharArray();
			// Interned, so equal names share one array in the symbol table.
			classNames[lastClassIndex] = getSymbolTable().intern(name, 0, name.length);
			loaders[lastClassIndex] = loader;
			this.keepBodies[lastClassIndex] = keepBodies;
			requiredClasses[lastClassIndex] = required;
		}
	}

	public void registerResources(String[] names, Attribute loader) {
		int count = resourceNames.length;
		// Appends after the earlier names; an empty names array leaves both arrays as they are.
		resourceNames = Arrays.copyOf(resourceNames, count + names.length);
		resourceLoaders = Arrays.copyOf(resourceLoaders, count + names.length);
		for (int i = names.length; --i >= 0;) {
			resourceNames[count + i] = names[i];
			resourceLoaders[count + i] = loader;
		}
	}

	public void registerImmutable(char[] name, Attribute loader) {
		int count = immutableNames.length;
		// Grows by one, copying both arrays on every call.
		immutableNames = Arrays.copyOf(immutableNames, count + 1);
		immutableLoaders = Arrays.copyOf(immutableLoaders, count + 1);
		immutableNames[count] = name;
		immutableLoaders[count] = loader;
	}

	/** The information file's writer: the parts add their sections to this one. */
	public InformationWriter getInformationWriter() {
		// Made once, so every part adds its sections to the same writer.
		if (informationWriter == null) {
			informationWriter = new InformationWriter(this);
		}
		return informationWriter;
	}

	private InformationWriter informationWriter;

	/** The class object of a class, as a reference to it resolves (KeyRef). */
	public com.fenreren.soar.values.ObjectValue getClassValue(LoadedClass type) {
		return new com.fenreren.soar.values.ObjectValue(Attribute.classClass, type);
	}

	/** An object of the immutables, as a reference to it resolves (NodeRef). */
	public com.fenreren.soar.values.ObjectValue getNodeValue(com.fenreren.soar.immutables.format.model.ImmutableNode node) {
		// Throws ClassCastException when node.kind is not a LoadedClass.
		return new com.fenreren.soar.values.ObjectValue((LoadedClass) node.kind, node);
	}

	/** The stack frame of the method, in bytes. */
	public int stackSizeOf(MethodInfo method) {
		return StackAnalysis.frameSize(method);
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
			// Depends on options.debug only, not on the log level.
			out.println(line);
		}
	}

	@Override
	public void trace(String line) {
		if (options.trace) {
			// Depends on options.trace only, not on the log level.
			out.println(line);
		}
	}
}
