package com.fenreren.soar.engine.nativeinterface;

import com.base.util.ObjectVector;
import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.ClassPool;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.engine.nativeinterface.members.MemberTableWriter;
import com.fenreren.soar.engine.nativeinterface.stackgroup.Descriptors;
import com.fenreren.soar.engine.nativeinterface.stackgroup.StackGroupDescriptor;
import com.fenreren.soar.engine.nativeinterface.stackgroup.errors.StackGroupPatcher;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.linker.emit.ClassEmitter;
import com.fenreren.soar.output.InformationWriter;

/**
 * Handle the stack group.
 *
 */
public class StackGroupHandler
	implements Lifecycle {

	/** Prefix for the generated literals. */
    public static final String NI_STACKGROUP_PREFIX = "_ni_stackgroup_";

    /** The suffix for the instances' size of a stackGroup */
    public static final String INSTANCE_SIZE_SUFFIX = "_instancesize";

    // Suffix of the external symbol literal representing the memory start
    // address of the stack group
    /** The suffix for the memory start address of a stackGroup */
    public static final String MEMORY_START_SUFFIX = "_memoryStart";

    // Suffix of the external symbol literal representing the memory end address
    // of the stack group
    /** The suffix for the memory end address of a stackGroup */
    public static final String MEMORY_END_SUFFIX = "_memoryEnd";

    /** The suffix for the number of instances of a stackGroup */
    public static final String INSTANCES_NUMBER_SUFFIX = "_instancesnumber";

	/** Running context access. */
	protected AnalysisContext context;

	/** The host engine. */
	private AbstractEngine host;

	/** Loader for this handler. */
	private StackGroupLoaderBase loader;

	/** List of stack groups. */
	private StackGroupDescriptor[] stackGroups;

	/** List of members referencing each stack group. */
	private ObjectVector[] memberSets;

	/** The members the loaded files name, resolved on the class path loader. */
	public MemberTableWriter memberTable;

	/** Symbol name table. */
	private NamedSymbol[] groupTables;

	/** Size of the table. */
	private int tableSize;

	/**
	 * Constructure.
	 * @param aContext the application context
	 */
	public StackGroupHandler(AnalysisContext aContext, AbstractEngine aHost) {
		// keepup context
		context = aContext;
		// host must be set before initialize, which reads the platform definition through it.
		host = aHost;

		// create and initialize loader
		loader = createLoader();
		// createLoader can be overridden, and here it runs during construction, before any
		// subclass fields are set.
		initialize();

		// don't continue anymore if load really failed
		if (context.reporter.hasErrors()) {
			// Errors recorded while loading stop construction with an empty ClassFormatErrors.
			throw new ClassFormatErrors();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {
		// build symbol tables
		buildTables();
		// put each selected method in its group
		classifyMethods();
		// the information file gets the groups whether an image is written or not
		writeRecords();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// the engine resets and updates only when an image is written
		if (!context.options.noImage) {
			// compute table size
			computeTableSize();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update() {
		if (!context.options.noImage) {
			// emit stack group table
			emitTable();
		}
	}

	/**
	 * Load the stack group definitions.
	 */
	public void initialize() {

		// load the context definition
		loader.load(context.options.stackGroupFile);

		// load the platform definition
		loader.load(host.context.platform.stackGroupDefinition);

		// create an empty member set for each group
		stackGroups = loader.getStackGroups();
		// Groups are taken after both files, so groups added by the platform definition get a
		// member set too.
		memberSets = new ObjectVector[stackGroups.length];
		for (int i = stackGroups.length; --i >= 0; ) {
			memberSets[i] = new ObjectVector();
		}

		// create the member table
		memberTable = new MemberTableWriter(loader.getMembers());

		// resolve members
		memberTable.resolve(context.systemLoader, context.getSymbolTable());

		// a member that names no loaded method is only a warning (printed in verbose mode)
		char[][] missing = memberTable.unresolved();
		for (int i = 0; i < missing.length; i++) {
			ClassFormatErrors warning = new ClassFormatErrors().unresolvedMember(new String(missing[i]), "stack groups");
			warning.fatal = false;
			context.reporter.report(warning);
		}

	}

	/**
	 * Resolve the status of every method the engine selected, which records the members of each
	 * group. Without groups every status is 207 and nothing is recorded.
	 */
	public void classifyMethods() {
		if (stackGroups.length == 0) {
			return;
		}
		MethodInfo[] methods = host.mainUnit.methods;
		for (int i = 0, last = host.mainUnit.lastIndex; i <= last; i++) {
			int status = resolveStatus(methods[i]);
			context.trace("stack group status " + status + ": " + methods[i]);
		}
	}

	/**
	 * Find the stack group index.
	 * @param aMethodInfo the method to find
	 * @return index in the table
	 */
	public int findIndex(MethodInfo aMethodInfo) {

		// format identifier textual name
		char[] memberName = formatMethodName(context.getSymbolTable(), aMethodInfo.owner.name, aMethodInfo.name,
				aMethodInfo.descriptor);

		// search the member
		int index = Descriptors.indexOf(stackGroups, memberName);
		// -2 means the name matches more than one group and is reported as an error; -1 means no
		// group.
		if (index == -2) {

			// ambiguous case on name
			context.reporter.report(new StackGroupPatcher().ambiguousMember(
					memberName));

		} else if (index != -1) {

			// save method reference
			recordReference(index, aMethodInfo);

		}

		// returns index
		return index;

	}

	/**
	 * Register the reference into the member set.
	 * @param groupIndex the stack group index
	 * @param aMethodInfo the method to register
	 */
	public void recordReference(int groupIndex, MethodInfo aMethodInfo) {
		memberSets[groupIndex].add(aMethodInfo);
	}

	/**
	 * Build name tables for each stack groups.
	 */
	public void buildTables() {

		// update handle
		ClassPool theClassPool = context.classPool;

		// create a symbol for each group name
		StackGroupDescriptor[] theStackGroups = stackGroups;
		// One symbol per group, in the same order as stackGroups, which emitTable relies on.
		groupTables = new NamedSymbol[theStackGroups.length];
		for (int i = theStackGroups.length; --i >= 0; ) {

			// symbol of the current group
			groupTables[i] 	= theClassPool.intern(theStackGroups[i].name);
			// a selected symbol gets its position in the strings section
			groupTables[i].visited = true;

		}

	}

	/**
	 * Write all recorded references.
	 */
	public void writeRecords() {

		try {

			// write members
			context.getInformationWriter().writeStackGroups(
					stackGroups, memberSets);

		} catch (Exception e) {

			// error writing records
			context.reporter.report(new ClassFormatErrors().cannotWrite(
					InformationWriter.STACKGROUPS_TAG));

		}

	}

	/**
	 * Compute table size.
	 */
	public void computeTableSize() {

		// reserve the table
		host.emitter.reserve();

		// compute size for stack group segment: four words and one byte per group
		tableSize = 17 * stackGroups.length	 	// number of group
						+ 3;						// align on 4 bytes

		// Rounds up to a multiple of 4. Example: 3 groups give 51 + 3 = 54, which becomes 52.
		tableSize &= ~3;
	}

	/**
	 * Emit the stack group table.
	 */
	public void emitTable()	{
		// update handle
		ClassEmitter theEmitter = host.emitter;

		// create the table data
		int tableSize = this.tableSize;
		// Size must come from computeTableSize; emitTable writes 16 bytes plus one flag byte for
		// each group.
		ResourceHandle theTableData = new ResourceHandle(0, tableSize,
				context.getByteOrder(), true);

		// emit attribute table
		StackGroupDescriptor[] theStackGroups = stackGroups;

		// write one entry per stack group
		int position = 0;
		NamedSymbol[] theGroupTables = groupTables;
		for (int i = 0, count = theStackGroups.length; i < count; i++) {

			// locate current table
			NamedSymbol theCurrentGroupTable = theGroupTables[i];
			StackGroupDescriptor current = theStackGroups[i];

			// update table symbol
			if (theCurrentGroupTable.position == -1) {
				// A group symbol must already have a position before the table is emitted.
				throw new NumericError().withNumber(54);
			}

			int theTableReference = theCurrentGroupTable.position;
			theTableData.writeInt(position,
					theTableReference);
			theEmitter.addRelocation(position,
					theEmitter.symbolRelocation);
			position += 4;

			// Writes the memory start, memory end and instance count words in that order, each 4
			// bytes.
			position =
					writeEntry(theTableData,
													writeEntry(theTableData,
															writeEntry(theTableData,
																	position, current, MEMORY_START_SUFFIX),
															current, MEMORY_END_SUFFIX), current, INSTANCES_NUMBER_SUFFIX);

		}

		// write 'single' attribute
		for (int i = 0, count = theStackGroups.length; i < count; i++) {
			// The single flags follow all 16-byte entries as one byte per group, in group order.
			theTableData.writeByte(position,
					(byte)(theStackGroups[i].single ? 1 : 0));
			position += 1;
		}

		// register the table data, labelled as reserved
		ist.code.labels.Label theTable = theEmitter.createLabel(
						ClassEmitter.stackGroupsSection, 0, 4,
						theTableData.buffer);
		theEmitter.setLabel(theTable, theEmitter.stackGroups);
		theEmitter.align(
				theTable,
						theEmitter.alignment);

		// record the number of tables
		theEmitter.header.tableCount = stackGroups.length + 1;

	}

	/**
	 * Write a stack group entry.
	 * @param anEntries resource entries
	 * @param position the current position
	 * @param aStackGroupDescriptor the stack group descriptor
	 * @param aStringValue the value to be written
	 * @return new position for entry
	 */
	public int writeEntry(ResourceHandle anEntries, int position,
			StackGroupDescriptor aStackGroupDescriptor, String aStringValue) {
		// update handle
		ClassEmitter theEmitter = host.emitter;

		// build the symbol name
		StringBuffer theSymbolName = new StringBuffer();
		theSymbolName
				.append(NI_STACKGROUP_PREFIX)
				.append(aStackGroupDescriptor.name)
				.append(aStringValue);

		// write entry
		theEmitter.addRelocation(
				position,
				theEmitter.addSymbol(theSymbolName.toString()));
		// The slot is written as 0; the relocation to the symbol supplies the value.
		anEntries.writeInt(position, 0);

		// move forward
		return position + 4;

	}

	/**
	 * Format the specified method as
	 * <code>&lt;class-name&gt;.&lt;method-name&gt;(&lt;parameter-types&gt;)&lt;return-type&gt;</code>,
	 * with Java type names separated by commas.
	 * @return a well formatted method name.
	 */
	public static char[] formatMethodName(CharPool aSymbolTable,
			char[] aStructuredName, char[] aBaseName, char[] aDescriptorName) {
		// create the string buffer
		StringBuffer theMethodDefinition = new StringBuffer();

		// replace / by .
		theMethodDefinition.append(new String(aStructuredName).replace('/', '.'));
		// append '.'
		theMethodDefinition.append('.');
		// append method name
		theMethodDefinition.append(aBaseName);
		// append '('
		theMethodDefinition.append('(');

		// method signature
		char[] theSignature = aDescriptorName;

		// Descriptors start with '(', so parsing begins at index 1.
		int index = 1; // after '<open parenthesis>'

		// loop until we have found ')'
		if (theSignature[index] != ')') {

			for (; ;) {

				// append the parameter type
				index = appendType(theMethodDefinition, theSignature, index);

				// finished ?
				if (theSignature[index] == ')') {

					// yes
					break;

				}

				// continue
				theMethodDefinition.append(',');

			}

		}

		// append ')' and new search position
		theMethodDefinition.append(')');
		// Steps past ')' to reach the return type.
		index++;

		// analyze return type
		appendType(theMethodDefinition, theSignature, index);

		// return method name
		theSignature = theMethodDefinition.toString().toCharArray();
		return aSymbolTable.intern(theSignature, 0, theSignature.length);
	}

	/**
	 * Append the Java name of the type starting at the given position of a
	 * descriptor.
	 * @param theMethodDefinition the buffer to append to
	 * @param theSignature the descriptor
	 * @param index the position of the type in the descriptor
	 * @return the position following the type
	 */
	private static int appendType(StringBuffer theMethodDefinition, char[] theSignature, int index) {
		// count array dimensions
		int dimensions = 0;
		char theType;
		// Leading '[' characters count array dimensions. Example: "[[I" gives int[][].
		while ((theType = theSignature[index++]) == '[') {
			dimensions++;
		}

		String theFormattedName;
		switch (theType) {
			case 'V':
				// void
				theFormattedName = "void";
				break;

			case 'Z':
				// boolean
				theFormattedName = "boolean";
				break;

			case 'B':
				// byte
				theFormattedName = "byte";
				break;

			case 'C':
				// character
				theFormattedName = "char";
				break;

			case 'S':
				// short
				theFormattedName = "short";
				break;

			case 'I':
				// int
				theFormattedName = "int";
				break;

			case 'J':
				// long
				theFormattedName = "long";
				break;

			case 'F':
				// float
				theFormattedName = "float";
				break;

			case 'D':
				// double
				theFormattedName = "double";
				break;

			case 'L':
				// object
			{
				// append object name
				int theObjectNameStart = index;
				// The index ends just past ';', so the name length is index - start - 1.
				while (theSignature[index++] != ';') {
					// through loop
				}

				theFormattedName =
						new String(theSignature, theObjectNameStart,
								(index - theObjectNameStart) - 1)
								.replace('/', '.');

				break;
			}

			default:
				// Any other descriptor character aborts formatting.
				throw new RuntimeException();

		}

		// append formatted name
		theMethodDefinition.append(theFormattedName);

		for (int i = dimensions; --i >= 0;) {
			theMethodDefinition.append("[]");
		}

		return index;
	}

	/**
	 * Tells whether the given stack group index is reserved.
	 * @param aStackGroupIndex
	 *            the stack group index.
	 * @return always false.
	 */
	public boolean isReservedIndex(int aStackGroupIndex) {
		// return always false
		return false;
	}

	/**
	 * Create dedicated loader.
	 * @return the stack group loader
	 */
	public StackGroupLoaderBase createLoader() {
		// createLoader is called from the constructor, so overrides must not depend on subclass
		// fields.
		return new StackGroupLoader(context);
	}

	/**
	 * Resolve the status of a method according to its stack group.
	 * @param aMethodInfo the method to resolve
	 * @return the status of the method
	 */
	public int resolveStatus(MethodInfo aMethodInfo) {

		// locate stack group index
		int aStackGroupIndex = findIndex(aMethodInfo);
		// Only a real group index gives 208; -1, and -2 for ambiguous names, give 207 unless
		// reserved.
		if (aStackGroupIndex < 0 || isReservedIndex(aStackGroupIndex)) {

			// not in a stack group, or in a reserved one
			return 207;

		} else {

			// member of a stack group
			return 208;

		}

	}

}
