package com.fenreren.soar.engine;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.linker.rodata.refs.Reference;
import com.fenreren.soar.values.ObjectValue;

/**
 * The engine of the image. An object the tables emit gets an index made of its kind (the index
 * of its class in the image's types, plus one) and a count of the objects of that kind; its
 * header is that index, followed by the element count for an array.
 */
public class ImageEngine extends AbstractEngine {

	private int[] counts = new int[16];

	public ImageEngine(AnalysisContext context) {
		super(context);
	}

	@Override
	protected int allocate(int itemKind) {
		// Kind 0 stays unused; the class at type index 0 gets kind 1.
		int kind = itemKind + 1;
		// Grows to twice the kind so it fits: kind 16 makes 32 counts.
		if (kind >= counts.length) {
			int[] old = counts;
			System.arraycopy(old, 0, counts = new int[kind * 2], 0, old.length);
		}
		// Kind in the high 16 bits, its count from 1 in the low: the second object of kind 3 gets
		// 0x30002.
		return kind << 16 | ++counts[kind];
	}

	@Override
	protected void emit(Reference reference, int count, ResourceHandle handle, int offset, int index) {
		// the callers give the element count second and the offset fourth
		handle.writeInt(offset, index);
		// The header: the object's index, then its element count at the next word.
		handle.writeInt(offset + 4, count);
	}

	@Override
	protected void emit(Reference reference, ResourceHandle handle, int referenceOffset, int index) {
		// a reference to a class object is the index of its class among the types
		ObjectValue value = reference.resolve(context);
		// Other references, and ones resolving to null, keep the index the caller gave.
		handle.writeInt(referenceOffset, value != null && value.source instanceof LoadedClass
				? ((LoadedClass) value.source).getIndex() : index);
	}
}
