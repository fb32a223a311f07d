package com.fenreren.soar.classfile;

import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.code.DescriptorSource;

/**
 * The class <code>TypeDescriptors</code> exports the functions that parses the type and method descriptors. 
 * <p>
 * Type codes: 3 reference, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long, 12 void.
 */
public class TypeDescriptors implements DescriptorSource {

	/**
	 * Gets the type of the arguments of a method. 
	 * 
	 * @param method The method.
	 * @param utf8  The method descriptor.
	 * @return The type of the arguments of a method. 
	 */
	public static byte[] parseMethodArgTypes(MethodInfo method, char [] utf8) {

		// The descriptor is read with short indexes, so descriptors longer than 32767 chars wrap
		// to a negative length and the loop never runs.
		short len = (short) utf8.length;
		short i = 0;
		byte idx = 0;
		// A descriptor holds at least "()" plus one char per argument, so len - 2 bounds the
		// argument count; "(IJ)V" gives 3 slots and 3 codes.
		byte [] result = new byte[(short) (len - 2)];
		int type;

		// Pre-increment skips the opening '(' at index 0; the return type after ')' is recorded
		// too, so the last code is the return type.
		while (++i < len) {
			switch (utf8[i]) {
				case ')' :
					continue;
				// Array dimensions collapse into one reference code; "[[I" yields 3, not 10, and
				// the element letter is consumed without its own code.
				case '[' :
					do {
						i++;
					} while (utf8[i] == '[');
					type = 3;
					// For an object element type the scan runs to ';' so the class name is not
					// read as more argument letters.
					if (utf8[i] == 'L') {
						do {
							i++;
						} while (utf8[i] != ';');
					}
					break;
				case 'I' :
					type = 10;
					break;
				case 'B' :
					type = 8;
					break;
				case 'D' :
					type = 7;
					break;
				case 'F' :
					type = 6;
					break;
				case 'S' :
					type = 9;
					break;
				case 'C' :
					type = 5;
					break;
				case 'J' :
					type = 11;
					break;
				case 'Z' :
					type = 4;
					break;
				case 'V' :
					type = 12;
					break;
				// Any other letter is taken as the 'L' of a class type; the index must end on ';'
				// so the next loop step starts at the following descriptor char.
				default :
					type = 3;
					// simple object type, looks for the terminating ;
					i++;
					while (utf8[i] != ';')
						i++;
			}
			result[idx++] = (byte) type;
		}
		// The work array is trimmed to the codes actually written, since array and class names
		// take several chars but one code.
		byte [] ret = new byte[idx];
		System.arraycopy(result, 0, ret, 0, idx);
		return ret;
	}

	/**
	 * Reads an UTF-8 constant. 
	 * 
	 * @param method The method.
	 * @param index The index of the constant.
	 * @return The constant. 
	 */
	public static char [] readUtf8Constant(MethodInfo method, int index) {
		// Constants are looked up in the owner class file and decoded with the loader pool's
		// shared UTF-8 table.
		LoadedClass concreteClass = method.owner;
		return concreteClass.classFile.readStringConstant(index, concreteClass.loader.names.symbolTable);
	}

	/**
	 * Gets the type code of the descriptor at an index.
	 * 
	 * @param method The method.
	 * @param index The index.
	 * @return The type code.
	 */
	public static byte readTypeOfDescriptor(MethodInfo method, int index) {
		LoadedClass ck = method.owner;
		char [] utf8 = ck.classFile.readMemberDescriptor(index, ck.loader.names.symbolTable);
		return descriptorToTypeCode(utf8);
	}

	/**
	 * Gets the type from a descriptor stored in an UTF-8. 
	 * @param utf8 The UTF-8 string.
	 * @return The type from a descriptor stored in an UTF-8. 
	 */
	public static byte descriptorToTypeCode(char [] utf8) {

		byte basicType;
		int utfIndex = 0;
		// Only the first char is looked at, so arrays, classes and 'V' all map to the reference
		// code 3.
		switch (utf8[utfIndex]) {
			case 'I' :
				basicType = 10;
				break;
			case 'B' :
				basicType = 8;
				break;
			case 'D' :
				basicType = 7;
				break;
			case 'F' :
				basicType = 6;
				break;
			case 'S' :
				basicType = 9;
				break;
			case 'C' :
				basicType = 5;
				break;
			case 'J' :
				basicType = 11;
				break;
			case 'Z' :
				basicType = 4;
				break;
			default :
				basicType = 3;
		}
		return basicType;
	}

	/**
	 * Gets the byte size of a type code.
	 * 
	 * @param typeCode The type code.
	 * @return The byte size of a type code.
	 *  
	 */
	public static int typeCodeByteSize(int typeCode) {
		// Sizes follow the Java primitive widths; a reference counts as 4 bytes.
		switch (typeCode) {
			case 8 : // byte
			case 4 : // boolean
				return 1;
			case 9 : // short
			case 5 : // char
				return 2;
			case 3 : // reference
			case 10 : // int
			case 6 : // float
				return 4;
			case 7 : // double
			case 11 : // long
				return 8;
		}
		// Any other code, including 12 for void, also reports 4 bytes.
		return 4;
	}

	/**
	 * Reads the arguments of a method.
	 * 
	 * @param method The method.
	 * @param nameAndType The name and type index.
	 * @return The arguments of a method. 
	 */
	public static byte[] readMethodArgTypes(MethodInfo method, short nameAndType) {
		LoadedClass concreteClass = method.owner;
		char[] descriptor = concreteClass.classFile.readMemberDescriptor(nameAndType, concreteClass.loader.names.symbolTable);
		return TypeDescriptors.parseMethodArgTypes(method, descriptor);
	}

	/**
	 * True if the member has a particular signature.
	 * 
	 * @param method The method.
	 * @param nameAndType The name and type.
	 * @return True if the member has a particular signature.
	 */
	public static boolean hasSignatureAt(MethodInfo method, short nameAndType) {
		LoadedClass owner = method.owner;
		BuildConfig virtualMachine = owner.loader.names;
		// Matches by comparing name indexes, so both sides must come from the same pool table.
		return owner.classFile.readMemberName(nameAndType, virtualMachine.symbolTable) == virtualMachine.constructorName;
	}

	/**
	 * True if the class of the second method has the given name and the
	 * second method has the name held by the pool.
	 * 
	 * @param m1 The first method.
	 * @param m2 The second method.
	 * @param name The name of the class. 
	 */
	public static boolean isSameMemberName(MethodInfo m1, MethodInfo m2, char[] name) {
		LoadedClass classOfMethods = m2.owner;
		// Both tests use ==, so they hold only for the same array instance and the same index, not
		// equal contents; m1 is not read.
		return (classOfMethods.name == name) && (m2.name == classOfMethods.loader.names.constructorName);
	}

	/**
	 * Gets the type code at a index.
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The type code at a index.
	 * 
	 */
	public static byte constantTagToTypeCode(LoadedClass concreteClass, int index) {
		byte basicType;
		// The constant index is first mapped to its byte offset in the class file, then the tag is
		// read there.
		switch (concreteClass.classFile.readUnsignedByte(concreteClass.classFile.offsets[index])) {
			// Constant pool tags from the class file format: 3 Integer, 4 Float, 5 Long, 6 Double;
			// every other tag, such as String or Class, maps to reference.
			case 3 : // CONSTANT_Integer
				basicType = 10;
				break;
			case 4 : // CONSTANT_Float
				basicType = 6;
				break;
			case 6 : // CONSTANT_Double
				basicType = 7;
				break;
			case 5 : // CONSTANT_Long
				basicType = 11;
				break;
			default :
				basicType = 3;
		}
		return basicType;
	}

	/**
	 * Reads the tag at one index of a class.
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The tag at one index of a class.
	 */
	public static int readConstantTag(LoadedClass concreteClass, int index) {
		return concreteClass.classFile.readUnsignedByte(concreteClass.classFile.offsets[index]);
	}

	/**
	 * Reads an UTF-8 constant. 
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The constant. 
	 */
	public static char[] readUtf8Entry(LoadedClass concreteClass, int index) {
		return concreteClass.classFile.readUtf8Entry(index, concreteClass.loader.names.symbolTable);
	}

	/**
	 * Gets a class at an index of a class.
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The class.
	 * 
	 */
	public static LoadedClass getClassAt(LoadedClass concreteClass, int index) {
		ClassReader classFile = concreteClass.classFile;
		Attribute loader = concreteClass.loader;
		// The class name is resolved from the constant pool, then loaded through the owner's
		// loader.
		return loader.resolveType(classFile.readClassName(index, loader.names.symbolTable));
	}

	/**
	 * Reads an integer at an index of a class.
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The integer.
	 * 
	 */
	public static int readIntConstant(LoadedClass concreteClass, int index) {
		return concreteClass.classFile.readIntConstant(index);
	}

	/**
	 * Reads a long at an index of a class.
	 * 
	 * @param concreteClass The class.
	 * @param index The index.
	 * @return The long.
	 * 
	 */
	public static long readLongConstant(LoadedClass concreteClass, int index) {
		return concreteClass.classFile.readLongConstant(index);
	}

	/**
	 * Reads a byte of the class file of a method's class.
	 * @param method The method.
	 * @param offset The index of the entry whose offset is used.
	 * @param index The position from that offset.
	 * @return The byte read.
	 */
	public static byte readByteAt(MethodInfo method, int offset, int index) {
		ClassReader classReader = method.owner.classFile;
		// offset picks a constant pool entry whose start offset is looked up; index is a byte
		// position relative to that start.
		return classReader.code[classReader.offsets[offset] + index];
	}

}
