package com.fenreren.soar.engine.debug;

import com.base.util.ArraySorter;
import com.base.util.ObjectTable;
import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.IntRange;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MemberRef;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.NodeVisitor;
import com.fenreren.soar.classfile.ParsedMember;
import com.fenreren.soar.classfile.SourceTypeDecl;
import com.fenreren.soar.code.BasicBlock;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.image.layout.ClassInfo;
import com.fenreren.soar.image.sink.ImageSink;
import com.fenreren.soar.tools.DebugTrace;
import com.fenreren.soar.tools.JavaProperty;

import ist.image.io.ByteOutput;
import ist.linker.image.OutputImage;
import ist.linker.image.Symbol;
import ist.microjvm.OffsetProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Generates the type debug records of an image.
 */
public class ImageWriter extends NodeVisitor implements TypeTags {
	public final static int
	ENTRY_BYTES = 4;

	/**
	 * The largest record in bytes. A larger record is error 30, as is a record whose bytes differ
	 * from the size computed for it.
	 */
	public static int maxRecordSize = 0xFFFF;
	
	public FileWriter writer;
	
	/**
	 * The generator context
	 */
	public AnalysisContext context;
	
	/**
	 * The stream the records are written to: its words are in the target's byte order.
	 */
	public ByteOutput out;

	/**
	 * Name reported when writing the field records fails.
	 */
	public String outputName;

	public DebugInfo group;
	
	/**
	 * The image that receives the written records.
	 */
	public OutputImage outputImage;
	
	public ImageSink imageSink;
	
	public OffsetProvider offsetSource;

	/**
	 * The class file written in the header; none is (a length of 0).
	 */
	public byte[] classFileContents;
	
	/**
	 * All the type nodes of the image: the loaders.
	 */
	Attribute[] nodes;
	
	/**
	 * A unique name for unknown elements.
	 */
	private char[] unknownName;

	/** Tagged 's' (strings), 't' (throwables) and 'c' (classes). */
	protected static LoadedClass stringClass;

	protected static LoadedClass throwableClass;

	protected static LoadedClass classClass;

	/** The handlers of each method, computed once. */
	private final ObjectTable handlerCache = new ObjectTable();

	public ImageWriter(AnalysisContext context, DebugInfo group) {
		super();
		this.context = context;
		this.group = group;
		this.offsetSource = group.sink;
		this.imageSink = group.sink;
		this.out = new ByteOutput(1024, 4096);
		out.bigEndian = context.platform.bigEndian;
		this.outputName = context.options.getImagePath();
		
		stringClass = Attribute.stringClass;
		throwableClass  = Attribute.throwableClass;
		
		unknownName = new char[] {
			'u', 'n', 'k', 'n', 'o', 'w',
		};
		
		classClass = Attribute.classClass;
	}
	
	/**
	 * Writes the header, the properties, the type nodes and the type records
	 * to the output image.
	 */
	public void write() {
		beginOutput();
		try {
			writeHeader(System.currentTimeMillis());
			
			writeProperties();
			writeNodes();
			writeTypeRecords();
		} finally {
			// Always runs so the image is closed and the buffer copied even if a step throws.
			endOutput();
		}
		
	}
	

	/** Write the JavaProperties stored in the context **/
	private void writeProperties() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Properties props = new Properties();
		for (JavaProperty prop : context.options.properties)
			props.put(prop.name, prop.value);		
		// IOException cannot occur writing to a ByteArrayOutputStream, so it is ignored.
		try {
			props.store(bytes, null);
		} catch (IOException e) {}
		byte[] propStrings = bytes.toByteArray();
		
		// store the size of the properties and properties string
		out.writeInt(propStrings.length);
		out.write(propStrings);
		
	}

	/**
	 * Called by 'write' before anything else.
	 */
	public void beginOutput() {
		// Must run before any writeReference, since references are registered against this image.
		outputImage = imageSink.beginImage(out.bytes);
	}
	
	

	/**
	 * Writes the type nodes and the index of the first defined one.
	 */
	public void writeNodes() {
		nodes = context.attributes;
		int nodeCount = nodes.length;
		out.writeInt(nodeCount);
		int firstDefinedIndex = -1;
		for (int nodeIndex = 0, nodeLength =  nodes.length; nodeIndex < nodeLength; nodeIndex++) {
			Attribute decl = nodes[nodeIndex];
			// Each visit writes a node record into out, so the order of nodes is the order of
			// records.
			decl.accept(this);
			// The class-path loader, which the other loaders delegate to, is the first defined node.
			if (decl == context.systemLoader)
				firstDefinedIndex = nodeIndex;
		}
		// Stays -1 if firstDefined is not among the nodes.
		out.writeInt(firstDefinedIndex);
	}
	
	/**
	 * Called once for each attribute.
	 */
	@Override
	public void visitAttribute(Attribute attribute) {
		// A node's id is its index among the nodes; it is defined once it defined a class.
		writeShort(indexOfNode(attribute));
		out.write((byte) (attribute.loadedCount > 0 ? 0 : 1));
		Attribute sourceNode = attribute.getParent();
		int sourceIndex = -1;
		if (sourceNode != null)
			sourceIndex = indexOfNode(sourceNode);
		// -1 marks an attribute without a source.
		out.writeInt(sourceIndex);
	}
	
	private int indexOfNode(Attribute node) {
		// Searched from the end; with duplicates the last index wins.
		for (int nodeIndex = nodes.length; --nodeIndex >= 0; )
			if (nodes[nodeIndex] == node)
				return nodeIndex;
		// Every node written as a source or class node must be in nodes; otherwise error code 62
		// is thrown.
		throw new NumericError().withNumber(62);
	}

	private ClassLayoutBuilder layout() {
		return group.engine.layoutBuilder;
	}

	/** True for a type of the image (the walk registered it in the layout). */
	private boolean isSelected(LoadedClass type) {
		ClassLayoutBuilder layout = layout();
		int index = type.getIndex();
		return index >= 0 && index <= layout.keyCount && layout.keys[index] == type;
	}
	
	public void writeTypeRecords() {
		ClassLayoutBuilder layout = layout();
		int typeCount = layout.keyCount;
		LoadedClass[] types = layout.keys;
		
		// Each type generates a byte count and what follows can be decoded
		// using that count.

		out.writeInt(typeCount + 1);
		// Starts at typeCount, not typeCount - 1, so typeCount + 1 records are written in reverse
		// key order; keys must therefore hold typeCount + 1 entries.
		for (int typeIndex = typeCount; typeIndex >= 0; typeIndex--)
			types[typeIndex].accept(this);
	}
	
	public int currentOffset() {
		return offsetSource.currentOffset();
	}
	
	public int parseIndexFromName() {
		char[] nameChars = outputName == null ? new char[0] : new File(outputName).getName().toCharArray();
		int result = 0;
		// The digits of the name, read from the first, make the index; "a1b2" gives 12.
		for (int nameIndex = 0; nameIndex < nameChars.length; nameIndex++) {
			char nameCh = nameChars[nameIndex];
			if (Character.isDigit(nameCh))
				result = (result * 10) + Character.digit(nameCh, 10);
		}
		return result;
	}

	
	public byte getFlags() { return 0; }

	
	public void writeHeader(long timeStamp) {
		int index = parseIndexFromName();
		int offset = currentOffset();		
		byte fl = getFlags();
		
		writeLong(timeStamp);
		writeReference(0, imageSink.getStartSymbol());
		writeReference(0, imageSink.getEndSymbol());
		out.writeInt(offset);
		out.writeInt(index);
		out.write(fl);
		// Fixed marker word written between the flags and the class file contents; the reader
		// depends on this exact position.
		out.writeInt(-1430532899);
		// A missing class file is written as length 0, so a reader sees the same layout as for an
		// empty one.
		if (classFileContents == null)
			out.writeInt(0);
		else {
			out.writeInt(classFileContents.length);
			out.write(classFileContents);
		}

	}
	
	public void writeTypeRecord(LoadedClass klass, byte type) {
		
		int nameLength 			= klass.name.length;
		int interfaceCount 		= 0; 							// count of selected interfaces
		SourceTypeDecl[] interfaces 	= klass.resolvedInterfaces;

		if (interfaces != null) {
			for (int interfaceIndex = interfaces.length; --interfaceIndex >= 0; ) {
				if (isSelected(interfaces[interfaceIndex])) interfaceCount++;
			}			
		}
		
		ClassInfo info = ClassInfo.lookup(layout(), klass);
		
		int methodCount = info.methodCount;
		MethodInfo[] methods = info.methods;
		
		// The class model keeps no field data: its count is 0.
		int fieldCount = 0;
		
		// Expected record size; method names and signatures are added while writing them.
		int arraySize = 49 + nameLength + fieldCount + 12 + interfaceCount * 4
				+ 2 * methodCount * 4 + extraSize(klass) + 1;
		
		int referenceOffset = out.size();
		
		writeReference(0, klass);
		out.write(type);
		out.writeInt(klass.accessFlags);
		// The source of a type is its superclass.
		if (klass.superclass == null || !isSelected(klass.superclass))
			out.writeInt(-1);
		else {
			writeReference(0, klass.superclass);
		}
		
		out.writeInt(nameLength);
		
		writeBytes(klass.name); 
		
		out.writeInt(interfaceCount);

		if (interfaceCount > 0) {
			for (int interfaceIndex = interfaces.length; --interfaceIndex >= 0; ) {
				SourceTypeDecl itf = interfaces[interfaceIndex];
				if (isSelected(itf))
					writeReference(0, itf);
		}
		}

		out.writeInt(methodCount);
		for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
			char[] name = methods[methodIndex].name;
			out.writeInt(name.length);
			writeBytes(name);
			arraySize += name.length;
		}
		for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
			char[] signature = methods[methodIndex].descriptor;
			out.writeInt(signature.length);
			writeBytes(signature);
			arraySize += signature.length;
		}
		
		out.writeInt(fieldCount);

		int typeId = idOfType(klass);
		out.writeInt(typeId);
		
		if (klass instanceof SourceTypeDecl) {
			out.writeInt(klass.accessFlags);
		}
		else
			out.writeInt(0);
		
		
		int loaderIndex = indexOfNode(klass.loader);
		out.writeInt(loaderIndex);
		
		out.writeInt(info.instanceOffset);
		out.writeInt(info.instanceSize);
		out.writeInt(info.staticOffset);
		out.writeInt(info.staticSize);
		
		// The system types are those of the class-path loader.
		out.write((byte)(klass.loader == context.systemLoader ? 1 : 0));
		
		// Extra space for inheritance
		int xsize = extraSize(klass);
		out.writeInt(xsize);
		writeExtra(klass);
		// The record size is checked after writing: arraySize is the fixed part plus every method
		// name and signature length added while writing, so any field added to the record must
		// also be added to the initial sum or extraSize, otherwise error code 30 is thrown.
		checkSize(referenceOffset, arraySize);

	}
	
	public int extraSize(LoadedClass type) {
		return 0;
	}
	
	public void writeExtra(LoadedClass type) {}

	
	private int idOfType(LoadedClass type) {
		ClassInfo qclass = ClassInfo.lookup(layout(), type);
		if (qclass == null)
			throw new NumericError().withNumber(30);
		return qclass.id;
	}

	/**
	 * Error 30 unless the record that starts at start is size bytes long, at most maxRecordSize.
	 */
	private void checkSize(int start, int size) {
		if (size > maxRecordSize || start + size != out.size())
			throw new NumericError().withNumber(30);
	}

	
	public void endOutput() {
		// Copies only the used size of the buffer, not its capacity.
		outputImage.data = new byte[out.size()];
		System.arraycopy(out.bytes, 0, outputImage.data, 0, out.size());
		imageSink.endImage(outputImage);
		
		if (writer != null)
			try {
				writer.close();
			} catch (IOException e) {}
	}

	
	public void writeClassRecord(LoadedClass klass, byte type) {
		
		// Write the type record
		writeTypeRecord(klass, type);

		writeFieldArrays(klass);
		
		MethodInfo[] methods = klass.methods;
		int listCount = 0;
		for (int methodIndex = methods.length; --methodIndex >= 0; )
			if (methods[methodIndex].visited)
				listCount++;
		out.writeInt(listCount);
		for (int methodIndex = methods.length; --methodIndex >= 0; ) {
			if (methods[methodIndex].visited)
				writeCodeRecord(methods[methodIndex]);
		}
	}
	
	@Override
	public void visitArrayClass(ArrayClassInfo type) {
		writeTypeRecord(type, TYPE_ARRAY);
	}
	
	@Override
	public void visitSourceType(SourceTypeDecl klass) {
		writeClassRecord(klass, TYPE_INTERFACE);
	}

	
	@Override
	public void visitClassType(ClassType klass) {
		writeClassRecord(klass, TYPE_CLASS);
	}

	
	/**
	 * Writes the method's code record followed by its local variables.
	 */
	public void writeCodeRecord(MethodInfo method) {
		IntRange[] handlers = computeHandlers(method);

		writeCode(method, handlers);
		writeLocals(method.codeReader);
	}

	/**
	 * Where the method's code starts: each method's code is a unit of the image, so 0 when the
	 * method has code and -1 when it has none.
	 */
	private int codeOffset(MethodInfo method) {
		return method.codeBase != 0 && method.visited ? 0 : -1;
	}

	/**
	 * The types of the method's reference arguments, null for the others and those not loaded.
	 */
	private LoadedClass[] argumentTypes(MethodInfo method) {
		char[][] names = method.argTypeNames;
		LoadedClass[] arguments = new LoadedClass[names.length];
		for (int argIndex = names.length; --argIndex >= 0; )
			if (names[argIndex] != null)
				arguments[argIndex] = method.owner.loader.findType(names[argIndex]);
		return arguments;
	}
	
	/**
	 * Writes the method's code record: name, signature, code range, handlers,
	 * kind, ranges and selected argument types.
	 */
	public void writeCode(MethodInfo method, IntRange[] allHandlers) {
		int nameLength = 		method.name.length;
		int signatureLength = 	method.descriptor.length;
		int methodOffset = codeOffset(method);
		
		// The count is of selected argument types, so it must match the argument loop at the end
		// of writeCode.
		int selectedArguments = countSelectedArguments(method);
			
		// Fixed part of the code record; it must match the write sequence below or error code 30
		// is thrown. The 20 covers the kind byte and the four range words, and 4 * selectedArguments
		// covers one reference per selected argument type.
		int size = 4 + (4 + nameLength) + (4 + signatureLength) + 4 + 4 + 4 + 1 + 20 + 4 + 4
				+ 4 * selectedArguments + 4 + computeTableSize(allHandlers);
			
		int referenceMethodOffset = out.size();
		// A method without an offset gets -1 instead of a reference, so no symbol is added for it.
		if (methodOffset == -1)
			out.writeInt(-1);
		else {
			writeReference(0, method);
		}
		
		writeChars(method.name);
		writeChars(method.descriptor);
		out.writeInt(method.accessFlags);

		int start;
		int end;
		if (methodOffset != -1) {
			// Start and end are written relative to the method offset; start and end keep these
			// values only for the local reads.
			writeReference(start = 0 - methodOffset, method);
			writeReference(end = method.codeLength - methodOffset, method);
		} else {
			out.writeInt(-1);
			out.writeInt(-1);
			start = end = -1;

		}
		// All trap offsets are written (no pruning)
		int trapCount = allHandlers.length;
		out.writeInt(trapCount);
		for (int trapIndex = 0; trapIndex < trapCount; trapIndex++) {
			IntRange handler = allHandlers[trapIndex];
			writeReference(handler.current - methodOffset, method);
			out.writeInt(handler.end);
			
			int[] values = handler.values;
			int valueCount = values.length;
			out.writeInt(valueCount);
			for (int valueIndex = 0; valueIndex < valueCount; valueIndex++)
				out.writeInt(values[valueIndex]);
			
		}

		byte standardKind = codeKind(method);
		out.write(standardKind);

		int[] losRangeTable = new int[4];

		MethodCode code = method.codeReader;
		BasicBlock first = null, last = null;
		if (code != null && code.blocks != null) {
			// The blocks added around the code have no offsets.
			for (int blockIndex = code.blocks.length; --blockIndex >= 0; ) {
				BasicBlock block = code.blocks[blockIndex];
				if (block != null && !block.synthetic) {
					if (last == null)
						last = block;
					first = block;
				}
			}
		}
		if (first == null) {
			losRangeTable[0] = -1;
			losRangeTable[1] = -1;
			losRangeTable[2] = -1;
			losRangeTable[3] = -1;
		}
		else{
			losRangeTable[0] = first.start;
			losRangeTable[1] = last.start;
			losRangeTable[2] = first.end;
			losRangeTable[3] = last.end;
		}

		for(int i=0;i < 4;i++)
			out.writeInt(losRangeTable[i]);
		
		out.writeInt(method.maxStack);
		out.writeInt(method.maxLocals);
		
		// Only the selected argument types are written.
			out.writeInt(selectedArguments);
			LoadedClass[] arguments = argumentTypes(method);
			for (int argIndex = arguments.length; --argIndex >= 0; )
				if (arguments[argIndex] != null && isSelected(arguments[argIndex])) 
					writeReference(0, arguments[argIndex]);
		
		// Fails when the bytes written differ from the computed size, which keeps a reader able to
		// skip records by size.
		checkSize(referenceMethodOffset, size);
	}

	private int countSelectedArguments(MethodInfo method) {
		int count = 0;
		LoadedClass[] arguments = argumentTypes(method);
		for (int argIndex = arguments.length; --argIndex >= 0; )
			if (arguments[argIndex] != null && isSelected(arguments[argIndex])) count++;
		return count;
	}
	
	/**
	 * Writes the local variables of the given code, or a zero count if it has none.
	 */
	 public void writeLocals(MethodCode code) {
		// No code, no locals table or an empty one all give a zero count.
		if (code == null || code.method.localVariableTable == null || code.method.localVariableTable.length == 0) {
			out.writeInt(0);		// Size
			trace("LOCALS", 0); // count
			return;
		}		
		
		MethodInfo method = code.method;
		
		
		ParsedMember[] variables = method.localVariableTable;
		int count = variables.length;
		out.writeInt(count);							// Information for locals
		trace("LOCALS", count); // count
		
		if(DebugTrace.isTraced(method.toString()))
		{
			context.trace(localsText(method));
		}
		
		// Variables are written from the last index down.
		for (int var = count; --var >= 0; ) {
			// name, signature, access flags, status, start offset, end offset
			writeLocalVar(variables[var], code);
		}
	}

	/** The method's local variables, one line each. */
	private String localsText(MethodInfo method) {
		StringBuffer buffer = new StringBuffer(method.toString()).append(" locals:");
		ParsedMember[] variables = method.localVariableTable;
		for (int var = 0; var < variables.length; var++) {
			ParsedMember info = variables[var];
			buffer.append("\n  ").append(info.slot).append(' ').append(info.nameChars).append(' ')
					.append(info.descChars).append(" [").append(info.startOffset).append(", ")
					.append(info.end()).append(')');
		}
		return buffer.toString();
	}
	
	private void writeLocalVar(ParsedMember info, MethodCode code) {
		char[] name = info.nameChars;
		if (name == null)
			name = unknownName;
		int length = name.length;
		char[] signature =	info.descChars;
		if (signature == null)
			signature = new char[0];
		
		// The 1 is the status byte and the 12 covers flags, start and end.
		int size = 1 + 4 + length + 4 + signature.length + 12;
		int offset = out.size();
		
		writeChars(name);
		
		writeChars(signature);
		
		// The slot of the local variable.
		out.writeInt(info.slot);
		
		// A variable in an argument slot is a parameter (long and double arguments take two).
		out.write((byte) (info.slot < code.method.argKinds.length ? 2 : 1));
				// status = 0 -> invisible
				// status = 1 -> visible
				// status = 2 -> parameter
		
		int methodOffset = codeOffset(code.method);
		out.writeInt(info.startOffset - methodOffset);
		
		out.writeInt(info.end() - methodOffset);
		checkSize(offset, size);
		
	}
	

	
	
	// Tracing hook; does nothing here.
	private void trace(String string, int count) {}

	
	public void writeChars(char[] characters) {
		int length = characters.length;
		out.writeInt(length);
		for (int i = 0; i < length; i++)
			out.write((byte) characters[i]);
	}

	/** Writes one byte per char, without a length. */
	public void writeBytes(char[] characters) {
		for (int i = 0; i < characters.length; i++)
			out.write((byte) characters[i]);
	}

	public void writeShort(int value) {
		if (out.bigEndian)
			out.write(value >> 8);
		out.write(value);
		if (!out.bigEndian)
			out.write(value >> 8);
	}

	public void writeLong(long value) {
		int high = (int) (value >> 32);
		out.writeInt(out.bigEndian ? high : (int) value);
		out.writeInt(out.bigEndian ? (int) value : high);
	}

	/**
	 * The method's try ranges, in start order: one per start and end of its exception table, its
	 * values the handler offset and the caught type's index (-1 for any) of each entry.
	 */
	private IntRange[] tryRanges(MethodInfo method) {
		IntRange[] ranges = new IntRange[method.exceptionCount];
		int last = -1;
		for (int entry = 0; entry < method.exceptionCount; entry++) {
			int start = method.getExceptionStartPc(entry);
			int end = method.getExceptionEndPc(entry);
			int r = last;
			while (r >= 0 && (ranges[r].start != start || ranges[r].end != end))
				r--;
			if (r < 0)
				ranges[r = ++last] = new IntRange(start, end);
			LoadedClass caught = method.getExceptionType(entry);
			int[] values = ranges[r].values;
			int valueCount = values.length;
			System.arraycopy(values, 0, ranges[r].values = new int[valueCount + 2], 0, valueCount);
			ranges[r].values[valueCount] = method.getExceptionHandlerPc(entry);
			ranges[r].values[valueCount + 1] = caught == null ? -1 : caught.getIndex();
		}
		IntRange[] result = new IntRange[last + 1];
		int[] starts = new int[last + 1];
		for (int r = last + 1; --r >= 0; ) {
			result[r] = ranges[r];
			starts[r] = ranges[r].start;
		}
		ArraySorter.sort(starts, result);
		return result;
	}
	
	/**
	 * Computes all the exception handler information for the method. The
	 * result is cached for the method.
	 */
 	public IntRange[] computeHandlers(MethodInfo method) {
		if (codeOffset(method) == -1)
			return new IntRange[0];
	
		// The cached handlers are returned as is, so later calls see the filtered result computed
		// on the first call.
		IntRange[] cached = (IntRange[]) handlerCache.get(method);
		if (cached != null)
			return cached;
	
		IntRange[] source = tryRanges(method);
	
		// Copy the array.
	
		IntRange[] handlers = new IntRange[source.length];
		System.arraycopy(source, 0, handlers, 0, source.length);
	
		// Update the handlers' current offsets from the exception table: the handler of each
		// entry marks the try range it starts in.
		for (int entry = 0; entry < method.exceptionCount; entry++) {
			markRange(method.getExceptionStartPc(entry), method.getExceptionHandlerPc(entry), handlers);
		}

		int handlerCount = handlers.length;
		int[] startPcs = new int[handlerCount];
		for (int handlerIndex = 0; handlerIndex < handlerCount; handlerIndex++)
			startPcs[handlerIndex] = handlers[handlerIndex].current;
		
		// Sorts handlers together with their start offsets so equal offsets become adjacent, which
		// the compaction below depends on.
		ArraySorter.sort(startPcs, handlers);

		// Compact the array: unset handlers are dropped, and of the handlers
		// sharing a start offset only the one with the greatest end is kept.
		IntRange[] compacted = new IntRange[handlerCount];
		int savedCount = -1;
		for (int handlerIndex = 0; handlerIndex < handlerCount; handlerIndex++) {
			IntRange handler = handlers[handlerIndex];
			// Handlers whose current is still -1 were never marked by a trap and are dropped.
			if (handler.current != -1) {
				if (savedCount != -1
						&& handler.current == compacted[savedCount].current) {
					if (handler.end > compacted[savedCount].end) {
						compacted[savedCount] = handler;
					}
				} else {
					savedCount++;
					compacted[savedCount] = handler;
				}
			}
		}

		// Trims the array only when something was dropped.
		if (handlerCount != savedCount+1) {
			// One whole pair or more can be removed.
			IntRange[] newHandlers = new IntRange[savedCount+1];
			System.arraycopy(compacted, 0, newHandlers, 0, savedCount+1);
			compacted = newHandlers;
		}

		
		IntRange[] result = computeTable(method, compacted);
		handlerCache.put(method, result);
		return result;
	}
	
	
	/**
	 * Computes the number of bytes required to encode the trap information table.
	 */
	private int computeTableSize(IntRange[] handlers)
	{
		int tableSize = 0;
		for (int handlerIndex = handlers.length; --handlerIndex >= 0; ) {
			int[] values = handlers[handlerIndex].values;
			// Each handler takes 12 bytes plus 4 per value, matching the writes in writeCode.
			tableSize += 12 + (values.length << 2);
		}
		return tableSize;
	}
	
	/**
	 * Lowers the current offset of the last handler starting at or before the
	 * trap's start to the trap's stop offset.
	 */
	private void markRange(int rangeStart, int rangeStop, IntRange[] handlers) {
		
		// A trap with start -1 is ignored.
		if (rangeStart == -1) return;
		int index = 0, count;
		
		for (count = handlers.length; index < count; index++) {
			if (handlers[index].start > rangeStart) break;
		}

		// Steps back to the last handler whose start is not past rangeStart; if the first handler
		// already starts after it, index 0 is used.
		if (index != 0) index--;

		IntRange handler;
		handler = handlers[index];
		
		// Keeps the smallest stop seen so far, or the first one if unset.
		if (handler.current == -1
				|| rangeStop < handler.current)
			handler.current = rangeStop;
	}

	/**
	 * Keeps the handlers whose code lies in the method's code.
	 */
	public IntRange[] computeTable(MethodInfo method, IntRange[] handlers) {
		int kept = 0;
		IntRange[] result = new IntRange[handlers.length];
		for (int handlerIndex = 0; handlerIndex < handlers.length; handlerIndex++) {
			int current = handlers[handlerIndex].current;
			if (current >= 0 && current < method.codeLength)
				result[kept++] = handlers[handlerIndex];
		}
		if (kept != result.length) {
			IntRange[] trimmed = new IntRange[kept];
			System.arraycopy(result, 0, trimmed, 0, kept);
			result = trimmed;
		}
		return result;
	}
	
	public void writeFieldArrays(LoadedClass klass) {
		try {
			FieldInfo[] fields;
			// String uses only its length and hashcode fields and has no statics; the
			// other groups then reuse the empty statics array.
			if (klass == stringClass)
				fields = stringFields();
			else
				fields = klass.fields;
			int count;
			out.writeInt(count = countSelectedFields(fields));
			writeInstanceFields(fields, count);
			FieldInfo[] statics;
			if (klass == stringClass)
				statics = new FieldInfo[0];
			else
				statics = klass.objectFields;
			// Group numbers 0 to 4 tag reference, int, long, short and byte statics in that order,
			// which the reader must follow.
			out.writeInt(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 0, count);
			if (klass != stringClass)
				statics = klass.intFields;
			out.writeInt(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 1, count);
			if (klass != stringClass)
				statics = klass.longFields;
			out.writeInt(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 2, count);
			if (klass != stringClass)
				statics = klass.charFields;
			out.writeInt(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 3, count);
			if (klass != stringClass)
				statics = klass.byteFields;
			out.writeInt(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 4, count);
		} catch (IOException e) {
			// The error is created but not reported or thrown, so writing continues.
			new ClassFormatErrors().writeError(outputName);
		}
	}
	
	/**
	 * Looks up the "length" and "hashcode" fields of String.
	 */
	protected FieldInfo[] stringFields() {
		int fieldCount = 2;
		FieldInfo[] fields = new FieldInfo[2];
		int last = -1;
		String[] names = {"length", "hashcode"};
		String[] signatures = {"I", "I"};
		for (int fieldIndex = fieldCount; --fieldIndex >= 0; ) {
			CharPool table = context.getSymbolTable();
			char[] name = table.intern(names[fieldIndex].toCharArray(), 0, names[fieldIndex].length());
			char[] signature = table.intern(signatures[fieldIndex].toCharArray(), 0, signatures[fieldIndex].length());
			FieldInfo field = stringClass.findMember(name, signature, false);
			if (field != null) {
				last++;
				fields[last] = field;
			}
		}
		// last is at most fieldCount - 1, so the array is always copied to last + 1 entries,
		// dropping fields not found.
		if (last != fieldCount) {
			FieldInfo[] found = new FieldInfo[last + 1];
			System.arraycopy(fields, 0, found, 0, last + 1);
			fields = found;
		}
		return fields;
	}
	
	private int countSelectedFields(FieldInfo[] fields) {
		int count = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			if (fields[fieldIndex] == null)
				System.out.println("TypeDebugGenerator.getNbSelectedFields()");
			// A null entry prints a message, then this line throws NullPointerException.
			if (fields[fieldIndex].visited)
				count++;
		}
		return count;
	}
	
	/**
	 * Writes the selected instance fields: their index among the type's fields, name, signature,
	 * modifiers, id (their offset in an instance) and tag.
	 */
	public void writeInstanceFields(FieldInfo[] fields, int count) throws IOException {
		int written = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			FieldInfo field = fields[fieldIndex];
			if (!field.visited)
				continue;
			written++;
			// 12 covers index, modifiers and id; 1 is the tag byte.
			int size = 12 + (4 + field.name.length) + (4 + field.descriptor.length) + 1;
			int offset = out.size();
			out.writeInt(fieldIndex);
			writeChars(field.name);
			writeChars(field.descriptor);
			out.writeInt(field.accessFlags);
			out.writeInt(field.slot * 4);
			byte tag = descriptorCode(field.descriptor, field.owner.loader);
			out.write(tag);
			checkSize(offset, size);
		}
	}
	
	/**
	 * Writes the selected static fields of a group: a reference to their data, their index in
	 * the group, name, signature, modifiers, id (their offset in the static data) and tag.
	 */
	public void writeStaticFieldGroup(FieldInfo[] fields, int group, int count) throws IOException {
		int written = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			FieldInfo field = fields[fieldIndex];
			if (!field.visited)
				continue;
			written++;
			// One more word than instance fields for the leading reference.
			int size = 16 + (4 + field.name.length) + (4 + field.descriptor.length) + 1;
			int offset = out.size();
			writeReference(0, field);
			out.writeInt(fieldIndex);
			writeChars(field.name);
			writeChars(field.descriptor);
			out.writeInt(field.accessFlags);
			out.writeInt(ClassInfo.staticOffsetOf(field));
			byte tag = descriptorCode(field.descriptor, field.owner.loader);
			out.write(tag);
			checkSize(offset, size);
		}
	}
	
	/**
	 * The tag of the method's return kind: the tag of its class for a reference, else of its
	 * primitive kind ('V' for void).
	 */
	private byte codeKind(MethodInfo method) {
		if (method.codeReader == null)
			return 0;
		if (method.returnKind != 3)
			return primitiveCode(method.returnKind);
		return kindOf(method.getReturnClass());
	}
	
	static public byte kindOf(LoadedClass value) {
		// Arrays are checked first, then String, Throwable and Class; a type matching several gets
		// the first.
		if (value.isArray())  return TAG_ARRAY;
		
		if (stringClass.isAssignableFrom(value)) return TAG_STRING;
		if (throwableClass.isAssignableFrom(value)) return TAG_THROWABLE;
		
		if (classClass.isAssignableFrom(value)) return TAG_CLASS;
	
		return TAG_OBJECT;
	}
	/**
	 * Returns the character code of the given primitive kind.
	 */
	static public byte primitiveCode(int kind) {
		switch (kind) {
			case 3:
				return TAG_OBJECT;
			case 4:
				return TAG_BOOLEAN;
			case 5:
				return TAG_CHAR;
			case 6:
				return TAG_FLOAT;
			case 7:
				return TAG_DOUBLE;
			case 8:
				return TAG_BYTE;
			case 9:
				return TAG_SHORT;
			case 10:
				return TAG_INT;
			case 11:
				return TAG_LONG;
			case 12:
				return TAG_VOID;
		}

		throw new NumericError().withNumber(30);
	}
	
	/**
	 * Returns the type tag of the given field descriptor.
	 */
	public byte descriptorCode(
			char[] descriptor,
			Attribute source) {

		switch (descriptor[0]) {
			case 'Z':
				return TAG_BOOLEAN;
			case 'B':
				return TAG_BYTE;
			case 'S':
				return TAG_SHORT;
			// A char descriptor is tagged the same as short.
			case 'C':
				return TAG_SHORT;
			case 'I':
				return TAG_INT;
			case 'J':
				return TAG_LONG;
			case 'F':
				return TAG_FLOAT;
			case 'D':
				return TAG_DOUBLE;
			case 'V':
				return TAG_VOID;
			case 'L':

				// Look up the class named by the descriptor, loading it if no loader has yet:

				char[] className = 	context.getSymbolTable().intern(descriptor, 1, descriptor.length - 1);
				LoadedClass kind = source.findType(className);
				if (kind == null)
					kind = source.resolveType(className);
				if (kind == null)
					throw new ClassFormatErrors().notFound(className, source);
				return kindOf(kind);
			case '[':
				return TAG_ARRAY;
			
		}

		throw new NumericError().withNumber(30);
	}	
	
	public void writeReference(int offset, LoadedClass type) {
		writeReference(offset,imageSink.symbolOf(type));
	}
	
	public void writeReference(int offset, MemberRef arg) {
		writeReference(offset,imageSink.memberSymbolOf(arg));
	}
		
	public void writeReference(int offset, Symbol node) {
		// The reference is recorded at the offset of the placeholder word just written, so the
		// sink can patch it later.
		int offst = out.size();
		out.writeInt(offset);
		imageSink.addReference(offst, node);
	}
			
}
