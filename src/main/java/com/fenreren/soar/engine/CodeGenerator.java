package com.fenreren.soar.engine;

import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NodeVisitor;
import com.fenreren.soar.classfile.SourceTypeDecl;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.generator.natives.impl.NativeImplementation;
import com.fenreren.soar.engine.tables.MainUnit;
import com.fenreren.soar.tools.DependencyTracker;
import com.fenreren.soar.tools.RootSet;

/**
 * Visitor over on types and reachable entities (class and methods).
 */
public class CodeGenerator extends NodeVisitor {
	
	/**
	 * Context reference, get back on the loaders
	 */
	public AnalysisContext context;
	
	/**
	 * The tracker of why each class and method is kept.
	 */
	public DependencyTracker tracker;

	/**
	 * Visitor on resolved instruction
	 */
	public ResolvingVisitor resolver;

	/**
	 * Class layout registration.
	 */
	public ClassLayoutBuilder layoutBuilder;
	
	/**
	 * The methods selected for the code of the image.
	 */
	public MainUnit mainUnit;
	
	
	public CodeGenerator(AnalysisContext context, AbstractEngine engine) {
		this.context = context;
		this.tracker = context.getDependencyTracker();
		// The resolver is created from this generator, so instruction resolution feeds back into
		// it.
		this.resolver = context.factory.createResolvingVisitor(this);
		this.layoutBuilder = engine.layoutBuilder;
		this.mainUnit = engine.mainUnit;
	}

	/**
	 * Entry point for binary file generation. Visits according to reachability
	 * informations, only reachable method are written.
	 */
	public void generate() {
		// The entry point is visited first so its dependencies are tracked before the roots.
		if(context.entryPoint != null){
			tracker.begin((Object) context.entryPoint);
			context.entryPoint.accept(this);
			tracker.end();
		}
		
		//Visit classes and references.
		generateClasses();
		//Mark all classes as linked.
		markAllVisited();
		
	}

	/**
	 * Visitor on a fully linked type.
	 */
	public void visitFull(LoadedClass k) {
		// The body is visited once; methods and fields are still visited on every full visit.
		if (!k.visited) {
			visitUnitBody(k);
		}
		
		MethodInfo[] cfms = k.methods;
		
		tracker.beginMethods();
		int length = cfms.length;
		while (--length >= 0) {
			cfms[length].accept(this);
		}
		tracker.end();
		
		tracker.beginFieldGroups();
		// Field groups are visited by width: byte, char, int, long, then object fields, each in
		// reverse order.
		FieldInfo[] fis = k.byteFields;
		int i = fis.length;
		while (--i >= 0) {
			fis[i].accept(this);
		}
		FieldInfo[] fis2 = k.charFields;
		int length2 = fis2.length;
		while (--length2 >= 0) {
			fis2[length2].accept(this);
		}
		FieldInfo[] fis3 = k.intFields;
		int length3 = fis3.length;
		while (--length3 >= 0) {
			fis3[length3].accept(this);
		}
		FieldInfo[] fis4 = k.longFields;
		int length4 = fis4.length;
		while (--length4 >= 0) {
			fis4[length4].accept(this);
		}
		FieldInfo[] fis5 = k.objectFields;
		int length5 = fis5.length;
		while (--length5 >= 0) {
			fis5[length5].accept(this);
		}
		tracker.end();
	}

	/**
	 * Visitor on a size linked type. Body could already have been visited.
	 * Do not visit statics.
	 */
	public void visitShallow(LoadedClass k) {
		if (!k.visited) {
			visitUnitBody(k);
		}
	}

	/**
	 * Visitor on a type. Visit super classes and all the dependencies.
	 */
	public void visitUnitBody(LoadedClass k) {
		// When the class skips interface methods, implementations of visited interface methods are
		// not pulled in below.
		boolean skipsInterfaceMethods = k.skipsInterfaceMethods();
		
		tracker.enter(k);
		
		//Generate super type reference
		ClassType superType;
		if ((superType = k.superclass) != null) {
			tracker.enter(k.superclass);
			superType.accept(this);
			tracker.end();
		}
		
		SourceTypeDecl[] hs = k.resolvedInterfaces;
		tracker.beginInterfaces();
		if (hs != null) {
			int i = hs.length;
			while (--i >= 0) {
				hs[i].accept(this);
				if (!skipsInterfaceMethods) {
					MethodInfo[] ifaceMethods = hs[i].methods;
					tracker.beginInterfaceMethods();
					for (int j = ifaceMethods.length; --j >= 0;) {
						MethodInfo cfm = ifaceMethods[j];
						// Only implementations of interface methods already visited are kept,
						// found by name and descriptor.
						if (cfm.visited) {
							MethodInfo cfm2 = k.findMethod(cfm.name, cfm.descriptor);
							if (cfm2 != null)
								cfm2.accept(this);
						}
					}
					tracker.end();
				}
			}
		}
		tracker.end();
		
		// The class is registered after its super type and interfaces so they are registered
		// first.
		this.layoutBuilder.register(k);
		
		//Visit static constructor
		BuildConfig constants = this.context.getBuildConfig();
		MethodInfo cfm = k.findDeclaredMethod(constants.staticInitializerName, constants.voidDescriptor);
		if (cfm != null) {
			tracker.enterMember(cfm);
			cfm.accept(this);
			tracker.end();
		}

		MethodInfo[] methods = k.methods;
		tracker.beginOverriddenMethods();
		int i = methods.length;
		while (--i >= 0) {
			cfm = methods[i];

			//Be aware that a non-linked method can be overridden by a linked method
			MethodInfo[] overriddens = cfm.getOverriddenMethods();
			int length = overriddens.length;
			while (--length >= 0) {
				MethodInfo overridden = overriddens[length];
				if (overridden.visited) {
					tracker.enterMember(cfm);
					cfm.accept(this);
					tracker.end();
				}
			}
		}
		tracker.end();
			
		//Visit finalizer
		cfm = k.findDeclaredMethod(constants.finalizerName, constants.voidDescriptor);
		if (cfm != null) {
			tracker.beginFinalizer();
			cfm.accept(this);
			tracker.end();
		}

		
		FieldInfo[] fields = k.fields;
		int fieldlength = fields.length;
		tracker.beginFields();
		while (--fieldlength >= 0) {
			fields[fieldlength].accept(this);
		}
		tracker.end();

		tracker.end();
			
	}

	/**
	 * Visitor on a type whose body is not kept. Visits the type and its
	 * static initializer only.
	 */
	public void visitDeferred(LoadedClass k) {
		// The type itself is visited first, then only its static initializer.
		k.accept(this);
		tracker.beginMethods();

		//Visit static initializer
		MethodInfo cfm = k.findDeclaredMethod(this.context.getBuildConfig().staticInitializerName, this.context.getBuildConfig().voidDescriptor);
		if (cfm != null) {
			cfm.accept(this);
		}
		tracker.end();

	}

	/**
	 * Main loop for writing classes. Visits the roots, then iterates through
	 * all loaded classes.
	 */
	public void generateClasses() {
		tracker.beginRoots();
		RootSet roots = context.factory.getRoots();

		LoadedClass[] ks = context.getRootClasses(roots);
		int length = ks.length;
		while (--length>=0) {
			// Root arrays can hold null entries, which are skipped.
			if(ks[length] != null){
				ks[length].accept(this);
			}
		}

		MethodInfo[] rMs = context.getRootMethods(roots);
		length = rMs.length;
		while (--length>=0) {
			if(rMs[length] != null){
				rMs[length].accept(this);
			}
		}

		if (context.isTracing()) {
		}
		
		context.visitExtensions(this);
		tracker.end();
		
		char[][] classesNames = context.classNames;
		Attribute[] loaders = context.loaders;
		boolean[] keepBodies = context.keepBodies;

		// lastClassIndex is inclusive; classes are visited from the last down to index 0.
		int index = context.lastClassIndex+1;
		tracker.beginClasses();
		while (--index >= 0) {
			final Attribute loader = loaders[index];
			LoadedClass current = loader.resolveType(classesNames[index]);

			// Bodies are kept if asked for by the context or if the class is fully linked.
			if (keepBodies[index] || current.isFullyLinked()) {
				visitFull(current);
			} else {
				visitDeferred(current);
			}
		}
		tracker.end();

	}
	
	/**
	 * Marks all classes returned by the context as linked.
	 */
	public void markAllVisited() {
		LoadedClass[] markedClasses = this.context.getMarkedClasses();
		int index = markedClasses.length;
		while (--index >= 0) {
			// Only marks linked; nothing here checks whether the class was visited.
			markedClasses[index].linked = true;
		}
	}

	// ========================= NodeVisitor methods
	// =========================

	@Override
	public void visitArrayClass(ArrayClassInfo g) {
		tracker.open(g);
        tracker.beginElementType();

        final LoadedClass elem;
        // Element type may be null; it is only visited when present.
        if ((elem = g.getElementType()) != null) {
            elem.accept(this);
        }
        tracker.end();
        tracker.end();
		
		if (!g.isFullyLinked()) {
			visitShallow(g);
		} else {
			visitFull(g);
		}
	}
	
	@Override
	public void visitClassType(ClassType classType) {
		if (!classType.isFullyLinked()) {
			visitShallow(classType);
		} else {
			visitFull(classType);
		}
	}

	@Override
	public void visitSourceType(SourceTypeDecl h) {
		if (!h.isFullyLinked()) {
			visitShallow(h);
		} else {
			visitFull(h);
		}
	}

	@Override
	public void visitMethodInfo(MethodInfo m) {
		// The visited check is the only guard against repeats; addToLayout sets visited.
		if (!m.visited) {
			addToLayout(m);
			tracker.enterMember(m.owner);
			m.owner.accept(this);
			tracker.end();
			
			// Code is resolved through the resolver; a method without code gets its native
			// implementation instead, if one exists.
			if (m.codeReader != null) {
				tracker.open(m);
				m.codeReader.accept(this.resolver);
				tracker.end();
			} else {
				//Without code, the native implementation, if any, is generated
				NativeImplementation ni = this.context.getNativeImplementation(m);
				if (ni != null) {
					ni.generate(this);
				}
			}

			// Only ambiguous methods are linked here by default; subclasses can change the rule
			// through shouldLink.
			if (!m.isLinked() && shouldLink(m)) {
				m.link();
			}

			//Visit the overriding methods
			MethodInfo[] overridingMethods = m.getOverridingMethods();
			int length = overridingMethods.length;
			tracker.beginOverridingMethods();
			while (--length >= 0) {
				MethodInfo subitem = overridingMethods[length];
				//Visit method if and only if its class is visited too.
				if (subitem.owner.visited) {
					subitem.accept(this);
				}
			}
			tracker.end();
		}
	}
	
	
	/**
	 * Check if a visited method that is not linked yet must be linked.
	 */
	protected boolean shouldLink(MethodInfo m) {
		return m.isAmbiguous();
	}

	@Override
	public void visitFieldInfo(FieldInfo field) {
		this.tracker.enter(field);
		// Unlike methods, fields have no visited check, so visiting again repeats the tracker
		// entry.
		field.visited = true;
		//A reference field with a non-zero offset names a pooled string, which is marked as visited.
		if (field.isReference && field.offset != 0) {
			// The offset is read as a string reference of the owner's class file and its pooled
			// entry is marked visited.
			char[] namePtr = field.owner.classFile.readStringConstant(field.offset, this.context.getSymbolTable());
			this.context.classPool.intern(namePtr).visited = true;
		}
		this.tracker.end();
	}	
	
	public void addToLayout(MethodInfo m) {
		mainUnit.add(m);
	}
	
}
