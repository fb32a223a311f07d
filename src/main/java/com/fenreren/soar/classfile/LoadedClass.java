package com.fenreren.soar.classfile;

import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;
import com.fenreren.tools.common.Indexable;
import com.common.util.CharPool;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.symbol.api.Symbol;
import com.jvm.api.model.types.TypeElement;
import com.types.model.api.spec.TypeDescriptor;

/**
 * Base representation of a class loaded from a class file.
 */
public abstract class LoadedClass extends ClassBase implements TypeDescriptor, Indexable, TypeElement, Symbol {

  /** The internal class name. */
  public char[] name;

  /** The package part of the class name. */
  private char[] packageName;

  /** The name without package name. */
  protected char[] simpleName;

  /** The class file reader. */
  public ClassReader classFile;

  /** The super class. */
  public ClassType superclass;

  /** The direct subtypes: the classes that extend or implement this type. */
  public ClassType[] subtypes;

  /** The cached mangled name. */
  private String mangledName;

  /** All subtypes, direct and indirect. */
  LoadedClass[] allSubtypes;

  /** Is the class linked. */
  public boolean linked;

  /** Access flags. */
  public int accessFlags;

  /**
   * All interfaces implemented by this class, directly or through its superclass and
   * superinterfaces.
   */
  public SourceTypeDecl[] resolvedInterfaces;

  /** Fields excluding static fields. */
  public FieldInfo[] fields;

  /** Byte and boolean static fields. */
  public FieldInfo[] byteFields;

  /** Char and short static fields. */
  public FieldInfo[] charFields;

  /** Int and float static fields. */
  public FieldInfo[] intFields;

  /** Long and double static fields. */
  public FieldInfo[] longFields;

  /** Object static fields. */
  public FieldInfo[] objectFields;

  /**
   * The number of slots used by all fields (including those inherited from superclasses).
   */
  public int fieldSlotCount;

  /** The methods. */
  public MethodInfo[] methods;

  /** The signature. */
  public char[] signature;

  /** The class file major version number. */
  public int majorVersion;

  /** The computed depth. */
  public int depth;

  /** The class state. */
  public int state;

  /** Loaded class has not been processed. */
  public static final int STATE_NEW = 0;

  /** Fields, methods and constant pool have been loaded. */
  public static final int STATE_LINKED = 1;

  /** Class has been prepared. */
  public static final int STATE_PREPARED = 2;

  /** Class is being initialized. */
  public static final int STATE_INITIALIZING = 3;

  /** The class is in error. */
  public static final int STATE_ERROR = 6;

  /** The object that loads this class. */
  public Attribute loader;

  /** The mangling prefix to help create symbols not conflicting with existing symbols. */
  public static final String MANGLE_PREFIX = "_java_";

  /** The counter used for generating hash codes. */
  public int hashCounter;

  /** The index of this type; -2 until set. */
  public int index;

  /** Extra flags. */
  public int flagsExtra;

  /** The location is not visited. */
  public static final int VISIT_NONE = 0;

  /** The location is currently being visited. */
  public static final int VISIT_IN_PROGRESS = 1;

  /** The location is visited. */
  public static final int VISIT_DONE = 2;

  /**
   * The inner classes of this class.
   */
  public ClassBase[] innerClasses;

  /**
   * The constructor.
   */
  public LoadedClass(final ClassReader classFile, final char[] name, final ClassType superclass,
      final Attribute loader) {
    this.name = name;
    this.superclass = superclass;
    this.classFile = classFile;
    // Without a class file the flags default to 1, which makes isPublic return true for such a
    // class.
    accessFlags = classFile == null ? 1 : classFile.accessFlags;
    this.loader = loader;
    state = STATE_NEW;
    linked = false;
    // Depth in the inheritance tree.
    if (superclass != null) {
      depth = superclass.depth + 1;
    } else {
      depth = 0;
    }
    // -2 marks a type whose index has not been assigned through setIndex yet.
    index = -2;
  }

  /**
   * Returns the next hash code generated from this class.
   */
  public int nextHash() {
    while (++hashCounter == 0);
    return hashCounter;
  }

  /**
   * Appends {@code ref} to {@link #subtypes}.
   */
  public void addSubtype(final ClassType ref) {
    // The array grows by exactly one slot per call, so it always has the same length as the number
    // of references added.
    if (subtypes == null) {
      subtypes = new ClassType[] {ref};
    } else {
      final ClassType[] refs = subtypes;
      final int length = refs.length;
      final ClassType[] newRefs = new ClassType[length + 1];
      System.arraycopy(refs, 0, newRefs, 0, length);
      newRefs[length] = ref;
      subtypes = newRefs;
    }
  }

  /**
   * Returns {@code true} if this class is {@code subclass} or one of its superclasses.
   */
  public boolean isSuperclassOf(LoadedClass subclass) {

    // A class counts as its own superclass here; a null argument returns false.
    while (subclass != null) {
      if (subclass == this) {
        return true;
      }
      subclass = subclass.superclass;
    }

    return false;
  }

  /**
   * @return true if this class is public, false otherwise
   */
  public boolean isPublic() {
    return ((accessFlags & 1) != 0);
  }

  /**
   * @return true if this class is an array type, false otherwise
   */
  @Override
  public boolean isArray() {
    return false;
  }

  /**
   * @return true if this class is a primitive type, false otherwise
   */
  @Override
  public boolean isPrimitive() {
    return false;
  }

  /**
   * @return true if this class is an interface, false otherwise
   */
  @Override
  public boolean isInterface() {
    return false;
  }

  /**
   * @return true if this class is abstract, false otherwise
   */
  @Override
  public boolean isAbstract() {
    // 0x400 is the abstract bit of the class access flags.
    return (short) (accessFlags & 0x400) != 0;
  }

  /**
   * @return true if this class is final, false otherwise
   */
  public boolean isFinal() {
    // 0x10 is the final bit of the class access flags.
    return (short) (accessFlags & 0x10) != 0;
  }

  /**
   * @return true if this is a special system class or interface
   */
  public boolean isSpecial() {
    return (accessFlags & 0x8000) != 0;
  }

  /**
   * @return true if this is an annotation class or interface
   */
  public boolean isAnnotation() {
    return (accessFlags & 0x2000) != 0;
  }

  /**
   * Returns the first accessible method matching {@code methodToResolve} in
   * {@code currentClass} or its superclasses.
   */
  public static MethodInfo resolveMethod(MethodInfo methodToResolve, LoadedClass currentClass) {

    // Walks upward from currentClass and returns the first match, so a closer declaration hides
    // one further up. A null start class returns null.
    while (currentClass != null) {
      final MethodInfo method = resolveMethodIn(methodToResolve, currentClass);
      if (method != null) {
        return method;
      }
      currentClass = currentClass.superclass;
    }
    return null;
  }

  /**
   * Resolves methods declared in {@code currentClass}.
   */
  public static MethodInfo resolveMethodIn(final MethodInfo methodToResolve,
      final LoadedClass currentClass) {
    // Name and descriptor are matched by reference, so both must come from the same symbol table
    // as the declared members.
    final MethodInfo method =
        currentClass.findDeclaredMethod(methodToResolve.name, methodToResolve.descriptor);
    // private methods hide methods of superclass with same signature, but may
    // be incompatible
    if (method != null && !method.isPrivate() && (method.isPublic() || method.isProtected()
        || method.owner.getPackageName() == methodToResolve.owner.getPackageName())) {
      return method;
    }
    return null;
  }

  /**
   * Gets the package name. The package name is the part before the last '/', in the class name, if
   * any. If there is no package, i.e. the class is in the default package, the returned array has
   * size 0.
   */
  public char[] getPackageName() {
    // Computed lazily because it needs the loader's symbol table.
    if (packageName == null) {
      computePackageName();
    }
    return packageName;
  }

  /**
   * Computes the package name.
   */
  protected void computePackageName() {
    final CharPool symbolTable = loader.names.symbolTable;
    final char[] s = name;
    // Finds package name.
    int i = s.length;
    // The loop stops at index 0 even when that character is '/'. With no '/', i ends at 0 and the
    // interned package is the empty array, as documented above.
    while (--i > 0 && s[i] != '/') {
      ;
    }
    // If no package is found, keep it empty.
    packageName = symbolTable.intern(s, 0, i);
  }

  /**
   * Gets the simple class name. The simple name is the part after the last '/', if any.
   */
  public char[] getSimpleName() {
    if (simpleName == null) {
      computeSimpleName();
    }
    return simpleName;
  }

  /**
   * Computes the simple name.
   */
  protected void computeSimpleName() {
    final CharPool symbolTable = loader.names.symbolTable;
    final char[] s = name;
    // Finds package name.
    int i = s.length;
    // Same backward scan as computePackageName. It stops at the last '/' or at index 0.
    while (--i > 0 && s[i] != '/') {
    }
    // When i is 0 there was no separator past index 0, so -1 makes the range start at 0 and the
    // whole name is kept. Example: "Foo" gives "Foo", while "a/b/Foo" gives "Foo" from index 4.
    if (i == 0) {
      i = -1;
    }
    // If no package is found, get the whole class name.
    simpleName = symbolTable.intern(s, i + 1, s.length);
  }

  /**
   * True once the walk has marked the class linked: its every method is then kept.
   */
  public boolean isFullyLinked() {
    return linked;
  }

  /**
   * True for the types that implement no interface method themselves (interfaces and arrays).
   */
  public boolean skipsInterfaceMethods() {
    return isInterface() || isArray();
  }

  /**
   * @return true if this class is in error.
   */
  public boolean isError() {
    return state == STATE_ERROR;
  }

  /**
   * Resolves interfaces.
   */
  public void resolveInterfaces() {
    final int count = classFile.interfaceCount();
    // Names are read into a buffer first, so all names are interned before any of them is
    // resolved.
    final char[][] nameBuffer = new char[count][];
    classFile.readInterfaceNames(nameBuffer, loader.names.symbolTable);
    final Attribute loader = this.loader;
    final SourceTypeDecl[] interfaces = new SourceTypeDecl[count];
    // Resolves the directly implemented interfaces.
    for (int i = 0; i < count; i++) {
      final LoadedClass resolved = loader.resolveType(nameBuffer[i]);
      // Check implemented entities are interfaces.
      if (!resolved.isInterface()) {
        throw new ClassFormatErrors().incompatibleClassChange(resolved.toString(), this.toString());
      }
      interfaces[i] = (SourceTypeDecl) resolved;
    }

    mergeInterfaces(interfaces);
    // The supertypes know their direct subtypes, through which a method
    // finds the methods that override it.
    if (superclass != null) {
      superclass.addSubtype((ClassType) this);
    }
    for (int i = 0; i < count; i++) {
      interfaces[i].addSubtype((ClassType) this);
    }
  }

  /**
   * Merge the interfaces given as parameter with the interfaces inherited from the parent class.
   */
  public void mergeInterfaces(final SourceTypeDecl[] interfaces) {
    // The array is sized for the worst case with no duplicates: direct entries, plus every entry
    // inherited through them, plus the superclass's entries. It is trimmed afterwards.
    final int directCount = interfaces.length;
    int allInterfaceCount = 0;
    for (int i = 0; i < directCount; i++) {
      allInterfaceCount += interfaces[i].resolvedInterfaces.length;
    }
    if (superclass != null) {
      allInterfaceCount += superclass.resolvedInterfaces.length;
    }
    // Computes the needed interfaces. Interfaces themselves may implement
    // inherited interfaces (from superinterfaces for example)
    final SourceTypeDecl[] tmpItfs = new SourceTypeDecl[directCount + allInterfaceCount];
    // Direct interfaces are copied as they are, without a duplicate check. Only inherited entries
    // are deduplicated.
    System.arraycopy(interfaces, 0, tmpItfs, 0, directCount);
    int itfIndex = directCount;
    for (int i = 0; i < directCount; i++) {
      final SourceTypeDecl[] inheritedItfs = interfaces[i].resolvedInterfaces;
      // allInterfaceCount is reused here as a countdown over each inherited array, so it no longer
      // holds the total.
      allInterfaceCount = inheritedItfs.length;
      while (--allInterfaceCount >= 0) {
        if (!containsInterface(tmpItfs, 0, itfIndex, inheritedItfs[allInterfaceCount])) {
          tmpItfs[itfIndex++] = inheritedItfs[allInterfaceCount];
        }
      }
    }
    // Superclass interfaces come last. The result order is therefore direct interfaces, then those
    // inherited through them, then the superclass's.
    if (superclass != null) {
      final SourceTypeDecl[] superItfs = superclass.resolvedInterfaces;
      allInterfaceCount = superItfs.length;
      while (--allInterfaceCount >= 0) {
        if (!containsInterface(tmpItfs, 0, itfIndex, superItfs[allInterfaceCount])) {
          tmpItfs[itfIndex++] = superItfs[allInterfaceCount];
        }
      }
    }
    // Trimming keeps resolvedInterfaces exactly as long as the distinct entries collected, because
    // callers iterate over its full length.
    if (itfIndex != tmpItfs.length) {
      // Trim unused entries;
      resolvedInterfaces = new SourceTypeDecl[itfIndex];
      System.arraycopy(tmpItfs, 0, resolvedInterfaces, 0, itfIndex);
    } else {
      resolvedInterfaces = tmpItfs;
    }
  }

  private boolean containsInterface(final SourceTypeDecl[] interfaces, final int from,
      int available, final SourceTypeDecl element) {
    // Searches the range from..available-1 backwards, comparing by identity.
    while (--available >= from) {
      if (interfaces[available] == element) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns all subtypes, initializing {@link #allSubtypes} lazily.
   */
  public LoadedClass[] getAllSubtypes() {
    if (allSubtypes == null) {
      // When no subtype adds entries, the cached result is the subtypes array itself, not a
      // copy.
      LoadedClass[] result = subtypes;
      if (result != null) {
        int index = result.length;
        // The countdown is fixed to the original length. Entries appended later are already
        // complete closures and are not expanded again. Duplicates are not removed.
        while (--index >= 0) {
          final LoadedClass[] indirect = result[index].getAllSubtypes();
          // Appends the collected entries to the result array.
          if (indirect != null) {
            final int rl = result.length;
            final int al = indirect.length;
            System.arraycopy(result, 0, result = new LoadedClass[rl + al], 0, rl);
            System.arraycopy(indirect, 0, result, rl, al);
          }
        }
      } else {
        // An empty array, unlike null, marks the cache as built, so it is not recomputed.
        result = new LoadedClass[0];
      }
      // Cache the subtypes so that they are only collected once.
      allSubtypes = result;
    }
    return allSubtypes;
  }

  /**
   * Links the superclass and interfaces, then loads fields, methods and constant pool references.
   */
  public void link() {
    // The state guard makes repeated calls no-ops. It also keeps a class that is reached again
    // through several supertypes from being loaded twice.
    if (state < STATE_LINKED) {
      if (superclass != null) {
        // The superclass must be linked first, because loadFields starts its slot numbering at
        // superclass.fieldSlotCount.
        superclass.link();
      }
      if (resolvedInterfaces != null) {
        int index = resolvedInterfaces.length;
        while (--index >= 0) {
          resolvedInterfaces[index].link();
        }
      }
      // The order matters: resolveConstantPool reads methods and objectFields, which loadFields
      // and loadMethods fill.
      loadFields();
      loadMethods();
      resolveConstantPool();
      // The state is set only after every step succeeds, so an exception leaves the class
      // unlinked.
      state = STATE_LINKED;
    }
  }

  /**
   * Resolves the classes referenced by the constant pool, the method prototypes and the fields.
   */
  public void resolveConstantPool() {
    final ClassReader classFile = this.classFile;
    final Attribute classLoader = this.loader;
    final CharPool symbolTable = classLoader.names.symbolTable;
    // The class file begins with magic (4 bytes), minor version (2) and major version (2). The
    // pool count therefore sits at offset 8, and the first entry starts at offset 10.
    int offset = 10;
    int count = classFile.readUnsignedShort(8);
    // Pool indices run from 1 to count-1, so the loop runs count-1 times.
    while (--count > 0) {
      switch (classFile.readUnsignedByte(offset)) {
        case 1: // Utf8
          // The payload is a 2-byte length plus that many bytes. The tag byte is added by the
          // shared ++offset below.
          offset += classFile.readUnsignedShort(offset + 1) + 2;
          break;
        case 3: // Integer
        case 4: // Float
        case 9: // Fieldref
        case 10: // Methodref
        case 11: // InterfaceMethodref
        case 12: // NameAndType
        case 17: // Dynamic
        case 18: // InvokeDynamic
          offset += 4;
          break;
        case 5: // Long
        case 6: // Double
          offset += 8;
          // Long and Double take two pool indices, so an extra index is consumed.
          --count;
          break;
        case 8: // String
        case 16: // MethodType
          offset += 2;
          break;
        case 15: // MethodHandle
          offset += 3;
          break;
        case 7: // Class
          final char[] className =
              classFile.readUtf8RefFixed(offset, 1, symbolTable, true);
          // Only Class entries trigger resolution. Other entries are just skipped by their size.
          classLoader.resolveType(className);
          offset += 2;
          break;
        default:
          break;
      }
      ++offset;
    }
    // Process classes and interfaces used in the method prototypes
    int i = methods.length;
    while (--i >= 0) {
      final MethodInfo m = methods[i];
      // Adds arguments.
      char[][] names = m.argTypeNames;
      // Null entries in argTypeNames are skipped; only non-null names are resolved.
      int k = names.length;
      while (--k >= 0) {
        final char[] n = names[k];
        if (n != null) {
          classLoader.resolveType(n);
        }
      }
      // Adds return type.
      final char[] returnTypeName = m.returnTypeName;
      // A null returnTypeName is skipped.
      if (returnTypeName != null) {
        classLoader.resolveType(returnTypeName);
      }
    }
    // Preload class references.
    resolveMembers(fields);
    resolveMembers(objectFields);
  }

  /**
   * Adds class references.
   */
  protected void resolveMembers(final FieldInfo[] representations) {
    final Attribute l = loader;
    // Only entries flagged isReference are passed to addReference.
    int i = representations.length;
    while (--i >= 0) {
      if (representations[i].isReference) {
        // Ensure the reference class is known and do the associated checks.
        l.resolveDescriptor(representations[i].descriptor);
      }
    }
  }

  /**
   * Fills the representation of fields.
   */
  public void loadFields() {
    final Attribute loader = this.loader;
    final CharPool symbolTable = loader.names.symbolTable;
    final ClassReader classFile = this.classFile;
    final int[] fieldOffsets = classFile.fieldIndices;
    final int fieldCount = fieldOffsets.length;
    // Collects the fields having the same type.
    int i;
    FieldInfo[] newPersistentFields = new FieldInfo[fieldCount];
    int objectStaticFieldCount = 0;
    int longStaticFieldCount = 0;
    int intStaticFieldCount = 0;
    int charStaticFieldCount = 0;
    int byteStaticFieldCount = 0;
    int persistentFieldCount = 0;
    FieldInfo[] newByteStaticFields = new FieldInfo[fieldCount];
    FieldInfo[] newCharStaticFields = new FieldInfo[fieldCount];
    FieldInfo[] newIntStaticFields = new FieldInfo[fieldCount];
    FieldInfo[] newLongStaticFields = new FieldInfo[fieldCount];
    FieldInfo[] newObjectStaticFields = new FieldInfo[fieldCount];
    // Initializes the field reflection with common information.
    final ClassType superClass = superclass;
    // Instance field slots continue after those of the superclass, so an inherited field keeps its
    // slot in every subclass.
    int nextSlot = superClass == null ? 0 : superClass.fieldSlotCount;
    for (i = -1; ++i < fieldCount;) {
      final int offset = fieldOffsets[i];
      // A field_info entry is access flags (2), name index (2), descriptor index (2), then the
      // attribute count.
      final int accessFlags = classFile.readUnsignedShort(offset);
      final char[] name = classFile.readUtf8Ref(offset, 2, symbolTable);
      final char[] descriptor = classFile.readUtf8Ref(offset, 4, symbolTable);
      final FieldInfo field = new FieldInfo(this, name, descriptor, accessFlags, offset, nextSlot);
      // Static field.
      if (field.isStatic()) {
        // Static fields are grouped by the first descriptor character. '[' and 'L' descriptors
        // fall into the object group.
        switch (descriptor[0]) {
          case 'I':
          case 'F':
            newIntStaticFields[intStaticFieldCount++] = field;
            break;
          case 'S':
          case 'C':
            newCharStaticFields[charStaticFieldCount++] = field;
            break;
          case 'B':
          case 'Z':
            newByteStaticFields[byteStaticFieldCount++] = field;
            break;
          case 'J':
          case 'D':
            newLongStaticFields[longStaticFieldCount++] = field;
            break;
          default:
            newObjectStaticFields[objectStaticFieldCount++] = field;
            break;
        }
      } else {
        newPersistentFields[persistentFieldCount++] = field;
        // Prepare for next non-static fields.
        nextSlot++;
        // Wide fields take two slots. Example: a superclass using 3 slots, followed by int, long
        // and int fields, gives slots 3, 4 and 6, and fieldSlotCount becomes 7.
        if (field.size > 4) {
          // Long and double values use two slots.
          nextSlot++;
        }
      }
      // Looks for a constant.
      final char[] constantValueName = loader.names.constantValueName;
      // Looks for the constant value attribute (if any).
      int offsetX = offset + 4 + 2;
      // offsetX skips the 6-byte header to reach the attribute count.
      int attrCount = classFile.readUnsignedShort(offsetX);
      offsetX += 2;
      while (--attrCount >= 0) {
        final char[] attr = classFile.readUtf8Ref(offsetX, 0, symbolTable);
        // Attribute names are matched by reference against the interned name from the config.
        if (attr == constantValueName) {
          // Stores the constant value index.
          field.offset = classFile.readUnsignedShort(offsetX + 4 + 2);
        } else {
          // Load other attributes.
          loader.readFieldAttribute(field, classFile, attr, offsetX);
        }
        // Each attribute is a 2-byte name, a 4-byte length, then length bytes of payload.
        offsetX += 4 + 2 + classFile.readIntAt(offsetX + 2);
      }
    }
    // Sets the number of persistent field descriptor slots.
    fieldSlotCount = nextSlot;
    // Shrinks the arrays.
    fields = new FieldInfo[persistentFieldCount];
    // Every array is cut to its exact count, so all of them are empty rather than null when no
    // field matches.
    System.arraycopy(newPersistentFields, 0, fields, 0, persistentFieldCount);
    byteFields = new FieldInfo[byteStaticFieldCount];
    System.arraycopy(newByteStaticFields, 0, byteFields, 0, byteStaticFieldCount);
    charFields = new FieldInfo[charStaticFieldCount];
    System.arraycopy(newCharStaticFields, 0, charFields, 0, charStaticFieldCount);
    intFields = new FieldInfo[intStaticFieldCount];
    System.arraycopy(newIntStaticFields, 0, intFields, 0, intStaticFieldCount);
    longFields = new FieldInfo[longStaticFieldCount];
    System.arraycopy(newLongStaticFields, 0, longFields, 0, longStaticFieldCount);
    objectFields = new FieldInfo[objectStaticFieldCount];
    System.arraycopy(newObjectStaticFields, 0, objectFields, 0, objectStaticFieldCount);
  }

  // //////////////////////////////////////
  // Methods loading.
  // //////////////////////////////////////

  /**
   * Fills the representation of methods.
   */
  public void loadMethods() {
    final Attribute loader = this.loader;
    final CharPool symbolTable = loader.names.symbolTable;
    final BuildConfig config = loader.names;
    final ClassReader classFile = this.classFile;
    final int[] methodOffsets = classFile.methodIndices;
    final int methodCount = methodOffsets.length;
    // Local variable and line number tables are parsed only when this option is on.
    final boolean keepAttributes = ((AnalysisContext) loader.environment).options.shouldKeepAttributes();
    // Dumps methods information based on the class file.
    final MethodInfo[] newMethods = new MethodInfo[methodCount];
    for (int m = -1; ++m < methodCount;) {
      final int methodOffset = methodOffsets[m];
      final int accessFlags = classFile.readUnsignedShort(methodOffset);
      final char[] name = classFile.readUtf8Ref(methodOffset, 2, symbolTable);
      final char[] descriptor =
          classFile.readUtf8RefFixed(methodOffset, 4, symbolTable, true);
      final MethodInfo newMethod =
          new MethodInfo(this, name, descriptor, accessFlags, methodOffset);
      // Fills method cache.
      newMethods[m] = newMethod;
      // Processes method's attributes.
      int offset = methodOffset + 6;
      // method_info uses the same 6-byte header as field_info, followed by the attribute count.
      int i = classFile.readUnsignedShort(offset);
      offset += 2;
      // Collects debugging and other optional information related to the
      // method.
      final char[] codeName = config.codeName;
      final char[] exceptionsName = config.exceptionsName;
      final char[] localVariableTableName = config.localVariableTableName;
      final char[] lineNumberTableName = config.lineNumberTableName;
      while (--i >= 0) {
        final char[] attr = classFile.readUtf8Ref(offset, 0, symbolTable);
        // attLength includes the 6-byte attribute header, so offset += attLength reaches the next
        // attribute.
        final int attLength = classFile.readIntAt(offset + 2) + 6;
        if (attr == codeName) {
          // Max stack and max locals precede the code length and the code.
          int maxStackOffset = offset + 6;
          int maxLocalsOffset = maxStackOffset + 2;
          // The code bytes start at offset + 14: a 6-byte header, max stack (2), max locals (2)
          // and code length (4).
          int codeOffset = maxLocalsOffset + 2 + 4;
          // Stores code offset.
          newMethod.codeBase = codeOffset;
          int codeLength = classFile.readIntAt(codeOffset - 4);
          newMethod.codeLength = codeLength;
          newMethod.maxStack = classFile.readUnsignedShort(maxStackOffset);
          newMethod.maxLocals = classFile.readUnsignedShort(maxLocalsOffset);
          // Skips the exception table.
          int exceptionTableOffset = codeOffset + codeLength;
          int exceptionCount = classFile.readUnsignedShort(exceptionTableOffset);
          newMethod.exceptionCount = exceptionCount;
          exceptionTableOffset += 2;
          // Each exception table entry is four 2-byte values, 8 bytes in total.
          exceptionTableOffset += exceptionCount * 2 * 4;
          int nestedOffset = exceptionTableOffset;
          int codeAttributeCount = classFile.readUnsignedShort(nestedOffset);
          nestedOffset += 2;
          while (--codeAttributeCount >= 0) {
            final char[] nestedAttributeName =
                classFile.readUtf8Ref(nestedOffset, 0, symbolTable);
            final int nestedLength = classFile.readIntAt(nestedOffset + 2) + 6;
            // Checks for local variable table. It is required if
            // local variable debugging information is kept. Can
            // be ignored otherwise.
            if (nestedAttributeName == localVariableTableName) {
              // Stores offset to the local variables information.
              int entryOffset = newMethod.attributesOffset = (nestedOffset + 6);
              // Should we parse the local variable table?
              if (keepAttributes) {
                final int localVariableCount = classFile.readUnsignedShort(entryOffset);
                entryOffset += 2;
                final ParsedMember[] names =
                    new ParsedMember[localVariableCount];
                for (int k = 0; k < localVariableCount; k++) {
                  // Retrieves local variable header information.
                  final char[] fieldName = classFile.readUtf8Ref(entryOffset + 4, 0, symbolTable);
                  final char[] fieldDescriptor =
                      classFile.readUtf8Ref(entryOffset + 6, 0, symbolTable);
                  final ParsedMember localVariable = new ParsedMember(
                      classFile.readUnsignedShort(entryOffset),    // startPC
                      classFile.readUnsignedShort(entryOffset + 2),  // len
                      fieldName,
                      fieldDescriptor,
                      classFile.readUnsignedShort(entryOffset + 8) // slot number
                      );
                  names[k] = localVariable;
                  // Each local variable entry is 10 bytes: start pc, length, name index,
                  // descriptor index and slot index.
                  entryOffset += 10;
                }
                newMethod.localVariableTable = names;
              }
            }
            // Checks for line number table. It is required if line
            // number debugging information is kept. Can be ignored
            // otherwise.
            if (keepAttributes && nestedAttributeName == lineNumberTableName) {
              int entryOffset = nestedOffset + 6;
              final int entries = classFile.readUnsignedShort(entryOffset);
              entryOffset += 2;
              final IntRange[] lineNumbers = new IntRange[entries];
              for (int k = 0; k < entries; k++) {
                lineNumbers[k] =
                    new IntRange(classFile.readUnsignedShort(entryOffset), classFile.readUnsignedShort(entryOffset + 2));
                // Each line number entry is 4 bytes: start pc and line number.
                entryOffset += 4;
              }
              newMethod.lineNumberTable = lineNumbers;
            }
            // nestedLength already includes the 6-byte header.
            nestedOffset += nestedLength;
          }
        } else if (attr == exceptionsName) {
          // Collects thrown exceptions so that we record them.
          int k = classFile.readUnsignedShort(offset + 6);
          int excOffset = offset + 8;
          while (--k >= 0) {
            final char[] className
                = classFile.readClassName(classFile.readUnsignedShort(excOffset), symbolTable);
            final LoadedClass exception = loader.resolveType(className);
            newMethod.addClass(exception);
            excOffset += 2;
          }
        } else {
          loader.readMethodAttribute(newMethod, classFile, attr, offset);
        }
        offset += attLength;
      }
    }
    methods = newMethods;
    // Methods of a final class are final.
    if (isFinal()) {
      int i = methods.length;
      while (--i >= 0) {
        methods[i].makeFinal();
      }
    }
  }

  /**
   * Fills the representation of this class with all attributes that have been collected.
   */
  public void loadAttributes() {
    final Attribute loader = this.loader;
    final CharPool symbolTable = loader.names.symbolTable;
    final ClassReader classFile = this.classFile;
    final int[] attributeOffsets = classFile.attributeIndices;
    // Attributes are handed to the loader in reverse file order.
    int i = attributeOffsets.length;
    while (--i >= 0) {
      final int offset = attributeOffsets[i];
      final char[] name = classFile.readUtf8Ref(offset, 0, symbolTable);
      loader.readClassAttribute(this, classFile, name, offset);
    }
  }

  // //////////////////////////////////////////////////
  // Fields support.
  // //////////////////////////////////////////////////

  /**
   * Returns the non static field given its name or {@code null}, searching this class and then its
   * superclasses.
   */
  public FieldInfo findField(char[] fieldName) {
    // Only instance fields are searched; static fields live in the typed arrays. Names are
    // compared by reference.
    FieldInfo[] fields = this.fields;
    int i = fields.length;
    while (--i >= 0) {
      final FieldInfo field = fields[i];
      if (field.name == fieldName) {
        return field;
      }
    }
    if (superclass != null) {
      return superclass.findField(fieldName);
    } else {
      return null;
    }
  }

  /**
   * Returns the static field of this class having the given name or {@code null}, regardless of
   * its type.
   */
  public FieldInfo findAnyField(char[] fieldName) {
    FieldInfo field;
    // Searches into static fields.
    if ((field = findFieldIn(fieldName, byteFields)) != null) {
      return field;
    } else if ((field = findFieldIn(fieldName, charFields)) != null) {
      return field;
    } else if ((field = findFieldIn(fieldName, intFields)) != null) {
      return field;
    } else if ((field = findFieldIn(fieldName, longFields)) != null) {
      return field;
    } else if ((field = findFieldIn(fieldName, objectFields)) != null) {
      return field;
    } else {
      return null;
    }
  }

  /**
   * Returns the field with the given name in {@code fields}.
   */
  private FieldInfo findFieldIn(final char[] fieldName,
      final FieldInfo[] fields) {
    int i = fields.length;
    // Only the name is compared; the caller has to check the type.
    while (--i >= 0) {
      final FieldInfo field = fields[i];
      if (field.name == fieldName) {
        return field;
      }
    }
    return null;
  }

  /**
   * Returns the field with the given name and descriptor or {@code null}. The field
   * descriptor must have been built by the caller.
   */
  public FieldInfo findMember(final char[] fieldName, final char[] fieldDescriptor,
      final boolean isStatic) {
    FieldInfo[] fields = null;
    int i;
    // Find in the class.
    if (isStatic) {
      // The group is chosen by the same descriptor rule as in loadFields, so a static field is
      // found only in the group it was stored in.
      switch (fieldDescriptor[0]) {
        case 'I':
        case 'F':
          fields = intFields;
          break;
        case 'S':
        case 'C':
          fields = charFields;
          break;
        case 'B':
        case 'Z':
          fields = byteFields;
          break;
        case 'J':
        case 'D':
          fields = longFields;
          break;
        default:
          fields = objectFields;
          break;
      }
    } else {
      fields = this.fields;
    }
    i = fields.length;
    while (--i >= 0) {
      final FieldInfo field = fields[i];
      // Both name and descriptor are compared by reference, so the caller's descriptor must be
      // interned in the same symbol table.
      if (field.name == fieldName && field.descriptor == fieldDescriptor) {
        return field;
      }
    }

    // Find in the implemented interfaces
    i = resolvedInterfaces.length;
    for (int j = 0; j < i; j++) {
      FieldInfo field =
          resolvedInterfaces[j].findMember(fieldName, fieldDescriptor, isStatic);
      if (field != null) {
        return field;
      }
    }
    // Find in the superclass.
    ClassType superClass = superclass;
    if (superClass != null) {
      return superClass.findMember(fieldName, fieldDescriptor, isStatic);
    }
    return null;
  }

  // //////////////////////////////////////////////////
  // Method support.
  // //////////////////////////////////////////////////

  /**
   * Returns the method with the given name and descriptor or {@code null}.
   */
  public MethodInfo findDeclaredMethod(final char[] methodName, final char[] methodDescriptor) {
    MethodInfo[] methods = this.methods;
    int i = methods.length;
    while (--i >= 0) {
      final MethodInfo method = methods[i];
      if (method.name == methodName && method.descriptor == methodDescriptor) {
        return method;
      }
    }
    return null;
  }

  /**
   * Returns the method with the given name and descriptor or {@code null}.
   */
  public MethodInfo findMethod(final char[] methodName, final char[] methodDescriptor) {
    return findMethodInHierarchy(methodName, methodDescriptor, false);
  }

  /**
   * Gets the method with the given name and descriptor in this class or its superclasses, or
   * {@code null}. If the public flag is set, only public methods are considered.
   */
  public MethodInfo findMethodInHierarchy(final char[] methodName, final char[] methodDescriptor,
      final boolean public_) {
    LoadedClass currentClass = this;
    do {
      final MethodInfo method = currentClass.findDeclaredMethod(methodName, methodDescriptor);
      // With public_ set, a non-public match is skipped and the search continues in the
      // superclass.
      if (method != null && (!public_ || (public_ && method.isPublic()))) {
        return method;
      }
      currentClass = currentClass.superclass;
    } while (currentClass != null);
    return null;
  }

  /**
   * Returns the field with the given index or throws an exception if no field is found.
   */
  public FieldInfo findFieldByIndex(final int fieldIndex) {
    FieldInfo[] fields = null;
    int i;
    fields = this.fields;
    i = fields.length;
    while (--i >= 0) {
      // Matches on extraFlags and checks instance fields before each static group.
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    fields = byteFields;
    i = fields.length;
    while (--i >= 0) {
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    fields = charFields;
    i = fields.length;
    while (--i >= 0) {
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    fields = intFields;
    i = fields.length;
    while (--i >= 0) {
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    fields = longFields;
    i = fields.length;
    while (--i >= 0) {
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    fields = objectFields;
    i = fields.length;
    while (--i >= 0) {
      if (fields[i].extraFlags == fieldIndex) {
        return fields[i];
      }
    }
    throw new NumericError().withNumber(47);
  }

  /**
   * Returns the method with the given index or throws an exception if no method is found.
   */
  public MethodInfo findMethodByIndex(final int methodIndex) {
    MethodInfo[] methods = this.methods;
    int i = methods.length;
    while (--i >= 0) {
      if (methods[i].extraFlags == methodIndex) {
        return methods[i];
      }
    }
    throw new NumericError().withNumber(47);
  }

  /**
   * @return the internal name of the class.
   */
  @Override
  public String toString() {
    return new String(name);
  }

  public String getDottedName() {
    return new String(name).replace('/', '.');
  }

  /**
   * Gets a mangled name. The name is mangled by computing a unique prefix based on the class loader
   * that loaded it.
   */
  public String getMangledName() {
    if (mangledName == null) {
      mangledName = computeMangledName();
    }
    return mangledName;
  }

  /**
   * Returns a mangled name.
   */
  protected String computeMangledName() {
    final StringBuffer buffer = new StringBuffer();
    // The first mangled prefix.
    buffer.append(MANGLE_PREFIX);
    loader.appendName(buffer);
    buffer.append(getDescriptorPrefix());
    appendMangled(buffer, name, 0, name.length);
    return buffer.toString();
  }

  /**
   * Appends the mangled form of {@code s} between {@code offset} and {@code limit} to
   * {@code buffer}.
   */
  public static void appendMangled(final StringBuffer buffer, final char[] s,
      int offset, final int limit) {
    // Doubling the length covers the worst case, since each source char produces at most two
    // chars.
    final char[] logicalSymbol = new char[(limit - offset) * 2];
    int destOffset = -1;
    while (offset < limit) {
      final char ch = s[offset];
      // '/' becomes a lone '_' while '_' becomes "_1", so the two stay distinct. Example: "a/b_c"
      // becomes "a_b_1c".
      if (ch == '/') {
        logicalSymbol[++destOffset] = '_';
      } else if (ch == '_') {
        logicalSymbol[++destOffset] = '_';
        logicalSymbol[++destOffset] = '1';
      } else if (ch == '<') {
        logicalSymbol[++destOffset] = '_';
        logicalSymbol[++destOffset] = '4';
      } else if (ch == '>') {
        logicalSymbol[++destOffset] = '_';
        logicalSymbol[++destOffset] = '5';
      } else if (ch == '[') {
        logicalSymbol[++destOffset] = '_';
        logicalSymbol[++destOffset] = 'A';
      } else {
        logicalSymbol[++destOffset] = ch;
      }
      offset++;
    }
    // destOffset points at the last written char, so incrementing it gives the length.
    buffer.append(logicalSymbol, 0, ++destOffset);
  }

  /**
   * Mangles {@code className}.
   */
  public static String mangle(final String className) {
    final StringBuffer buffer = new StringBuffer();
    final char[] classNameChars = className.toCharArray();
    appendMangled(buffer, classNameChars, 0, classNameChars.length);
    return buffer.toString();
  }

  /**
   * Gets the descriptor prefix, 'L' for object types.
   */
  public char getDescriptorPrefix() {
    return 'L';
  }

  /**
   * Returns the name.
   */
  @Override
  public char[] getName() {
    return name;
  }

  /**
   * @return true if this type is assignable from the one passed as a argument.
   */
  @Override
  public boolean isAssignableFrom(final TypeDescriptor type) {
    // Only superclass chains are checked, so interfaces are not considered. A non-LoadedClass
    // argument throws ClassCastException.
    return isSuperclassOf((LoadedClass) type);
  }

  /**
   * @return true if this type is assignable to the one passed as a argument.
   */
  @Override
  public boolean isAssignableTo(final TypeDescriptor type) {
    return false;
  }

  /**
   * Retrieves the package name.
   */
  @Override
  public char[] getPackageChars() {
    return getPackageName();
  }

  /**
   * Retrieves the simple name.
   */
  @Override
  public char[] getSimpleNameChars() {
    return getSimpleName();
  }

  /**
   * Gets full descriptor of the type
   */
  @Override
  public char[] getDescriptor() {
    final StringBuffer buffer = new StringBuffer();
    // Example: the name "java/lang/Object" gives "Ljava/lang/Object;".
    buffer.append('L').append(name).append(';');
    final int length = buffer.length();
    final char[] dest = new char[length];
    buffer.getChars(0, length, dest, 0);
    return dest;
  }

  /**
   * @return the index of this type.
   */
  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public void setIndex(final int newIndex) {
    index = newIndex;
  }

  @Override
  public int getDimensions() {
    return 0;
  }

  /**
   * @return true if this type is defined in the default package
   */
  public boolean isInDefaultPackage() {
    // This relies on getPackageName returning an empty array for names without '/'.
    return getPackageName().length == 0;
  }

  /**
   * Tests whether this class is compatible with {@code otherVersion}.
   */
  public abstract boolean isCompatibleWith(LoadedClass otherVersion);
}
