package com.fenreren.soar;

import com.common.util.CharPool;

/**
 * The symbol pool of a run and the well-known names interned in it, so that the parts compare
 * names with ==.
 */
public class BuildConfig {

	public final CharPool symbolTable;

	// Classes of the runtime library that the linker looks up.
	public final char[] objectClassName, stringClassName, classClassName, throwableClassName,
			errorClassName, exceptionClassName, runtimeExceptionClassName, cloneableClassName,
			serializableClassName, booleanClassName, byteClassName, charClassName, intClassName,
			longClassName, voidClassName, enumClassName, iterableClassName, comparableClassName,
			comparatorClassName, numberClassName, iteratorClassName;

	public final char[] objectArrayClassName, stringArrayClassName, classArrayClassName,
			byteArrayClassName, charArrayClassName, intArrayClassName, longArrayClassName,
			throwableArrayClassName, charArrayArrayClassName, doubleArrayClassName;

	/**
	 * The class whose absence turns on the descriptor rename of ClassReader. The rename's own
	 * names are not in the code, so the probe is a class every library holds and the rename
	 * stays off.
	 */
	public final char[] probeClassName;

	// Methods.
	public final char[] constructorName, initMethodName, toStringMethodName, getClassMethodName,
			wellKnownMethodDescriptor, desiredAssertionStatusMethodName,
			desiredAssertionStatusDescriptor, mainMethodName, mainMethodDescriptor,
			staticInitializerName, finalizerName, voidDescriptor;

	// Attributes of the class file.
	public final char[] constantValueName, codeName, exceptionsName, localVariableTableName,
			lineNumberTableName, signatureAttributeName;

	// Primitive descriptors.
	public final char[] booleanDescriptor, charDescriptor, floatDescriptor, doubleDescriptor,
			byteDescriptor, shortDescriptor, intDescriptor, longDescriptor;

	public BuildConfig(CharPool symbolTable) {
		this.symbolTable = symbolTable;
		objectClassName = name("java/lang/Object");
		stringClassName = name("java/lang/String");
		classClassName = name("java/lang/Class");
		throwableClassName = name("java/lang/Throwable");
		errorClassName = name("java/lang/Error");
		exceptionClassName = name("java/lang/Exception");
		runtimeExceptionClassName = name("java/lang/RuntimeException");
		cloneableClassName = name("java/lang/Cloneable");
		serializableClassName = name("java/io/Serializable");
		booleanClassName = name("java/lang/Boolean");
		byteClassName = name("java/lang/Byte");
		charClassName = name("java/lang/Character");
		intClassName = name("java/lang/Integer");
		longClassName = name("java/lang/Long");
		voidClassName = name("java/lang/Void");
		enumClassName = name("java/util/Enumeration");
		iterableClassName = name("java/lang/Iterable");
		comparableClassName = name("java/lang/Comparable");
		comparatorClassName = name("java/util/Comparator");
		numberClassName = name("java/lang/Number");
		iteratorClassName = name("java/util/Iterator");
		objectArrayClassName = name("[Ljava/lang/Object;");
		stringArrayClassName = name("[Ljava/lang/String;");
		classArrayClassName = name("[Ljava/lang/Class;");
		byteArrayClassName = name("[B");
		charArrayClassName = name("[C");
		intArrayClassName = name("[I");
		longArrayClassName = name("[J");
		throwableArrayClassName = name("[Ljava/lang/Throwable;");
		charArrayArrayClassName = name("[[C");
		doubleArrayClassName = name("[D");
		probeClassName = objectClassName;
		constructorName = initMethodName = name("<init>");
		toStringMethodName = name("toString");
		getClassMethodName = name("getClass");
		wellKnownMethodDescriptor = voidDescriptor = name("()V");
		staticInitializerName = name("<clinit>");
		finalizerName = name("finalize");
		desiredAssertionStatusMethodName = name("desiredAssertionStatus");
		desiredAssertionStatusDescriptor = name("()Z");
		mainMethodName = name("main");
		mainMethodDescriptor = name("([Ljava/lang/String;)V");
		constantValueName = name("ConstantValue");
		codeName = name("Code");
		exceptionsName = name("Exceptions");
		localVariableTableName = name("LocalVariableTable");
		lineNumberTableName = name("LineNumberTable");
		signatureAttributeName = name("Signature");
		booleanDescriptor = name("Z");
		charDescriptor = name("C");
		floatDescriptor = name("F");
		doubleDescriptor = name("D");
		byteDescriptor = name("B");
		shortDescriptor = name("S");
		intDescriptor = name("I");
		longDescriptor = name("J");
	}

	private char[] name(String s) {
		return symbolTable.intern(s.toCharArray(), 0, s.length());
	}
}
