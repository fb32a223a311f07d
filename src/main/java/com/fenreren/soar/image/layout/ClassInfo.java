package com.fenreren.soar.image.layout;

import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;

/**
 * Where a type of the image lies: its index, its instance fields, its static data in its record
 * of the types section, and the methods of the image that it declares.
 */
public class ClassInfo {

	public int id;
	/** The type's methods that the image holds, up to methodCount. */
	public MethodInfo[] methods;
	public int methodCount;
	/** Byte offset of the first field the type declares in an instance, and the instance size. */
	public int instanceOffset, instanceSize;
	/** Offset of the static data in the types section, and its size. */
	public int staticOffset, staticSize;

	/** The info of a type, or null when the layout does not hold it. */
	public static ClassInfo lookup(ClassLayoutBuilder layout, LoadedClass type) {
		int index = type.getIndex();
		// The index must lie in the layout's keys, and the key stored there must be this very
		// type.
		if (index < 0 || index > layout.keyCount || layout.keys[index] != type) {
			return null;
		}
		ClassInfo info = new ClassInfo();
		info.id = index;
		// A type with no methods array gets an empty list instead of null.
		MethodInfo[] declared = type.methods == null ? new MethodInfo[0] : type.methods;
		// Sized for all declared methods; only the first methodCount slots are filled, with the
		// visited methods.
		info.methods = new MethodInfo[declared.length];
		for (int i = 0; i < declared.length; i++) {
			if (declared[i].visited) {
				info.methods[info.methodCount++] = declared[i];
			}
		}
		// Field slots are 4 bytes, and a type's own fields follow its superclass's. A superclass
		// with 3 slots puts them at 12.
		info.instanceOffset = type.superclass == null ? 0 : type.superclass.fieldSlotCount * 4;
		info.instanceSize = type.fieldSlotCount * 4;
		// The static data starts right after the record's header.
		info.staticOffset = layout.offsetOf(type) + ClassLayoutBuilder.HEADER;
		info.staticSize = layout.sizeOf(type) - ClassLayoutBuilder.HEADER;
		return info;
	}

	/**
	 * Offset of a static field in its owner's static data: the groups follow the order of the
	 * debug records (references, ints, longs, shorts and chars, bytes), each field after the
	 * fields before it.
	 */
	public static int staticOffsetOf(FieldInfo field) {
		LoadedClass owner = field.owner;
		// This group order must match the order of the debug records, or the offsets will point at
		// the wrong fields.
		FieldInfo[][] groups = {owner.objectFields, owner.intFields, owner.longFields, owner.charFields, owner.byteFields};
		int offset = 0;
		for (int g = 0; g < groups.length; g++) {
			for (int i = 0; i < groups[g].length; i++) {
				if (groups[g][i] == field) {
					return offset;
				}
				// Two references of size 4 followed by an int place the int at 8.
				offset += groups[g][i].size;
			}
		}
		// -1 when the field is in none of its owner's groups.
		return -1;
	}
}
