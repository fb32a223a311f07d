/*
 * Collects report sections as XML nodes and writes them out as one document. Each write method
 * builds one section element from compiler data (methods, stack sizes, strings, types, class
 * initialisers, resources, properties, immutables or stack groups). It then appends a title
 * comment and that element to the shared information vector. writeEngine calls several of these in
 * a fixed order once code has been generated, and other callers append the remaining sections.
 * writeToFile wraps every node collected so far, in the order added, under one root element and
 * writes the serialized text to the given path.
 */
package com.fenreren.soar.output;

import com.base.util.ObjectTable;
import com.base.util.ObjectVector;
import com.common.api.report.ReportWriter;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.code.StackAnalysis;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.linker.rodata.AbstractRodataWriter;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.image.resource.ResourceData;
import com.fenreren.soar.image.resource.ResourceName;
import com.fenreren.soar.engine.nativeinterface.stackgroup.StackGroupDescriptor;
import com.fenreren.xml.XmlFactory;
import com.fenreren.xml.XmlOutput;
import com.fenreren.xml.XmlAttribute;
import com.fenreren.xml.XmlDocument;
import com.fenreren.xml.XmlElement;
import com.fenreren.xml.XmlNode;
import com.fenreren.xml.XmlText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class InformationWriter implements ReportWriter {

	public static final char[] ROOT_TAG = "soar_information".toCharArray();

	// Clinit
	public static final char[] CLINIT_ORDER_TAG = "clinit_order".toCharArray();
	public static final char[] INIT_TAG = "init".toCharArray();
	public static final char[] RANK_TAG = "rank".toCharArray();
	/**
	 * Tag constants are attribute or element names given to XmlFactory. Several share the same
	 * text, such as descriptor and loader, because each names an attribute inside a different
	 * element.
	 */
	public static final char[] DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final char[] LOADER_TAG = "loader".toCharArray();
	public static final String CLINIT_ORDER_TITLE = "clinit order";

	// Select Methods and Stack Groups
	public static final char[] SELECTED_METHODS_TAG = "selected_methods".toCharArray();
	public static final char[] METHOD_TAG = "method".toCharArray();
	public static final char[] METHOD_DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final char[] CODESIZE_TAG = "codesize".toCharArray();
	public static final char[] STACKSIZE_TAG = "stacksize".toCharArray();
	public static final String SELECTED_METHODS_TITLE = "selected methods";
	public static final char[] METHOD_LOADER_TAG = "loader".toCharArray();
	public static final char[] ALLOCATION_HEAP_TAG = "allocationHeap".toCharArray();

	// Method stack sizes
	public static final char[] ENTRYPOINT_TAG = "entrypoint".toCharArray();
	public static final char[] ENTRY_DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final char[] ENTRY_STACKSIZE_TAG = "stacksize".toCharArray();
	public static final char[] CYCLE_TAG = "cycle".toCharArray();
	public static final char[] CYCLE_SIZE_TAG = "size".toCharArray();
	public static final char[] CYCLIC_METHOD_TAG = "cyclicmethod".toCharArray();
	public static final char[] CYCLIC_DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final String THREAD_STACK_TITLE = "thread max stack size";
	public static final String METHODS_STACK_TITLE = "methods max stack size";

	// Selected resources
	public static final char[] SELECTED_RESOURCES_TAG = "selected_resources".toCharArray();
	public static final char[] RESOURCE_TAG = "resource".toCharArray();
	public static final char[] RESOURCE_NAME_TAG = "name".toCharArray();
	public static final char[] RESOURCE_SIZE_TAG = "size".toCharArray();
	public static final String SELECTED_RESOURCES_TITLE = "selected resources";

	// Selected Interned Strings
	public static final char[] SELECTED_INTERN_TAG = "selected_internString".toCharArray();
	public static final char[] INTERN_SIZE_TAG = "size".toCharArray();
	public static final String SELECTED_INTERN_TITLE = "selected internString";

	// Selected Classes
	public static final char[] SELECTED_TYPE_TAG = "selected_type".toCharArray();
	public static final char[] TYPE_TAG = "type".toCharArray();
	public static final char[] TYPE_COUNT_TAG = "nb".toCharArray();
	public static final char[] TYPE_DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final char[] INSTANCE_SIZE_TAG = "instancesize".toCharArray();
	public static final char[] TYPE_LOADER_TAG = "loader".toCharArray();
	public static final String SELECTED_TYPES_TITLE = "selected types";
	public static final char[] TYPE_ALLOCATION_HEAP_TAG = "allocationHeap".toCharArray();
	public static final char[] DEPTH_TAG = "depth".toCharArray();

	// Selected Immutable Objects
	public static final char[] SELECTED_IMMUTABLES_TAG = "selected_immutables".toCharArray();
	public static final char[] IMMUTABLE_ID_TAG = "id".toCharArray();
	public static final char[] IMMUTABLE_TAG = "immutable".toCharArray();
	public static final char[] IMMUTABLE_SIZE_TAG = "size".toCharArray();
	public static final String SELECTED_IMMUTABLES_TITLE = "selected immutables";

	// Selected Java properties
	public static final char[] JAVA_PROPERTIES_TAG = "java_properties".toCharArray();
	public static final char[] PROPERTY_TAG = "property".toCharArray();
	public static final char[] PROPERTY_NAME_TAG = "name".toCharArray();
	public static final char[] PROPERTY_VALUE_TAG = "value".toCharArray();
	public static final String ADDED_PROPERTIES_TITLE = "added properties";

	// Selected Statics
	public static final char[] SELECTED_STATICS_TAG = "selected_statics".toCharArray();
	public static final char[] STATICS_COUNT_TAG = "nb".toCharArray();
	public static final char[] STATICS_SIZE_TAG = "size".toCharArray();
	public static final String STATICS_SIZE_TITLE = "statics size";
	
	// Stack Groups
	public static final char[] STACKGROUPS_TAG = "stackgroups".toCharArray();
	/**
	 * Unlike the other titles, this one is a char array, and it is passed to XmlFactory.comment
	 * the same way.
	 */
	public static final char[] STACK_GROUPS_TITLE = "Stack Groups".toCharArray();
	public static final char[] STACKGROUP_TAG = "stackgroup".toCharArray();
	public static final char[] STACKGROUP_ID_TAG = "id".toCharArray();
	public static final char[] STACKGROUP_NAME_TAG = "name".toCharArray();
	public static final char[] STACKGROUP_SINGLE_TAG = "single".toCharArray();
	public static final char[] STACKGROUP_METHOD_TAG = "sgmethod".toCharArray();
	public static final char[] STACKGROUP_DESCRIPTOR_TAG = "descriptor".toCharArray();
	public static final char[] STACKGROUP_BUNDLES_TITLE = 
			"resolved and unresolved bundles in the group".toCharArray();

	// Namespaces
	private static final String PRIVATE_NAMESPACE = "private namespace";
	private static final String EXPORT_NAMESPACE = "export namespace";
	private static final String COMMON_NAMESPACE = "common namespace";

	/**
	 * Supplies the system loader, the reporter, the stack sizes, the class pool, the entry point
	 * and the resource lists that the write methods read.
	 */
	public AnalysisContext context;
	/**
	 * Ordered list of XML nodes, holding a title comment followed by a section element for each
	 * write call. writeToFile turns the list into the root's children.
	 */
	public ObjectVector information;

	public InformationWriter(AnalysisContext context) {
		this.context = context;
		information = new ObjectVector();
	}

	/**
	 * Serializes only the sections collected before the call. Sections added afterwards need
	 * another call to reach the file.
	 */
	public void writeToFile(String filePath) {
		// Root
		XmlElement root = XmlFactory.element(ROOT_TAG, null);

		// Contents
		XmlNode[] contents = new XmlNode[information.size()];
		// The copy keeps the order of the add calls, so each title comment stays directly before
		// its section.
		information.copyInto(contents);
		root.children = contents;

		// Document
		XmlDocument document = XmlFactory.document(null, root);

		// Serialization
		XmlOutput output = new XmlOutput();
		document.writeTo(output);

		// Ensure all directories needed to write to filePath exist
		File filePathFile = new File(filePath);
		// A bare file name has no parent to make.
		File dirs = filePathFile.getParentFile();
		if (dirs != null) dirs.mkdirs();

		// Write to file
		FileWriter writer = null;
		try {
			writer = new FileWriter(filePath);
			// The whole document is serialized in memory first and then written in one call.
			// FileWriter replaces any existing file at that path.
			writer.write(output.toString());
			AnalysisContext.logger.log(2, "Information file written to " + filePath);
		} catch (IOException e) {
			// A write failure is reported, not thrown.
			AnalysisContext.logger.log(64, 
					"Failed to write information file to " + filePath);
			context.reporter.report(new ClassFormatErrors().writeError(filePath));
		} finally {
			// Close is attempted even after a failed write, and an exception from close is
			// ignored.
			try { if (writer != null) writer.close(); } catch (IOException ioe) {}
		}
	}

	/**
	 * Adds the sections whose data the engine holds once it has generated: the selected methods,
	 * the stack the entry point's thread needs, the selected strings (in the order of the
	 * strings section), the types, the class-initialisation order and the bundles' resources.
	 * The other parts add theirs as they write their tables.
	 */
	public void writeEngine(AbstractEngine engine) {
		// mainUnit.lastIndex is the index of the last method, so lastIndex + 1 entries are copied.
		// For example, lastIndex 9 gives 10 methods.
		MethodInfo[] methods = new MethodInfo[engine.mainUnit.lastIndex + 1];
		System.arraycopy(engine.mainUnit.methods, 0, methods, 0, methods.length);
		writeSelectedMethods(methods);
		// Without an entry point, no thread stack section is written.
		if (context.entryPoint != null) {
			writeStackSizes(new StackAnalysis(context.entryPoint, methods), false);
		}
		Object[] symbols = context.classPool.table.values();
		NamedSymbol[] strings = new NamedSymbol[symbols.length];
		System.arraycopy(symbols, 0, strings, 0, strings.length);
		// Sorting by position puts the strings in section order, and writeInternStrings then
		// places each one at its sorted index. For example, positions 4, 0, 2 become array order
		// 0, 2, 4.
		java.util.Arrays.sort(strings, (x, y) -> Integer.compare(x.position, y.position));
		// Passes the last valid index. An empty pool gives -1 and an empty strings section.
		writeInternStrings(strings, strings.length - 1);
		writeTypes(engine.layoutBuilder);
		// The static initializers run in the order the walk laid their types out: supertypes first.
		ObjectVector clinits = new ObjectVector();
		// keyCount is used as the last valid index, as in writeTypes, so the bound is inclusive.
		for (int i = 0; i <= engine.layoutBuilder.keyCount; i++) {
			// Only initializers that the type declares and that were marked visited are added. A
			// type without one, or with an unvisited one, is left out of the order.
			MethodInfo clinit = engine.layoutBuilder.keys[i].findDeclaredMethod(context.getBuildConfig().staticInitializerName, context.getBuildConfig().voidDescriptor);
			if (clinit != null && clinit.visited) {
				clinits.add(clinit);
			}
		}
		MethodInfo[] clinitOrder = new MethodInfo[clinits.size()];
		clinits.copyInto(clinitOrder);
		writeClinitOrder(clinitOrder);
		// The resources the bundles declare, read through their loaders.
		ObjectTable resources = new ObjectTable();
		// resourceNames and resourceLoaders are read as parallel arrays: the loader at index i is
		// asked for the name at index i. A null result leaves that resource out of the section.
		for (int i = 0; i < context.resourceNames.length; i++) {
			byte[] bytes = context.resourceLoaders[i].getClassBytes(context.resourceNames[i].toCharArray());
			if (bytes != null) {
				resources.put(new ResourceName(context.resourceNames[i]), new ResourceData(bytes));
			}
		}
		writeResources(resources);
	}

	/**
	 * Each rank is the initializer's position in the given array, starting at 0. The loader
	 * attribute appears only when the owner's loader is not the system loader, so an entry has two
	 * or three attributes.
	 */
	public void writeClinitOrder(MethodInfo[] clinitOrder) {
		int elemCount = clinitOrder.length;
		XmlElement[] contents = new XmlElement[elemCount];
		for(int i = -1; ++i < elemCount;) {
			// Contents
			MethodInfo clinit = clinitOrder[i];
			LoadedClass clazz = clinit.owner;
			boolean differentLoader = clazz.loader != context.systemLoader;
			XmlAttribute[] initAttributes = new XmlAttribute[2 + (differentLoader ? 1 : 0)];
			int c = 0;
			initAttributes[c++] = XmlFactory.attribute(RANK_TAG, i);
			initAttributes[c++] = XmlFactory.attribute(DESCRIPTOR_TAG, clazz.toString());
			// c already points at the third and last slot here, so no increment is needed.
			if(differentLoader)
				initAttributes[c] = XmlFactory.attribute(TYPE_LOADER_TAG, clazz.loader.name);

			// Element
			contents[i] = XmlFactory.element(INIT_TAG, initAttributes);
		}
		XmlElement initOrder = XmlFactory.element(CLINIT_ORDER_TAG, null);
		initOrder.children = contents;

		// Write to File
		information.add(XmlFactory.comment(CLINIT_ORDER_TITLE));
		information.add(initOrder);
	}

	/**
	 * Each method gets a descriptor, a code size and a stack size, plus its loader name when the
	 * system loader did not load it. A method with codeBase 0 reports code size 0 whatever its
	 * codeLength holds.
	 */
	public void writeSelectedMethods(MethodInfo[] methods) {
		XmlElement[] contents = new XmlElement[methods.length];
		// Filling from the end keeps each element at its method's own index, so the section
		// follows the array order.
		for (int i = methods.length; --i >= 0;) {
			MethodInfo method = methods[i];
			// The image has one heap, so no method names its own.
			int allocationHeap = -1;
			Attribute methodLoader = method.owner.loader;
			boolean hasAllocationHeap = allocationHeap >= 0;
			boolean differentLoader = methodLoader != context.systemLoader;
			XmlAttribute[] methodAttributes = new XmlAttribute[3 + (differentLoader ? 1 : 0) + (hasAllocationHeap?1:0)];
			int c = 0;
			methodAttributes[c++] = XmlFactory.attribute(METHOD_DESCRIPTOR_TAG, method.describe());
			methodAttributes[c++] = XmlFactory.attribute(CODESIZE_TAG, method.codeBase != 0 ? method.codeLength : 0);
			methodAttributes[c++] = XmlFactory.attribute(STACKSIZE_TAG, context.stackSizeOf(method));
			if (differentLoader) 
				methodAttributes[c++] = XmlFactory.attribute(METHOD_LOADER_TAG, methodLoader.name);
			if (hasAllocationHeap) methodAttributes[c]=XmlFactory.attribute(ALLOCATION_HEAP_TAG, allocationHeap);
			contents[i] = XmlFactory.element(METHOD_TAG, methodAttributes);
		}

		XmlElement selectedMethods = XmlFactory.element(SELECTED_METHODS_TAG, null);
		selectedMethods.children = contents;

		information.add(XmlFactory.comment(SELECTED_METHODS_TITLE));
		information.add(selectedMethods);
	}

	/**
	 * methodStackSizes only chooses the title comment. The content is the entry point with its
	 * stack size and one cycle element per cycle found by the analysis. Any exception, such as a
	 * missing size for the entry point making intValue fail, is reported as an error and ends the
	 * section early.
	 */
	public void writeStackSizes(StackAnalysis info, boolean methodStackSizes) {
		try {
			// Entry point managing
			XmlAttribute[] entry = new XmlAttribute[2];
			int entriesCount = info.cycles.length;
			MethodInfo entrypoint = info.entrypoint;
			Object usedStackSize = info.stackSizes.get(entrypoint);
			int stackSize = ((Integer)usedStackSize).intValue();
			XmlElement entryL = XmlFactory.element(ENTRYPOINT_TAG, entry);
			entry[0] = XmlFactory.attribute(ENTRY_DESCRIPTOR_TAG, entrypoint.describe());
			entry[1] = XmlFactory.attribute(ENTRY_STACKSIZE_TAG, stackSize);
			// Initialize the contents array
			entryL.children = new XmlElement[entriesCount];

			// The element is added before the cycles are built. Its children array is already
			// sized and is filled below, so the cycles still appear when the document is
			// serialized.
			information.add(
					XmlFactory.comment(methodStackSizes ? 
							METHODS_STACK_TITLE : 
								THREAD_STACK_TITLE));
			information.add(entryL);

			// Cycles managing
			for (int n = entriesCount; --n >= 0;) {
				// Cycles are stored at their own index n, so their order matches info.cycles.
				MethodCode[] cycle = info.cycles[n];

				XmlAttribute[] cycleAttributes = new XmlAttribute[1];
				XmlAttribute[] methodAttributes;

				int cyclicMethodsCount = cycle.length;
				int cyclicMethodsSize = 0;
				XmlElement[] methods = new XmlElement[cycle.length];
				for (int i = -1; ++i < cyclicMethodsCount;) {
					MethodCode cyclicMethod = cycle[i];
					// A cycle's size is the sum of its methods' stack sizes. For example, methods
					// of 16 and 24 give 40.
					cyclicMethodsSize += context.stackSizeOf(cyclicMethod.method);
					// The tag constant is a non-null static final, so this always allocates
					// exactly one attribute.
					methodAttributes = new XmlAttribute[CYCLIC_DESCRIPTOR_TAG != null ? 1 : 0];
					methodAttributes[0]=XmlFactory.attribute(CYCLIC_DESCRIPTOR_TAG, cyclicMethod.method.describe());
					methods[i] = XmlFactory.element(CYCLIC_METHOD_TAG, methodAttributes);
				}
				cycleAttributes[0] = XmlFactory.attribute(CYCLE_SIZE_TAG, cyclicMethodsSize);
				XmlElement cyclic = XmlFactory.element(CYCLE_TAG, cycleAttributes);
				cyclic.children = methods;
				entryL.children[n] = cyclic;
			}

		} catch (Exception e) {
			// Can't write a stack size that has not been calculated ...
			context.reporter.report(new ClassFormatErrors().cannotWrite(ENTRYPOINT_TAG));
		}
	}

	/**
	 * Names follow the table's key order, and each resource element carries its name text and the
	 * size of its data. An empty table still adds an empty section with its title.
	 */
	public void writeResources(ObjectTable resources) {
		Object[] names = resources.keys();
		int resourcesCount = names.length;
		XmlElement[] contents = new XmlElement[resourcesCount];
		for (int r = resourcesCount; --r >= 0;) {
			ResourceName name = (ResourceName)names[r];
			ResourceData content = (ResourceData)resources.get(name);
			// Both tag constants are set, so this evaluates to 2, matching the two assignments
			// below.
			XmlAttribute[] attributes = new XmlAttribute[RESOURCE_NAME_TAG != null ? (RESOURCE_SIZE_TAG != null ? 2 : 1) : (RESOURCE_SIZE_TAG != null ? 1 : 0)];
			attributes[0] = XmlFactory.attribute(RESOURCE_NAME_TAG, name.toString());
			attributes[1] = XmlFactory.attribute(RESOURCE_SIZE_TAG, content.size);
			contents[r] = XmlFactory.element(RESOURCE_TAG, attributes);
		}
		XmlElement selectedResources = XmlFactory.element(SELECTED_RESOURCES_TAG, null);
		selectedResources.children = contents;
		information.add(XmlFactory.comment(SELECTED_RESOURCES_TITLE));
		information.add(selectedResources);
	}

	/**
	 * propertyNames fixes both the order and which entries appear. Each name is looked up in
	 * properties for its value, and both attributes are written from the symbols' name arrays.
	 */
	public void writeProperties(ObjectTable properties, Object[] propertyNames) {
		int count = propertyNames.length;
		XmlElement[] props = new XmlElement[count];
		for (int z = count; --z >= 0;) {
			XmlAttribute[] contents = new XmlAttribute[PROPERTY_NAME_TAG != null ? (PROPERTY_VALUE_TAG != null ? 2 : 1) : (PROPERTY_VALUE_TAG != null ? 1 : 0)];
			NamedSymbol key = (NamedSymbol)propertyNames[z];
			NamedSymbol value = (NamedSymbol)properties.get(key);
			contents[0] = XmlFactory.attribute(PROPERTY_NAME_TAG, key.name);
			contents[1] =XmlFactory.attribute(PROPERTY_VALUE_TAG, value.name);
			props[z] = XmlFactory.element(PROPERTY_TAG, contents);
		}
		XmlElement systemProperties = XmlFactory.element(JAVA_PROPERTIES_TAG, null);
		systemProperties.children = props;

		information.add(XmlFactory.comment(ADDED_PROPERTIES_TITLE));
		information.add(systemProperties);
	}

	public void writeInternStrings(NamedSymbol[] internStrings, int lastIndex) {
		// Indexes 0 to lastIndex inclusive; entries for unselected strings stay null in the children
		// array.
		XmlText[] texts = new XmlText[lastIndex + 1];
		NamedSymbol s;
		for (int i = lastIndex; i >= 0; i--) {
			s = internStrings[i];
			if (s.visited) {
				// Write an actual string constant
				texts[i] = new XmlText(0, s.name.length, s.name);
			}
		}

		XmlElement selectedStrings = XmlFactory.element(SELECTED_INTERN_TAG, null);
		selectedStrings.children = texts;

		information.add(XmlFactory.comment(SELECTED_INTERN_TITLE));
		information.add(selectedStrings);
	}

	/**
	 * Maps flagsExtra 1 to the common namespace label, 2 to the export label, and any other value
	 * to the private label.
	 */
	private String namespaceName(LoadedClass clazz) {
		String namespaceName;
		if (clazz.flagsExtra == 1) 
			namespaceName = COMMON_NAMESPACE;
		else if (clazz.flagsExtra == 2) 
			namespaceName = EXPORT_NAMESPACE;
		else
			namespaceName = PRIVATE_NAMESPACE;
		return namespaceName;
	}

	/**
	 * Adds the selected types to the information, with their allocation heap.
	 * @param layout layout of the classes to write.
	 */
	public void writeTypes(ClassLayoutBuilder layout) {
		// keys holds the laid-out classes from index 0 to keyCount inclusive.
		LoadedClass[] classes = layout.keys;
		int count = layout.keyCount;
		// First pass keeps the depth as is, second pass shifts it past the deepest type of the first pass.
		int elemCount = count + 1;
		XmlNode[] types = new XmlNode[elemCount];
		// Both passes fill from the end of the array: interfaces take the tail and classes the
		// front, each group in layout order. Classes are therefore listed before interfaces, and
		// every slot gets an element.
		int i = elemCount;
		for (int n = count; n >= 0; n--) {
			LoadedClass clazz = classes[n];
			if (clazz.isInterface()) types[--i] = typeElement(clazz, layout, 0);
		}
		// baseDepth is one past the deepest depth recorded so far. For example, interfaces at
		// depths 0 and 1 give baseDepth 2, so a class of depth 3 is written as 5. maxDepth is a
		// field, so it keeps its value between calls.
		int baseDepth = maxDepth + 1;
		for (int n = count; n >= 0; n--) {
			LoadedClass clazz = classes[n];
			if (!clazz.isInterface()) types[--i] = typeElement(clazz, layout, baseDepth);
		}

		// The count attribute is keyCount + 1, the number of type elements written.
		XmlElement selectedTypes = XmlFactory.element(SELECTED_TYPE_TAG, new XmlAttribute[] {XmlFactory.attribute(TYPE_COUNT_TAG, elemCount)});
		selectedTypes.children = types;

		information.add(XmlFactory.comment(SELECTED_TYPES_TITLE));
		information.add(selectedTypes);
	}

	/**
	 * Highest depth written so far by typeElement. writeTypes reads it between its two passes to
	 * offset the classes.
	 */
	private int maxDepth = 0;
	private XmlElement typeElement(LoadedClass clazz, ClassLayoutBuilder layout, int depth) {
		// One heap: no type names its own. Only a class that can have instances has an
		// instance size.
		int heapAffectation = -1;
		boolean holdObject = !clazz.isInterface() && !clazz.isAbstract() && !clazz.isArray();
		// Two fixed attributes (descriptor and depth) plus one for each optional attribute that
		// applies, so the increments below fill the array exactly.
		XmlAttribute[] attributes = new XmlAttribute[2 + (holdObject?1:0) + (heapAffectation>=0?1:0) + (clazz.loader != context.systemLoader?1:0)];
		int a = -1;
		attributes[++a] = XmlFactory.attribute(TYPE_DESCRIPTOR_TAG, clazz.toString());
		if (holdObject) {
			// Four per field slot: 3 slots give an instance size of 12.
			attributes[++a] = XmlFactory.attribute(INSTANCE_SIZE_TAG, clazz.fieldSlotCount * 4);
		}
		if (heapAffectation >= 0) 
			attributes[++a] = XmlFactory.attribute(TYPE_ALLOCATION_HEAP_TAG, heapAffectation);
		if (clazz.loader != context.systemLoader) 
			attributes[++a] = XmlFactory.attribute(TYPE_LOADER_TAG, clazz.loader.name);
		int depthValue = clazz.depth + depth;
		// Records the deepest value written, which writeTypes uses as the base for the classes
		// after the interfaces.
		if (depthValue > maxDepth) maxDepth = depthValue;
		attributes[++a] = XmlFactory.attribute(DEPTH_TAG, depthValue);
		return XmlFactory.element(TYPE_TAG, attributes);
	}

	/**
	 * Adds the selected immutable objects to the information, with the size
	 * given by the writer. 
	 * @param writer
	 * @param immutables
	 */
	public void writeImmutables(AbstractRodataWriter writer, ObjectTable immutables) {
		// Keys come from keys() and the count from size(), and each key is cast to a NamedSymbol
		// whose name is the id. The size is whatever the rodata writer reports for the mapped
		// value.
		Object[] oKeys = immutables.keys();
		int count = immutables.size();
		XmlElement[] imm = new XmlElement[count];
		for (int i = count; --i >= 0;) {
			NamedSymbol key = (NamedSymbol) oKeys[i];
			char[] id = key.name;
			int size = writer.entrySize(immutables.get(oKeys[i]));

			XmlAttribute[] attributes = new XmlAttribute[IMMUTABLE_ID_TAG != null ? (IMMUTABLE_SIZE_TAG != null ? 2 : 1) : (IMMUTABLE_SIZE_TAG != null ? 1 : 0)];
			attributes[0] = XmlFactory.attribute(IMMUTABLE_ID_TAG, id);
			attributes[1] = XmlFactory.attribute(IMMUTABLE_SIZE_TAG, size);
			imm[i] = XmlFactory.element(IMMUTABLE_TAG, attributes);
		}
		XmlElement immutablesL = XmlFactory.element(SELECTED_IMMUTABLES_TAG, null);
		immutablesL.children = imm;
		information.add(XmlFactory.comment(SELECTED_IMMUTABLES_TITLE));
		information.add(immutablesL);
	}

	/**
	 * Stack group i gets id i, its name, and its single flag written as the text true or false.
	 * Its children are the methods in sgMethods[i], so both arrays are read in parallel by index.
	 */
	public void writeStackGroups(StackGroupDescriptor[] sgDescs, 
			ObjectVector[] sgMethods) {
		XmlElement[] stackGroups = new XmlElement[sgDescs.length];
		
		for (int i = 0; i < stackGroups.length; i++) {
			StackGroupDescriptor desc = sgDescs[i];
			XmlAttribute[] attributes = new XmlAttribute[STACKGROUP_ID_TAG != null ? (STACKGROUP_NAME_TAG != null ? (STACKGROUP_SINGLE_TAG != null ? 3 : 2) : (STACKGROUP_SINGLE_TAG != null ? 2 : 1)) : (STACKGROUP_NAME_TAG != null ? (STACKGROUP_SINGLE_TAG != null ? 2 : 1) : (STACKGROUP_SINGLE_TAG != null ? 1 : 0))];
			attributes[0] = XmlFactory.attribute(STACKGROUP_ID_TAG, i);
			attributes[1] = XmlFactory.attribute(STACKGROUP_NAME_TAG, desc.name);
			attributes[2] = XmlFactory.attribute(STACKGROUP_SINGLE_TAG, Boolean.toString(desc.single));
			stackGroups[i] = XmlFactory.element(STACKGROUP_TAG, attributes);
			
			MethodInfo[] sgms;
			// Copies the vector into a new array of the same size, so the method elements keep the
			// vector's order.
			sgMethods[i].copyInto(sgms = new MethodInfo[sgMethods[i].size()]);
			XmlElement[] nodes = new XmlElement[sgms.length];
			
			for (int j = sgms.length; --j >= 0;) {
				MethodInfo sgMethod = sgms[j];
				XmlAttribute[] methodAttributes = new XmlAttribute[STACKGROUP_DESCRIPTOR_TAG != null ? 1 : 0];
				methodAttributes[0] = XmlFactory.attribute(STACKGROUP_DESCRIPTOR_TAG, sgMethod.describe());
				nodes[j] = XmlFactory.element(STACKGROUP_METHOD_TAG, methodAttributes);
			}
			
			stackGroups[i].children = nodes;
		}
		
		XmlElement stackGroupsL = XmlFactory.element(STACKGROUPS_TAG, null);
		stackGroupsL.children = stackGroups;
		information.add(XmlFactory.comment(STACK_GROUPS_TITLE));
		information.add(stackGroupsL);
	}

	/**
	 * The element is built by the caller and appended unchanged after its title comment.
	 */
	public void writeStackGroupBundles(XmlElement sgbundles) {
		information.add(XmlFactory.comment(STACKGROUP_BUNDLES_TITLE));
		information.add(sgbundles);
	}
}
