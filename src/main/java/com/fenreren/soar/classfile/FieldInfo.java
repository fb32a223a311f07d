/*
 * Describes one field of a loaded class: from the first character of its type descriptor the
 * constructor derives the field's size in bytes and whether it is a boolean or a reference, and
 * offsetName builds the mangled symbol naming the field's offset.
 */
package com.fenreren.soar.classfile;

import com.fenreren.soar.code.DescriptorSource;

public class FieldInfo extends MemberRef implements DescriptorSource {

	/**
	 * Stays -1 unless a constant value index is assigned after construction.
	 */
	public int constantValueIndex = -1;

	public int slot;

	public boolean isReference;

	public int size;
	public int offset;
	public boolean isBoolean;
	public int accessFlags2;

	public FieldInfo(LoadedClass owner, char[] name, char[] type,
			int accessFlags, int index, int slot) {
		super(owner, name, type, accessFlags, index);
		this.slot = slot;
		// Runs in the constructor because the descriptor set by super is all it needs.
		computeSize();
	}

	public void computeSize() {
		switch (descriptor[0]) {
		// 'Z' falls through into 'B', so a boolean gets size 1 as well as isBoolean.
		case 'Z':
			isBoolean = true;
		case 'B':
			size = 1;
			break;
		case 'C':
			size = 2;
			break;
		case 'D':
			size = 8;
			break;
		case 'F':
			size = 4;
			break;
		case 'I':
			size = 4;
			break;
		case 'J':
			size = 8;
			break;
		case 'L':
		case '[':
			isReference = true;
			size = 4;
			break;
		case 'S':
			size = 2;
			break;
		// Any other first character leaves size 0 and both flags false.
		default:
			break;
		}

	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitFieldInfo(this);
	}

	@Override
	public String getKindName() {
		return "_field_";
	}

	public String offsetName() {
		StringBuffer buffer = new StringBuffer();
		// Example: owner mangled name, then "_fieldoffset_", then the mangled field name and its
		// descriptor.
		buffer.append(owner.getMangledName());
        buffer.append("_fieldoffset_");
		LoadedClass.appendMangled(buffer, name, 0, name.length);
		appendDescriptor(buffer);
		return buffer.toString();
	}

    public int typeCode(){
        return TypeDescriptors.descriptorToTypeCode(descriptor);
    }

    public char[] referenceClassName(){
        if (!isReference) {
			return null;
		}
        char[] type = descriptor;
        // An array descriptor is returned whole; an 'L' descriptor is sliced from index 1 to
        // length-1, which drops the leading L and the trailing semicolon.
        if (type[0] == '['){
            return type;
        } else {
            return owner.loader.names.symbolTable.slice(type, 1,type.length-1);
        }
    }
}
