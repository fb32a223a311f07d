package com.fenreren.soar.linker.rodata;

import com.base.util.ObjectTable;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.linker.rodata.refs.KindRef;
import com.fenreren.soar.linker.emit.ClassEmitter;
import com.fenreren.soar.classfile.ArrayClassInfo;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassType;
import com.fenreren.soar.classfile.NamedSymbol;
import com.fenreren.soar.error.NumericError;
import com.fenreren.soar.code.DescriptorSource;

import ist.code.labels.Label;

/**
 * Builds a rodata section from a table: the array of keys, the array of the
 * entries mapped by the keys, and a zero-filled area followed by the
 * bootstrap class.
 */
public abstract class AbstractRodataWriter implements Lifecycle, DescriptorSource {
	
	public static final String IMMUTABLE_RODATA_PREFIX = "_java_rodata_immutable_";
	
	/**
	 * The class of the object that ends the pool: the runtime's System, which reads the
	 * properties and immutables tables when the device starts.
	 */
	public static final String BOOTSTRAP_CLASS_NAME = "java/lang/System";
	
	// ------------------------------------------------  Fields
	
	public AnalysisContext context;
	
	public ClassLayoutBuilder writer;
	public AbstractEngine engine;
	
	public ObjectTable table;
	public int dataSize;
	public int tailOffset;
	
	/**
	 * The zero-filled area before the bootstrap class; the pool label is set at this offset.
	 */
	public int headerSize; // offset of the bootstrap class, zero-filled before it
	
	public ClassEmitter emitter;
	
	/** The class of the object after the zero-filled area, resolved in stop. */
	public ClassType bootstrapClass;
	
	
	// --------------------------------------------------  Construction and initializing
	
	public AbstractRodataWriter(AnalysisContext context, ClassLayoutBuilder writer, AbstractEngine engine) {
		this.context = context;
		this.writer = writer;
		this.engine = engine;
		table = new ObjectTable();
		emitter = engine.emitter;
	}
	
	// ----------------------------------------------  Lifecycle
	
	/**{@inheritDoc}*/
	@Override
	public void stop() {
		// Entries are laid out and the array and bootstrap classes registered before reset asks
		// the writer for offsets and sizes.
		layoutEntries();
		// The entries are objects of any class, so their array is an Object[] like the keys'.
		writer.register(Attribute.objectArrayClass);
		// Nothing in the walk needs the bootstrap class, so it is loaded and registered here.
		bootstrapClass = resolveBootstrapClass();
		writer.register(bootstrapClass);
	}
	
	/**
	 * The bootstrap class, loaded through the class path and linked; a missing one throws the
	 * loader's class-not-found error.
	 */
	public ClassType resolveBootstrapClass() {
		char[] name = BOOTSTRAP_CLASS_NAME.toCharArray();
		ClassType type = (ClassType) context.systemLoader.resolveType(context.getSymbolTable().intern(name, 0, name.length));
		type.link();
		return type;
	}
	
	/**{@inheritDoc}*/
	@Override
	public void reset() {
		engine.emitter.reserveImmutableTables();
		
		computeSize();
		
		// The bootstrap class offset and size come from the writer, so this needs the layout done
		// in stop.
		headerSize = writer.offsetOf(bootstrapClass);
		// The tail covers the padding, 4 more bytes and the bootstrap class size.
		tailOffset = headerSize + 4 + writer.sizeOf(bootstrapClass);
	}
	
	/**{@inheritDoc}*/
	@Override
	public void update() {
		
		ResourceHandle rodataHandle = new ResourceHandle(0, dataSize, context.getByteOrder(), true);
		
		// Keys are taken once and handed to both writers so the key and entry arrays share one
		// order.
		Object[] array = table.keys();
		writeEntryRefs(rodataHandle, array);
		
		Label r = emitter.createLabel(ClassEmitter.IMMUTABLES_SECTION, 0, 4, rodataHandle.buffer);
		emitter.setLabel(r, emitter.immutableKeys);
		
		rodataHandle = new ResourceHandle(0, dataSize, context.getByteOrder(), true);
		writeEntryKinds(rodataHandle, array);
		r = emitter.createLabel(ClassEmitter.IMMUTABLES_SECTION, 0, 4, rodataHandle.buffer);
		emitter.setLabel(r, emitter.immutableValues);
			
// ----------------------------------------------------------  Pool 
		
		layoutTail();
		
		rodataHandle = new ResourceHandle(0, tailOffset, context.getByteOrder(), true);
		writePadding(rodataHandle);
		r = emitter.createLabel(ClassEmitter.IMMUTABLES_SECTION, 0, 4, rodataHandle.buffer);
		emitter.setLabelAt(r, emitter.immutablePool, headerSize);
	}
	
	/**
	 * Zero-fills the area before the bootstrap class, then emits the bootstrap class.
	 */
	public void writePadding(ResourceHandle rodataHandle) {
		int index;

		// Steps by 4, so index ends at the first multiple of 4 not below headerSize, where the
		// bootstrap class is emitted.
		for (index = 0; index < headerSize; index += 4)
			rodataHandle.writeInt(index, 0);

		engine.emit(new KindRef(bootstrapClass), rodataHandle, index);
	}
	
	public void computeSize() {
		int tableSize = table.keys().length;

		// array header + one reference per entry
		dataSize = 8 + tableSize * 4;
	}
	
	public void writeEntryRefs(ResourceHandle rodataHandle, Object[] array) {
		int elementsNum = array.length;
		int workingSize = 0;
		ArrayClassInfo objArray = Attribute.objectArrayClass;
		engine.emit(new KindRef(objArray), elementsNum, rodataHandle, workingSize);

		// array header
		workingSize += 8;
		
		for (int i = elementsNum; --i >= 0;) {
			NamedSymbol ns = (NamedSymbol) array[i];
			if (ns.position == -1)
				throw new NumericError().withNumber(33);
			
			rodataHandle.writeInt(workingSize, ns.position);
			emitter.addRelocation(workingSize, emitter.symbolRelocation);
			workingSize += 4;
		}
	}
	
	public void writeEntryKinds(ResourceHandle rodataHandle, Object[] array) {
		
		ArrayClassInfo objArray = Attribute.objectArrayClass;
		int workingSize = 0;
		
		int elementsNum = array.length;
		engine.emit(new KindRef(objArray), elementsNum, rodataHandle, workingSize);

		// array header
		workingSize += 8;

		// entries mapped by the keys
		for (int i = elementsNum; --i >= 0;) {
			Object val = table.get(array[i]);
			// Subclasses write the 4-byte slot for each entry at workingSize; the caller then
			// moves on by exactly 4.
			writeEntry(val, rodataHandle, workingSize);
			workingSize += 4;
		}
	}
	

	// --------------------------------------  Extension points
	
	public abstract void writeEntry(Object entry, ResourceHandle rodataHandle, int workingSize);

	public abstract void layoutEntries();

	public abstract void layoutTail();

	public abstract String entryName(Object entry);

	public abstract int entrySize(Object entry);

};
