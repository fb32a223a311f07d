package com.fenreren.soar.engine.debug;

import com.base.util.CharTable;
import com.base.util.IntSorter;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.errors.GeneratorError;
import com.fenreren.soar.errors.IROSException;
import com.fenreren.soar.image.layout.ClassInfo;
import com.fenreren.soar.image.layout.MethodTable;
import com.fenreren.soar.image.layout.TypeLayout;
import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.model.ConstantType;
import com.fenreren.soar.model.Field;
import com.fenreren.soar.model.Member;
import com.fenreren.soar.model.TrapHandler;
import com.fenreren.soar.model.TypeNode;
import com.fenreren.soar.tools.JavaProperty;

import ist.linker.image.OutputImage;
import ist.linker.image.Symbol;
import ist.microjvm.OffsetProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Generates the type debug records of an image.
 */
public class ImageWriter extends com.fenreren.soar.model.TypeVisitor implements com.fenreren.soar.code.CodeVisitor, TypeTags {
	public final static int
	ENTRY_BYTES = 4;
	
	public FileWriter writer;
	
	/**
	 * The generator context
	 */
	public com.fenreren.soar.context.GeneratorContext context;
	
	/**
	 * The stream the records are written to.
	 */
	public com.fenreren.soar.io.ByteOutput out;

	/**
	 * Name reported when writing the field records fails.
	 */
	public String outputName;

	public DebugGroup group;
	
	/**
	 * The image that receives the written records.
	 */
	public OutputImage outputImage;
	
	public com.fenreren.soar.image.sink.ImageSink imageSink;
	
	public OffsetProvider offsetSource;
	
	/**
	 * All the type nodes of the image. 
	 */
	TypeNode[] nodes;
	
	/**
	 * A unique name for unknown elements.
	 */
	private char[] unknownName;

	protected static ClassType shortKind;

	protected static ClassType textKind;

	protected static ClassType charKind;

	public ImageWriter(com.fenreren.soar.context.GeneratorContext context, DebugGroup group) {
		super();
		this.context = context;
		this.group = group;
		this.offsetSource = group.target.offsets;
		this.imageSink = group.target.sink;
		this.out = new com.fenreren.soar.io.ByteOutput(context.getOutputFormat());
		
		shortKind = TypeNode.SHORT_KIND;
		textKind  = TypeNode.TEXT_KIND;
		
		unknownName = new char[] {
			'u', 'n', 'k', 'n', 'o', 'w',
		};
		
		charKind = TypeNode.CHAR_KIND;
	}
	
	/**
	 * Writes the header, the properties, the type nodes and the type records
	 * to the output image.
	 */
	public void write() {
		beginOutput();
		try {
			writeHeader(context.getTimeStamp());
			
			writeProperties();
			writeNodes();
			writeStaticFields();
		} finally {
			// Always runs so the image is closed and the buffer copied even if a step throws.
			endOutput();
		}
		
	}
	

	/** Write the JavaProperties stored in the context **/
	private void writeProperties() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List propList = context.getJavaProperties();
		Properties props = new Properties();
		for (JavaProperty prop : (List<JavaProperty>) propList)
			props.put(prop.key, prop.value);		
		// IOException cannot occur writing to a ByteArrayOutputStream, so it is ignored.
		try {
			props.store(bytes, null);
		} catch (IOException e) {}
		byte[] propStrings = bytes.toByteArray();
		
		// store the size of the properties and properties string
		out.write(propStrings.length);
		out.write(propStrings);
		
	}

	/**
	 * Called by 'write' before anything else.
	 */
	public void beginOutput() {
		// Must run before any writeReference, since references are registered against this image.
		outputImage = imageSink.beginImage(out.getBuffer());
	}
	
	

	/**
	 * Writes the type nodes and the index of the first defined one.
	 */
	public void writeNodes() {
		nodes = context.nodes;
		int nodeCount = nodes.length;
		out.write(nodeCount);
		int firstDefinedIndex = -1;
		for (int nodeIndex = 0, nodeLength =  nodes.length; nodeIndex < nodeLength; nodeIndex++) {
			TypeNode decl = nodes[nodeIndex];
			// Each visit writes a node record into out, so the order of nodes is the order of
			// records.
			decl.accept(this);
			if (decl == context.firstDefined)
				firstDefinedIndex = nodeIndex;
		}
		// Stays -1 if firstDefined is not among the nodes.
		out.write(firstDefinedIndex);
	}
	
	/**
	 * Called once for each attribute.
	 */
	@Override
	public void visitAttribute(TypeNode attribute) {
		out.writeShort(attribute.id);
		out.write((byte) (attribute.isDefined() ? 0 : 1));
		TypeNode sourceNode = attribute.getSource();
		int sourceIndex = -1;
		if (sourceNode != null)
			sourceIndex = indexOfNode(sourceNode);
		// -1 marks an attribute without a source.
		out.write(sourceIndex);
	}
	
	private int indexOfNode(TypeNode node) {
		// Searched from the end; with duplicates the last index wins.
		for (int nodeIndex = nodes.length; --nodeIndex >= 0; )
			if (nodes[nodeIndex] == node)
				return nodeIndex;
		// Every node written as a source or class node must be in nodes; otherwise error code 62
		// is thrown.
		throw new IROSException().withCode(62);
	}
	
	public void writeStaticFields() {
		TypeLayout layout = group.target.layout;
		int typeCount = layout.keyCount;
		ClassType[] types = layout.keys;
		
		// Each type generates a byte count and what follows can be decoded
		// using that count.

		out.write(typeCount + 1);
		// Starts at typeCount, not typeCount - 1, so typeCount + 1 records are written in reverse
		// key order; keys must therefore hold typeCount + 1 entries.
		for (int typeIndex = typeCount; typeIndex >= 0; typeIndex--)
			types[typeIndex].dispatch(this);
	}
	
	public int currentOffset() {
		return offsetSource.currentOffset();
	}
	
	public int parseIndexFromName() {
		char[] nameChars = context.output.getName().toCharArray();
		int result = 0;
		// Adds the digit's position, not its value, for each digit in the name; "a1b2" gives
		// (0*10+3)*10+1 = 31.
		for (int nameIndex = nameChars.length; --nameIndex >= 0; ) {
			char nameCh = nameChars[nameIndex];
			if (Character.isDigit(nameCh))
				result = (result * 10) + nameIndex;
		}
		return result;
	}

	
	public byte getFlags() { return 0; }

	
	public void writeHeader(long timeStamp) {
		int index = parseIndexFromName();
		int offset = currentOffset();		
		byte fl = getFlags();
		
		out.write(timeStamp);
		writeReference(0, imageSink.getStartSymbol());
		writeReference(0, imageSink.getEndSymbol());
		out.write(offset);
		out.write(index);
		out.write(fl);
		// Fixed marker word written between the flags and the class file contents; the reader
		// depends on this exact position.
		out.write(-1430532899);
		byte[] classFileContents = context.getClassFileContents();
		// A missing class file is written as length 0, so a reader sees the same layout as for an
		// empty one.
		if (classFileContents == null)
			out.write(0);
		else {
			out.write(classFileContents.length);
			out.write(classFileContents);
		}

	}
	
	public void writeTypeRecord(ClassType klass, byte type) {
		
		int nameLength 			= klass.name.length;
		int interfaceCount 		= 0; 							// count of selected interfaces
		com.fenreren.soar.model.SourceType[] interfaces 	= klass.interfaces;

		if (klass.interfaceList != null) {
			for (int interfaceIndex = klass.interfaceList.size(); --interfaceIndex >= 0; ) {
				if (interfaces[interfaceIndex].selected) interfaceCount++;
			}			
		}
		
		ClassInfo info = (ClassInfo) (context.getClassInfos().get(klass));
		
		int methodCount = 0;
		MethodTable layout = info.methodTable;
		if (layout != null)
			methodCount = info.methodCount;
		
		int fieldCount = 0;
		if (klass.fieldData != null)
			fieldCount = klass.fieldData.length;
		
		// Expected record size; method names and signatures are added while writing them.
		int arraySize = 49 + nameLength + fieldCount + 12 + interfaceCount * 4
				+ 2 * methodCount * 4 + extraSize(klass) + 1;
		
		int referenceOffset = out.size();
		
		writeReference(0, klass);
		out.write(type);
		out.write(klass.flags);
		if (klass.source == null)
			out.write(-1);
		else {
			writeReference(0, klass.source);
		}
		
		out.write(nameLength);
		
		out.write(klass.name); 
		
		out.write(interfaceCount);

		if (interfaceCount > 0) {
			for (int interfaceIndex = klass.interfaceList.size(); --interfaceIndex >= 0; ) {
				com.fenreren.soar.model.SourceType itf = interfaces[interfaceIndex];
				if (itf.selected)
					writeReference(0, itf);
		}
		}

		out.write(methodCount);
		if (layout != null) {
			com.fenreren.soar.model.Method[] methods = layout.methods;
			for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
				char[] name = methods[methodIndex].name;
				out.write(name.length);
				out.write(name);
				arraySize += name.length;
			}
			for (int methodIndex = 0; methodIndex < methodCount; methodIndex++) {
				char[] signature = methods[methodIndex].signature;
				out.write(signature.length);
				out.write(signature);
				arraySize += signature.length;
			}
		}
		
		out.write(fieldCount);

		if(klass.fieldData != null)
		out.write((klass.fieldData));

		int peerCount = idOfType(klass);
		out.write(peerCount);
		
		if (klass.isSourceType()) {
			out.write(((com.fenreren.soar.model.SourceType) klass).getModifiers());
		}
		else
			out.write(0);
		
		
		int VMreferenceOffset = indexOfNode(klass.node);
		out.write(VMreferenceOffset);
		
		out.write(info.instanceOffset);
		out.write(info.instanceSize);
		out.write(info.staticOffset);
		out.write(info.staticSize);
		
		out.write((byte)(klass.isSystem ? 1 : 0));
		
		// Extra space for inheritance
		int xsize = extraSize(klass);
		out.write(xsize);
		writeExtra(klass);
		// The record size is checked after writing: arraySize is the fixed part plus every method
		// name and signature length added while writing, so any field added to the record must
		// also be added to the initial sum or extraSize, otherwise error code 30 is thrown.
		if (referenceOffset + arraySize != out.size())
			throw new IROSException().withCode(30);

	}
	
	public int extraSize(ClassType type) {
		return 0;
	}
	
	public void writeExtra(ClassType type) {}

	
	private int idOfType(ClassType type) {
		ClassInfo qclass = group.target.layout.lookupInfo(type);
		if (qclass == null)
			throw new IROSException().withCode(30);
		return qclass.id;
	}

	
	public void endOutput() {
		// Copies only the used size of the buffer, not its capacity.
		outputImage.data = new byte[out.size()];
		System.arraycopy(out.getBuffer(), 0, outputImage.data, 0, out.size());
		imageSink.endImage(outputImage);
		
		if (writer != null)
			try {
				writer.close();
			} catch (IOException e) {}
	}

	
	public void writeClassRecord(ClassType klass, byte type) {
		
		// Write the type record
		writeTypeRecord(klass, type);

		writeFieldArrays(klass);
		
		com.fenreren.soar.model.Method[] methods = klass.methods;
		int listCount = 0;
		for (int methodIndex = methods.length; --methodIndex >= 0; )
			if (methods[methodIndex].selected)
				listCount++;
		out.write(listCount);
		for (int methodIndex = methods.length; --methodIndex >= 0; ) {
			if (methods[methodIndex].selected)
				writeCodeRecord(methods[methodIndex]);
		}
	}
	
	@Override
	public void visitConstant(ConstantType type) {
		writeTypeRecord(type, (byte) 3);
	}
	
	@Override
	public void visitSourceType(com.fenreren.soar.model.SourceType klass) {
		writeClassRecord(klass, (byte) 2);
	}

	
	@Override
	public void visitInterface(com.fenreren.soar.model.InterfaceType klass) {
		writeClassRecord(klass, (byte) 1);
	}

	
	/**
	 * Writes the method's code record followed by its local variables.
	 */
	public void writeCodeRecord(com.fenreren.soar.model.Method method) {
		TrapHandler[] handlers = computeHandlers(method);

		writeCode(method, handlers);
		writeLocals(method.code);
	}
	
	/**
	 * Writes the method's code record: name, signature, code range, handlers,
	 * kind, ranges and selected argument types.
	 */
	public void writeCode(com.fenreren.soar.model.Method method, TrapHandler[] allHandlers) {
		int nameLength = 		method.name.length;
		int signatureLength = 	method.signature.length;
		
		// The count is of selected argument types, so it must match the argument loop at the end
		// of writeCode.
		int catchs = countHandlers(method);
			
		// Fixed part of the code record; it must match the write sequence below or error code 30
		// is thrown. The 20 covers the kind byte and the four range words, and 4 * catchs covers
		// one reference per selected argument type.
		int size = 4 + (4 + nameLength) + (4 + signatureLength) + 4 + 4 + 4 + 1 + 20 + 4 + 4
				+ 4 * catchs + 4 + computeTableSize(allHandlers);
			
		int referenceMethodOffset = out.size();
		// A method without an offset gets -1 instead of a reference, so no symbol is added for it.
		if (method.offset == -1)
			out.write(-1);
		else {
			writeReference(0, method);
		}
		
		writeChars(method.name);
		writeChars(method.signature);
		out.write(method.modifiers);

		com.fenreren.soar.bytecode.CodeAttribute codeAttribute = method.codeAttribute;
		int start;
		int end;
		if (codeAttribute != null) {
			// Start and end are written relative to the method offset; start and end keep these
			// values only for the local reads.
			writeReference(start = codeAttribute.startOffset - method.offset, method);
			writeReference(end = codeAttribute.endOffset - method.offset, method);
		} else {
			out.write(-1);
			out.write(-1);
			start = end = -1;

		}
		// All trap offsets are written (no pruning)
		int trapCount = allHandlers.length;
		out.write(trapCount);
		for (int trapIndex = 0; trapIndex < trapCount; trapIndex++) {
			TrapHandler handler = allHandlers[trapIndex];
			writeReference(handler.current - method.offset, method);
			out.write(handler.end);
			
			int[] values = handler.values;
			int valueCount = values.length;
			out.write(valueCount);
			for (int valueIndex = 0; valueIndex < valueCount; valueIndex++)
				out.write(values[valueIndex]);
			
		}

		byte standardKind = codeKind(method);
		out.write(standardKind);

		int[] losRangeTable = new int[4];

		MethodCode code = method.code;
		if (code == null) {
			losRangeTable[0] = -1;
			losRangeTable[1] = -1;
			losRangeTable[2] = -1;
			losRangeTable[3] = -1;
		}
		else{
			losRangeTable[0] = code.startOffsets[context.getFirstIndex()];
			losRangeTable[1] = code.startOffsets[context.getLastIndex()];
			losRangeTable[2] = code.endOffsets[context.getFirstIndex()];
			losRangeTable[3] = code.endOffsets[context.getLastIndex()];
		}

		for(int i=0;i < 4;i++)
			out.write(losRangeTable[i]);
		
		out.write(method.stackSize);
		out.write(method.localCount);
		
		// Only the selected argument types are written.
			out.write(catchs);
			ClassType[] arguments = method.arguments;
			for (int argIndex = method.lastArgument + 1; --argIndex >= 0; )
				if (arguments[argIndex].selected) 
					writeReference(0, arguments[argIndex]);
		
		// Fails when the bytes written differ from the computed size, which keeps a reader able to
		// skip records by size.
		if(referenceMethodOffset + size != out.size())
			throw new IROSException().withCode(30);
	}

	private int countHandlers(com.fenreren.soar.model.Method method) {
		int handlers = 0;
		ClassType[] arguments = method.arguments;
		for (int argIndex = method.lastArgument + 1; --argIndex >= 0; )
			if (arguments[argIndex].selected) handlers++;
		return handlers;
	}
	
	/**
	 * Writes the local variables of the given code, or a zero count if it has none.
	 */
	 public void writeLocals(MethodCode code) {
		// No code, no locals table or an empty one all give a zero count.
		if (code == null || code.method.localVariables == null || code.method.localVariables.length == 0) {
			out.write(0);		// Size
			trace("LOCALS", 0); // count
			return;
		}		
		
		com.fenreren.soar.model.Method method = code.method;
		
		
		LocalTable table = createLocalTable(method);
		int count = table.lastIndex + 1;
		out.write(count);							// Information for locals
		trace("LOCALS", count); // count
		
		if(com.fenreren.soar.tools.DebugTrace.isTraced(method.toString()))
		{
			System.out.println(table.toString());
		}
		
		// Variables are written from the last index down.
		for (int var = count; --var >= 0; ) {
			// name, signature, access flags, status, start offset, end offset
			writeLocalVar(table.variables[var], code);
		}
	}
	
	private void writeLocalVar(com.fenreren.soar.locals.LocalVariable info, MethodCode code) {
		char[] name = info.descriptor.getName();
		if (name == null)
			name = unknownName;
		int length = name.length;
		char[] signature =	info.descriptor.getSignature();
		if (signature == null)
			signature = new char[0];
		
		// The 1 is the status byte and the 12 covers flags, start and end.
		int size = 1 + 4 + length + 4 + signature.length + 12;
		int offset = out.size();
		
		writeChars(name);
		
		writeChars(signature);
		
		out.write(info.access.flags);
		
		out.write((byte)info.access.status);
				// status = 0 -> invisible
				// status = 1 -> visible
				// status = 2 -> parameter
		
		out.write(info.start - code.method.offset);
		
		out.write(info.end - code.method.offset);
		if((offset+size) != out.size())
			throw new IROSException().withCode(30);
		
	}
	

	
	
	// Tracing hook; does nothing here.
	private void trace(String string, int count) {}

	
	public void writeChars(char[] characters) {
		int length = characters.length;
		out.write(length);
		for (int i = 0; i < length; i++)
			out.write((byte) characters[i]);
	}
	
	/**
	 * Computes all the exception handler information for the method. The
	 * result is cached in the method's code attribute.
	 */
 	public TrapHandler[] computeHandlers(com.fenreren.soar.model.Method method) {
		com.fenreren.soar.bytecode.CodeAttribute code = method.codeAttribute;
		if (code == null)
			return new TrapHandler[0];
	
		// The cached handlers are returned as is, so later calls see the filtered result computed
		// on the first call.
		if (code.handlers != null)
			return code.handlers;
	
		TrapHandler[] source = method.handlers;
		if (source == null) {
			if (!method.isAbstract() 
					&& (com.fenreren.soar.context.GeneratorContext.warnings.isEnabled(64)))	
				context.reporter.report(new GeneratorError().missingHandlers(method.toString()));
			
			// The empty array is also cached so the warning is reported only once per method.
			return code.handlers = new TrapHandler[0];
		}
	
		// Copy the array.
	
		TrapHandler[] handlers = new TrapHandler[source.length];
		System.arraycopy(source, 0, handlers, 0, source.length);
	
		// Update the handlers' start offsets from the traps of each range.
		com.fenreren.soar.bytecode.TrapRange[] ranges = code.ranges;
		int rangeCount = code.lastRange;
		for (int rangeIndex = 0; rangeIndex <= rangeCount; rangeIndex++) {
			com.fenreren.soar.bytecode.TrapRange range = ranges[rangeIndex];
			com.fenreren.soar.bytecode.Trap[] traps = range.traps;
			int trapCount = range.lastTrap;
			for (int trapIndex = 0; trapIndex <= trapCount; trapIndex++) {
				markRange(traps[trapIndex], handlers);
			}
			if (range.finallyBlock != null) {
				markRange(range.finallyBlock.trap, handlers);
			}
		}

		int nArgs = handlers.length;
		int[] startPcs = new int[nArgs];
		for (int handlerIndex = 0; handlerIndex < nArgs; handlerIndex++)
			startPcs[handlerIndex] = handlers[handlerIndex].current;
		
		// Sorts handlers together with their start offsets so equal offsets become adjacent, which
		// the compaction below depends on.
		IntSorter.sort(startPcs, handlers);

		// Compact the array: unset handlers are dropped, and of the handlers
		// sharing a start offset only the one with the greatest end is kept.
		TrapHandler[] compacted = new TrapHandler[nArgs];
		int savedCount = -1;
		for (int handlerIndex = 0; handlerIndex < nArgs; handlerIndex++) {
			TrapHandler handler = handlers[handlerIndex];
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
		if (nArgs != savedCount+1) {
			// One whole pair or more can be removed.
			TrapHandler[] newHandlers = new TrapHandler[savedCount+1];
			System.arraycopy(compacted, 0, newHandlers, 0, savedCount+1);
			compacted = newHandlers;
		}

		
		return code.handlers = computeTable(method, compacted);
	}
	
	
	/**
	 * Computes the number of bytes required to encode the trap information table.
	 */
	private int computeTableSize(TrapHandler[] handlers)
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
	private void markRange(com.fenreren.soar.bytecode.Trap range, TrapHandler[] handlers) {
		
		int rangeStart = range.start;
		// A trap with start -1 is ignored.
		if (rangeStart == -1) return;
		int rangeStop = range.stop;
		int index = 0, count;
		
		for (count = handlers.length; index < count; index++) {
			if (handlers[index].start > rangeStart) break;
		}

		// Steps back to the last handler whose start is not past rangeStart; if the first handler
		// already starts after it, index 0 is used.
		if (index != 0) index--;

		TrapHandler handler;
		handler = handlers[index];
		
		// Keeps the smallest stop seen so far, or the first one if unset.
		if (handler.current == -1
				|| rangeStop < handler.current)
			handler.current = rangeStop;
	}

	public LocalTable createLocalTable(com.fenreren.soar.model.Method method) {
		LocalTable result = new LocalTable(context);
		result.build(method);
		return result;
	}

	public TrapHandler[] computeTable(com.fenreren.soar.model.Method method, TrapHandler[] handlers) {
		HandlerFilter filter = new HandlerFilter(handlers);
		filter.filter(method);
		return filter.result;
	}
	
	public void writeFieldArrays(ClassType klass) {
		try {
			Field[] fields;
			// The short kind uses only its length and hashcode fields and has no statics; the
			// other groups then reuse the empty statics array.
			if (klass == shortKind)
				fields = shortKindFields();
			else
				fields = klass.instanceFields;
			int count;
			out.write(count = countSelectedFields(fields));
			writeInstanceFields(fields, count);
			Field[] statics;
			if (klass == shortKind)
				statics = new Field[0];
			else
				statics = klass.referenceStatics;
			// Group numbers 0 to 4 tag reference, int, long, short and byte statics in that order,
			// which the reader must follow.
			out.write(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 0, count);
			if (klass != shortKind)
				statics = klass.intStatics;
			out.write(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 1, count);
			if (klass != shortKind)
				statics = klass.longStatics;
			out.write(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 2, count);
			if (klass != shortKind)
				statics = klass.shortStatics;
			out.write(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 3, count);
			if (klass != shortKind)
				statics = klass.byteStatics;
			out.write(count = countSelectedFields(statics));
			writeStaticFieldGroup(statics, 4, count);
		} catch (IOException e) {
			// The error is created but not reported or thrown, so writing continues.
			new GeneratorError().writeFailed(outputName);
		}
	}
	
	/**
	 * Looks up the "length" and "hashcode" fields of the short kind.
	 */
	protected Field[] shortKindFields() {
		int fieldCount = 2;
		Field[] fields = new Field[2];
		int last = -1;
		String[] names = {"length", "hashcode"};
		String[] signatures = {"I", "I"};
		for (int fieldIndex = fieldCount; --fieldIndex >= 0; ) {
			CharTable table = context.symbols.charTable;
			char[] name = table.intern(names[fieldIndex].toCharArray(), 0, names[fieldIndex].length());
			char[] signature = table.intern(signatures[fieldIndex].toCharArray(), 0, signatures[fieldIndex].length());
			Field field = shortKind.findField(name, signature, false);
			if (field != null) {
				last++;
				fields[last] = field;
			}
		}
		// last is at most fieldCount - 1, so the array is always copied to last + 1 entries,
		// dropping fields not found.
		if (last != fieldCount) {
			Field[] found = new Field[last + 1];
			System.arraycopy(fields, 0, found, 0, last + 1);
			fields = found;
		}
		return fields;
	}
	
	private int countSelectedFields(Field[] fields) {
		int count = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			if (fields[fieldIndex] == null)
				System.out.println("TypeDebugGenerator.getNbSelectedFields()");
			// A null entry prints a message, then this line throws NullPointerException.
			if (fields[fieldIndex].selected)
				count++;
		}
		return count;
	}
	
	public void writeInstanceFields(Field[] fields, int count) throws IOException {
		int written = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			Field field = fields[fieldIndex];
			if (!field.selected)
				continue;
			written++;
			// 12 covers index, modifiers and id; 1 is the tag byte.
			int size = 12 + (4 + field.name.length) + (4 + field.signature.length) + 1;
			int offset = out.size();
			out.write(field.index);
			writeChars(field.name);
			writeChars(field.signature);
			out.write(field.modifiers);
			out.write(field.id);
			byte tag = descriptorCode(field.signature, field.owner.node);
			out.write(tag);
			if (offset + size != out.size())
				throw new IROSException().withCode(30);
		}
	}
	
	public void writeStaticFieldGroup(Field[] fields, int group, int count) throws IOException {
		int written = 0;
		for (int fieldIndex = fields.length; --fieldIndex >= 0; ) {
			Field field = fields[fieldIndex];
			if (!field.selected)
				continue;
			written++;
			// One more word than instance fields for the leading reference.
			int size = 16 + (4 + field.name.length) + (4 + field.signature.length) + 1;
			int offset = out.size();
			writeReference(0, field);
			out.write(field.index);
			writeChars(field.name);
			writeChars(field.signature);
			out.write(field.modifiers);
			out.write(field.id);
			byte tag = descriptorCode(field.signature, field.owner.node);
			out.write(tag);
			if (offset + size != out.size())
				throw new IROSException().withCode(30);
		}
	}
	
	private byte codeKind(com.fenreren.soar.model.Method method) {
		if (method.code == null)
			return 0;
		// A method whose code has no return kind is given kind 86.
		if (method.code.returnKind == null)
			return 86;
		return kindOf(method.owner);
	}
	
	static public byte kindOf(ClassType value) {
		// Arrays are checked first, then short, text and char kinds; a type matching several gets
		// the first.
		if (value.isArray())  return (byte) '[';
		
		if (shortKind.isAssignableFrom(value)) return (byte) 's';
		if (textKind.isAssignableFrom(value)) return 't';
		
		if (charKind.isAssignableFrom(value)) return 'c';
	
		return 'L';
	}
	/**
	 * Returns the character code of the given primitive kir id.
	 */
	static public byte primitiveCode(int kirId) {
		switch (kirId) {
			case 3:
				return (byte) 'L';
			case 4:
				return (byte) 'Z';
			case 5:
				return (byte) 'C';
			case 6:
				return (byte) 'F';
			case 7:
				return (byte) 'D';
			case 8:
				return (byte) 'B';
			case 9:
				return (byte) 'S';
			case 10:
				return (byte) 'I';
			case 11:
				return (byte) 'J';
			case 12:
				return (byte) 'V';
		}

		throw new IROSException().withCode(30);
	}
	
	/**
	 * Returns the type tag of the given field descriptor.
	 */
	public byte descriptorCode(
			char[] descriptor,
			TypeNode source) {

		switch (descriptor[0]) {
			case 'Z':
				return 'Z';
			case 'B':
				return 'B';
			case 'S':
				return 'S';
			// A char descriptor is tagged the same as short.
			case 'C':
				return 'S';
			case 'I':
				return 'I';
			case 'J':
				return 'J';
			case 'F':
				return 'F';
			case 'D':
				return 'D';
			case 'V':
				return 'V';
			case 'L':

				// Look up the class named by the descriptor:

				char[] className = 	context.symbols.charTable.intern(descriptor, 1, descriptor.length - 1);
				ClassType kind = source.findClass(className);
				if (kind == null)
					throw new GeneratorError().unresolvedClass(className, source);
				return kindOf(kind);
			case '[':
				return '[';
			
		}

		throw new IROSException().withCode(30);
	}	
	
	public void writeReference(int offset, ClassType type) {
		writeReference(offset,imageSink.symbolOf((Object) type));
	}
	
	public void writeReference(int offset, Member arg) {
		writeReference(offset,imageSink.memberSymbolOf(arg));
	}
		
	public void writeReference(int offset, Symbol node) {
		// The reference is recorded at the offset of the placeholder word just written, so the
		// sink can patch it later.
		int offst = out.size();
		out.write(offset);
		imageSink.addReference(offst, node);
	}
			
}
