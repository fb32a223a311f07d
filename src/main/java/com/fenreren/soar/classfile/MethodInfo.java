package com.fenreren.soar.classfile;

import com.fenreren.soar.code.BasicBlock;
import com.fenreren.soar.code.DescriptorSource;
import com.fenreren.soar.code.MethodCode;
import com.fenreren.soar.Logger;
import com.fenreren.soar.error.NumericError;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a method declaration.
 * Note : here is a summary of what the Soar needs to know about a method.
 *   + owner   (class that declares the method)
 *   + argument count (MethodInfo.argSlotCount)
 *   + argument kinds (MethodInfo.argKinds)
 *   + return kind (MethodInfo.returnKind)
 *   + overriding and overridden method links
 */
public class MethodInfo extends MemberRef 
				        implements DescriptorSource, com.fenreren.symbol.api.MethodSymbol
{
    public static int nextUid;
	
	public static int defaultOptions;
	public static com.base.util.TextBuffer sharedBuffer;
	
	/** Set once link() has run */
	private boolean linked;
	
	/** Number of method arguments, including this for instance methods */
    public int argSlotCount;
	/** Kinds of method arguments; long and double take two entries.
	 *  Note : also include kind of this. */
	public byte[] argKinds;
	/** Type names of reference arguments, null for other entries. */
	public char[][] argTypeNames;

	/** Kind of the method return type */
	public byte returnKind;
	/** Return type name, or null if primitive type */
	public char[] returnTypeName;
	
    /** offset to the bytecodes */
    public int codeBase;

    /** length of the bytecodes, which the exception table follows */
    public int codeLength;

    public int maxStack;
    public int maxLocals;
    public int exceptionCount;
    
	/** Classes which the method declares it throws.
	 * May be null.
	 */
	public LoadedClass[] classes;

	/** Index of the last entry stored in classes. */
	public int classCount;
	
	/** Offset of the table read by findAttributeData, 0 if none. */
	public int attributesOffset;
	
	public ParsedMember[] localVariableTable;
	
	public IntRange[] lineNumberTable;
	
	/** What the method explicitly references. */
	public NamedSymbol[] references;
	
	public int dispatchIndex = -1;
	
	public MethodCode codeReader;
	public com.fenreren.soar.source.SourceReader sourceReader;
	public com.fenreren.debug.info.LineNumber[] lineNumbers;
	public BasicBlock[] basicBlocks;
	public Instruction[] instructions;
	
	/** Overridden methods.
	 * May be an empty array if there are none.
	 */
	private MethodInfo[] overriddenMethods;

	/** Overriding methods.
	 * May be an empty array if there are none.
	 */
	private MethodInfo[] overridingMethods;
	
	public int tableIndex;
	
	public BasicBlock dispatcherBlock;
	
	public BasicBlock exitBlock;
	
	/** vtable slot */
	public int vtableSlot = -2;

	/**
     * @param owner
     * @param name
     * @param descriptor
     * @param nameAndType
     */
    public MethodInfo(LoadedClass owner, char[] name, char[] descriptor,
                    int nameAndType, int accessFlags)
    {
        // index starts at -1 so callers can tell that no index has been assigned yet.
        super(owner, name, descriptor, nameAndType, accessFlags);
        index = -1;
        // Parsing runs after super() because it needs owner, descriptor and accessFlags, which the
        // superclass constructor sets.
        parseDescriptor();
        references = new NamedSymbol[0];
        // classCount starts at -1 so the first addClass pre-increments it to slot 0.
        classCount = -1;
    }
    
    @Override
    public void accept(NodeVisitor visitor)
    {
    	visitor.visitMethodInfo(this);
    }
    
    /**
     * Add some code reference : in order to call method referenced by NamedSymbol.
     * @param ref
     */
    public void addReference(NamedSymbol ref)
    {
    	// The array grows by exactly one per call, so adding n references costs O(n^2) copies in
    	// total.
    	int l = references.length;
    	System.arraycopy(references, 0, (references = new NamedSymbol[l+1]), 0, l);
    	references[l] = ref;
    }
    

	public boolean isNative()
    {
		return (accessFlags & 0x100) != 0;
    }
    
    /**
     * Filter for native or internal methods.
     * @return <code>true</code> if method is native or marked as internal.
     */
    public boolean isNativeOrInternal()
    {
    	return (accessFlags & (0x4000|0x100)) != 0;
    }
    
    /** 
     * return <code>true</code> if method has no code.
     */
    public boolean isAbstract()
    {
    	return (accessFlags & 0x400) != 0;
    }
    
    /**
     * @return <code>true</code> if method is marked as internal.
     */
    public boolean isInternal()
    {
    	return (accessFlags & 0x4000) != 0;
    }

    /**
     * Mark method as internal.
     */
    public void markInternal()
    {
    	accessFlags |= 0x4000;
    }

    public void markNative()
    {
    	accessFlags |= 0x100; 
    }

    /**
     * Determine if the method is reachable.
     * @return <code>true</code> if method is reachable
     */
    public boolean isReachable()
    {
    	return visited;
    }

    /**
     * Test if the method is a constructor. We just test the method name
     * since all constructors are called &lt;init&gt;.
     * We have to explicitly exclude static initializers.
     */
    public boolean isConstructor()
    {
        return !(isStatic())
               && (name == owner.loader.names.constructorName);
    }

    /**
     * Get constant pool for this method. Used by decoders for resolving
     * constant pool indexes.
     */
    public ClassReader getConstantPool()
    {
        return owner.classFile;
    }
    
    /**
     * Retrieve the information about this method's arguments.
     */
    private void parseDescriptor()
    {
    	// Reference type names are sliced through the shared name pool.
    	com.common.util.CharPool pool = owner.loader.names.symbolTable;
        // byte size of the arguments, not stored
        int i = 0;
        int count = 0;

        // Instance methods get a leading slot of kind 3 for the implicit this.
        if (!isStatic()) {
        	// account for 'this' argument
            i += 4;
        	count++;
        }
        // Index 0 of the descriptor is '(', so scanning starts at 1.
        char j = 1;
        // Each descriptor character yields at most two kind entries, so twice the length minus "("
        // and the return char is an upper bound. For "(JI)V" that gives 6 slots; only 3 are used.
        byte[] args = new byte[2 * (descriptor.length - 2)];
        char[][] types = new char[2 * (descriptor.length - 2)][];
        int n = -1;
        if (!isStatic()) {
            args[++n] = 3;
        }
        boolean cont = true;

        while (cont) {
            char c = descriptor[j];
            // The loop counts one per argument, and the ')' case undoes the increment it made. For
            // a static "(IJ)V" the count ends at 2.
            count++;
            switch (c) {
                case ')':
                    count--;
                    cont = false;
                    break;
                case 'B':
                    i++;
                    args[++n] = 8;
                    break;
                case 'C':
                    i += 2;
                    args[++n] = 5;
                    break;
                case 'D':
                    i += 8;
                    args[++n] = 7;
                    // long and double take two entries; the second stays 0, which the count
                    // methods skip.
                    n++;
                    break;
                case 'F':
                    i += 4;
                    args[++n] = 6;
                    break;
                case 'I':
                    i += 4;
                    args[++n] = 10;
                    break;
                case 'J':
                    i += 8;
                    args[++n] = 11;
                    n++;
                    break;
                case 'S':
                    i += 2;
                    args[++n] = 9;
                    break;
                case 'Z':
                    i++;
                    args[++n] = 4;
                    break;
                case '[': {
                	// Array names keep their brackets. "[[Ljava/lang/String;" is sliced whole,
                	// including the ';'.
                	char x = j;
                	i += 4;
                	do {
                		j++;
                	} while (descriptor[j] == '[');
                	if (descriptor[j] == 'L') {
                		do {
                			j++;
                		} while (descriptor[j] != ';');
                	}
                    args[++n] = 3;
                    types[n] = pool.slice(descriptor, x, j + 1);
                    break;
                }
                default: {
                    i += 4;
                	// Object names drop the 'L' and the ';'. "Ljava/lang/Object;" becomes
                	// "java/lang/Object".
                	int x = j + 1;
                    args[++n] = 3;
                    do {
                    	j++;
                    } while (descriptor[j] != ';');
                    types[n] = pool.slice(descriptor, x, j);
                    break;
                }
            }
            // After the loop, j points at the first character of the return type.
            j++;
        }
        // Trim both arrays so that argKinds.length equals the number of entries actually used.
        if (n + 1 != args.length) {
            byte[] copy = new byte[n + 1];
            System.arraycopy(args, 0, copy, 0, n + 1);
            args = copy;
            char[][] cpytypes = new char[n + 1][];
            System.arraycopy(types, 0, cpytypes, 0, n + 1);
            types = cpytypes;
        }
        argKinds = args;
        argTypeNames = types;
        int kind;
        switch (descriptor[j]) {
            case 'V':
                kind = 12;
                break;
            case 'Z':
                kind = 4;
                break;
            case 'I':
                kind = 10;
                break;
            case 'F':
                kind = 6;
                break;
            case 'D':
                kind = 7;
                break;
            case 'J':
                kind = 11;
                break;
            case 'L':
        		// The leading 'L' and the trailing ';' are stripped from object return types,
        		// while array return types keep the whole tail.
        		returnTypeName = pool.slice(descriptor, j+1, descriptor.length-1);
                kind = 3;
                break;
            case '[':
        		returnTypeName = pool.slice(descriptor, j, descriptor.length);
                kind = 3;
                break;
            case 'B':
                kind = 8;
                break;
            case 'S':
                kind = 9;
                break;
            case 'C':
                kind = 5;
                break;
            default:
                // Any other return character throws numbered error 49.
                throw new NumericError().withNumber(49);
        }
        argSlotCount = count;
		returnKind = (byte)kind;
    }
    
    /**
     * Determine the most upper bound type to apply to a local slot.
     */
    public int mergeTypes(int sourceType, int[] sourceIndices, int[] sourceKinds)
    {
        // sourceKinds is indexed relative to codeBase.
        int offset = codeBase;
        int i1 = sourceIndices[0];
        int i2;
        // A source index of 1 stands for the argument slot itself, so its kind comes from
        // argKinds.
        int result = i1 == 1 ? argKinds[sourceType] : sourceKinds[i1 - offset]; 
        int idx = sourceIndices.length;
        // Index 0 already seeded result, so only indices 1 and up are merged.
        while (--idx >= 1) {
        	i1 = sourceIndices[idx];
        
        	// a source index of 1 stands for the argument itself
        	if (i1 == 1) {
        		result = argKinds[sourceType];
        		break;
        	}
        
        	// use instruction result arrays to track possible sources kinds
        	i2 = sourceKinds[i1 - offset];

        	// widen boolean, byte and short towards the other source kind
        	switch (result) {
        	case 4:
        		if (i2 != 4) result = i2;
        		break;
        	case 8:
        		if (i2 != 4 && i2 != 8) result = i2;
        		break;
        	case 9:
        		if (i2 != 4 && i2 != 8 && i2 != 9) result = i2;
        		break;
        	}
        }
        return result;
    }
    
    public boolean mergeSources(int sourceType, int[] sourceIndices, int[][][] arraySources)
    {
        int offset = codeBase;
        // arraySources is indexed relative to codeBase, like sourceKinds.
        int[][] sources = arraySources[sourceType - offset];
        int x = sourceIndices.length;
        if (sources != null) {
        	boolean updated = false;
        	int i = x;
        	while (--i >= 0) {
        		int source = sourceIndices[i];
        		// Source 0 means there is no source and is never recorded.
        		if (source != 0) {
        			int[] types = sources[i];
                    // A null entry, where an earlier call had no source, gets its first one here.
                    if (types != null) {
                    	boolean found = false;
                    	int t = types.length;
                    	while (--t >= 0) {
                    		if (types[t] == source) {
                    			found = true;
                    			break;
                    		}
                    	}
                    	// New sources are appended without duplicates, and the return value
                    	// reports whether anything changed.
                    	if (!found) {
                    		updated = true;
                    		int[] copy = new int[types.length+1];
                    		System.arraycopy(types, 0, copy, 0, types.length);
                    		copy[types.length] = source;
                    		sources[i] = copy;
                    	}
                    } else {
                    	updated = true;
                    	sources[i] = new int[] {source};
                    }
        		}
        	}
        	return updated;
        } else /* sources == null*/ {
        	sources = new int[x][];
        	int i = x;
        	while (--i >= 0) {
        		int index = sourceIndices[i];
        		if (index != 0) {
                    sources[i] = new int[1];
                    sources[i][0] = index;
        		}
        	}
        	arraySources[sourceType - offset] = sources;
        	// The first call always reports a change.
        	return true;
        }
    }
    
    /**
     * Get the class of the return argument
     * @return object describing the class
     */
    public LoadedClass getReturnClass()
    {
    	char[] d = this.descriptor;
    	int i = 0;
    	do {
    		// Scanning starts past '(' and stops at ')'; the return type starts at i+1.
    		i++;
    	} while (d[i] != ')');
    	char x = d[i+1];
		if (x == 'L') {
			int l = i + 2;
    		char[] name = owner.loader.names.symbolTable.slice(d, l, d.length - 1);
    		return owner.loader.resolveType(name);
		}
		if (x == '[') {
    		char[] name = owner.loader.names.symbolTable.slice(d, i + 1, d.length);
    		return owner.loader.resolveType(name);
		}
    	// Primitive and void return types give null.
    	return null;
    }
    
    /**
     * Find the table entry covering the given offset whose slot matches, and read its data.
     * May return <code>null</code>.
     * @param offset the instruction offset within the method
     * @param nameIndex the slot index the entry must match
     * @return the entry data, or <code>null</code>  
     */
    public char[] findAttributeData(int offset, int nameIndex)
    {
    	int base = this.attributesOffset;
    	// An offset of 0 means there is no table.
    	if (base == 0) return null;
    	// An offset of -1 is treated as the method start.
    	if (offset == -1) offset = 0;
		ClassReader cFile = owner.classFile;
		// The entry count is read at base; entries start two units later and each takes 10. An
		// entry has the start at +0, the length at +2 and the slot at +8.
		int limit = cFile.readUnsignedShort(base);
		int j = base + 2;
		try {
			while (--limit >= 0) {
    			int startPC = cFile.readUnsignedShort(j);
    			if (offset >= startPC) {
    				int paramLength = cFile.readUnsignedShort(j+2);
    				// An entry covers the half-open range [startPC, startPC+length).
    				if (offset < startPC + paramLength) {
    					int _nameIndex = cFile.readUnsignedShort(j+8);
    					if (_nameIndex == nameIndex) {
    						return cFile.readUtf8Ref(j, 6, owner.loader.names.symbolTable);
    					}
    				}
    			}
    			j += 10;
    		}
    		return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			// attribute table is truncated
			return null;
		}
    }

    /**
     * Determine the kind of a local variable slot used at the given offset.
     * @param offset the instruction offset within the method
     * @param local the index of the local variable slot
     * @param opcode the instruction opcode, used to derive the kind in case no entry is defined
     * @return the kind of the slot
     */
    public byte kindForOpcode(int offset, int local, byte opcode)
    {
    	// A matching table entry takes precedence over the opcode-derived default.
    	char[] descriptor = findAttributeData(offset, local);
		if (descriptor != null) {
			return TypeDescriptors.descriptorToTypeCode(descriptor);
		}
    	byte bk;
    	// Opcode values map to kinds 10, 3, 11, 6 and 7, as in argKinds. Any unlisted opcode
    	// throws error 49.
    	switch (opcode) {
    	case -124:
    	case 21:
    	case 26:
    	case 27:
    	case 28:
    	case 29:
    	case 54:
    	case 59:
    	case 60:
    	case 61:
    	case 62:
    		bk = 10;
    		break;
    	case -87:
    	case 25:
    	case 42:
    	case 43:
    	case 44:
    	case 45:
    	case 58:
    	case 75:
    	case 76:
    	case 77:
    	case 78:
    		bk = 3;
    		break;
    	case 22:
    	case 30:
    	case 31:
    	case 32:
    	case 33:
    	case 55:
    	case 63:
    	case 64:
    	case 65:
    	case 66:
    		bk = 11;
    		break;
    	case 23:
    	case 34:
    	case 35:
    	case 36:
    	case 37:
    	case 56:
    	case 67:
    	case 68:
    	case 69:
    	case 70:
    		bk = 6;
    		break;
    	case 24:
    	case 38:
    	case 39:
    	case 40:
    	case 41:
    	case 57:
    	case 71:
    	case 72:
    	case 73:
    	case 74:
    		bk = 7;
    		break;
    	default:
            throw new NumericError().withNumber(49);
    	}
		return bk;
    }
    
    /**
     * Access decoded exception table start PC as found in class file.
     * @param index the exception index
     * @return the pc for the exception clause
     */
    public int getExceptionStartPc(int index)
    {
    	// Exception entries are 8 units apart, with the start, end, handler and catch type at
    	// offsets +2, +4, +6 and +8 past the table offset.
    	return owner.classFile.readUnsignedShort(codeBase + codeLength + 2 + index * 8);
    }

    /**
     * Access decoded exception table end PC as found in class file.
     * @param index the exception index
     * @return the pc for the exception clause
     */
    public int getExceptionEndPc(int index)
    {
    	return owner.classFile.readUnsignedShort(codeBase + codeLength + 4 + index * 8);
    }

    /**
     * Access decoded exception table handler PC as found in class file.
     * @param index the exception index
     * @return the pc for the exception clause
     */
    public int getExceptionHandlerPc(int index)
    {
    	return owner.classFile.readUnsignedShort(codeBase + codeLength + 6 + index * 8);
    }

    /**
     * Access decoded exception table catch type index as found in class file.
     * @param index the exception index
     * @return the catchtype constant pool index for the exception clause
     */
    public int getExceptionCatchTypeIndex(int index)
    {
    	return owner.classFile.readUnsignedShort(codeBase + codeLength + 8 + index * 8);
    }

    /**
     * Access type of this exception.
     * @param index the exception index
     * @return the type of this exception, or <code>null</code> (in the case of finally)
     */
    public LoadedClass getExceptionType(int index)
    {
		int idx = getExceptionCatchTypeIndex(index);
		// Catch type 0 gives null.
		if (idx != 0) {
	    	char[] name = owner.classFile.readClassName(idx, owner.loader.names.symbolTable);
        	return owner.loader.resolveType(name);
		}
		return null;
    }
    
    /** True when the code has exception handlers, which a dispatcher block serves. */
    public boolean hasDispatcher()
    {
    	return exceptionCount > 0;
    }

    public boolean isProtectedAt(int i)
    {
    	// Static methods always report true here.
    	if (isStatic()) {
    		return true;
    	}
    	int j = exceptionCount;
    	while (--j >= 0) {
    		// The end pc is exclusive.
    		if (i>=getExceptionStartPc(j) && i<getExceptionEndPc(j)) return true;
    	}
    	return false;
    }

    /**
     * Add a class that the method declares it throws.
     */
    public void addClass(LoadedClass cls)
    {
        // Growth relies on exceptions: a null array creates a one-element array, and an overflow
        // copies into an array one element larger. classCount is already incremented when the
        // exception is caught.
        try {
            classes[++classCount] = cls;
        } catch (NullPointerException npe) {
            classes = new LoadedClass[]{cls};
        } catch (ArrayIndexOutOfBoundsException oob) {
            System.arraycopy(classes, 0, classes = 
                new LoadedClass[classCount + 2], 0, classCount);
            classes[classCount] = cls;
        }
    }

    /**
     * Get the matching methods declared by the owner's subtypes.
     * @return the methods, an empty array if there are none.
     */
    public MethodInfo[] getOverridingMethods()
    {
        char[] mname;
        char[] mdesc;
        
        // The result is computed once and cached; later calls return the same array.
        if (this.overridingMethods == null) {
            if (!isOverridable()) {
                this.overridingMethods = new MethodInfo[0];
            } else {
                mname = name;
                mdesc = descriptor;
                LoadedClass[] subtypes = owner.getAllSubtypes();
                int n = 0;
                MethodInfo[] m = new MethodInfo[subtypes.length];
                
                int i = subtypes.length;
                while (--i >= 0) {
                	MethodInfo item;
                	// When the owner is an interface, inherited lookup is used; otherwise only
                	// declared methods are considered.
                	if (owner.isInterface()) {
                		item = subtypes[i].findMethod(mname, mdesc);
                	} else {
                		item = subtypes[i].findDeclaredMethod(mname, mdesc);
                	}
                	if (item != null
                		&& item.isOverridable()
                		&&(    isPublic()
                			|| isProtected()
                			// package-private methods only override
                			// methods from the same package
                			|| item.owner.getPackageName() == owner.getPackageName())
                		&& isNotIn(m, item))
                    {
                		m[n++] = item;
                    }
                }
                // Trim to the n matches found.
                System.arraycopy(m, 0, (m = new MethodInfo[n]), 0, n);
                this.overridingMethods = m;
            }
        }
        return this.overridingMethods;
    }

    /**
     * Get the methods found for this method in the super classes and interfaces.
     * Array will not include this method.
     * @return the methods, an empty array if there are none.
     */
    public MethodInfo[] getOverriddenMethods()
    {
        if (this.overriddenMethods == null) {
            // Methods on the root object class and non-overridable methods have nothing above
            // them.
            if (!isOverridable() || owner == Attribute.objectClass) {
                this.overriddenMethods = new MethodInfo[0];
            } else {
                Set<MethodInfo> overriddens = new HashSet<MethodInfo>();
                LoadedClass parent = owner.superclass;
                MethodInfo overridden;

                while (parent != null) {
                    overridden = LoadedClass.resolveMethodIn(this, parent);
                    // Walk every superclass. A lookup that resolves back to this method is
                    // ignored.
                    if (overridden != null && overridden != this) {
                        overriddens.add(overridden);
                    }
                    parent = parent.superclass;
                }

                if (!owner.isInterface()) {
                	// interfaces of all subtypes
                	LoadedClass[] subtypes = owner.getAllSubtypes();
                	for (LoadedClass subtype : subtypes) {
                		collectOverridden(overriddens, subtype.resolvedInterfaces);
                	}
                }

                // then the owner's own interfaces
                collectOverridden(overriddens, owner.resolvedInterfaces);

                // Set order is not defined, so callers must not depend on the order of the array.
                this.overriddenMethods =
                    (MethodInfo[])overriddens.toArray(new MethodInfo[0]);
            }
        }
        return this.overriddenMethods;
    }
    
    private void collectOverridden(
    	Set<MethodInfo> overriddens,
    	SourceTypeDecl[] interfaces)
    {
        char[] mname = name;
        char[] mdesc = descriptor;
        MethodInfo record;
        
        int i = interfaces.length;
        while (--i >= 0) {
        	record = interfaces[i].findDeclaredMethod(mname, mdesc);
        	if (record != null) {
        		// Overridden methods are gathered recursively. this is removed so the result never
        		// contains itself.
        		overriddens.addAll(Arrays.asList(record.getOverriddenMethods()));
        		overriddens.add(record);
        		overriddens.remove(this);
        	}
        }
    }
    
    /**
     * Return the overriding method declared by the given class, or this method
     * if there is none.
     * @param cls
     * @return
     */
    public MethodInfo findInClass(LoadedClass cls)
    {
        MethodInfo[] overridings = getOverridingMethods();
        int i = overridings.length;
        while (--i >= 0) {
            if (overridings[i].owner == cls) {
                return overridings[i];
            }
        }
        
        return this;
    }

    private static boolean isNotIn(Object[] haystack, Object needle)
    {
        int j = haystack.length;
        while (--j >= 0) {
            if (haystack[j] == needle) {
                return false;
            }
        }
        return true;
    }

    public boolean isLinked()
    {
        return linked;
    }
    public boolean isOverridable()
    {
        return !(isStatic() || isPrivate() || isConstructor());
    }

    /**
     * update links on itself and linked methods
     */
    public void link()
    {
        if (!this.linked) {
            // The flag is set before recursing so that cycles through overriding and overridden
            // links stop.
            this.linked = true; // prevent infinite linkings

            // Only overridable methods may be linked.
            com.fenreren.util.Assert.check(this.isOverridable());

            MethodInfo[] overridings = getOverridingMethods();
            int i = overridings.length;
            while (--i >= 0) {
                overridings[i].link();
            }
            MethodInfo[] overriddens = getOverriddenMethods();
            i = overriddens.length;
            while (--i >= 0) {
                overriddens[i].link();
            }
        }
    }

    public boolean isAmbiguous()
    {
        MethodInfo[] overriddens = getOverriddenMethods();
        if (overriddens.length != 0) {
        	int i = overriddens.length;
        	while (--i >= 0) {
        		if (overriddens[i].isAmbiguous()) {
        			return true;
        		}
        	}
        }
        // A method is ambiguous if an overridden method is ambiguous, or if more than one concrete
        // reached implementation exists counting this method.
        int count = isAbstract() ? 0 : 1;
        MethodInfo[] overridings = getOverridingMethods();
        int i = overridings.length;
        while (--i >= 0) {
        	if (overridings[i].visited
        		&& !overridings[i].isAbstract()
        		&& ++count > 1)
        	{
        		return true;
        	}
        }
        return false;
    }

    
    public boolean hasNoAttributes()
    {
    	int offset = attributesOffset;
    	if (offset == 0) return true;
    	int attributesCount = owner.classFile.readUnsignedShort(offset);
    	return attributesCount == 0;
    }
    
    public boolean hasDifferentReturnKind(Logger logger)
    {
        if (this.isStatic()) {
        	return false;
        }

        // Static methods always give false. Otherwise this compares the logger's kind for a
        // reference with the kind for the return type.
        return logger.kindOf((byte) 3) != logger.kindOf(returnKind);
    }

    
    public int countReferenceArgs(Logger logger)
    {
        int size = 0;
    	byte[] args = argKinds;
    	int i = args.length;
    	while (--i >= 0) {
            if (args[i] == 3) {
                // Counts kind-3 entries, including this. Adding 4 and then shifting right by 2
                // leaves a plain count.
                size += 4;
            }
    	}
    	return size>>2;
    }
    
    
    public int countArgWords(Logger logger)
    {
    	int size = 0;
    	byte[] args = argKinds;
    	int i = args.length;
    	while (--i >= 0) {
        	// Skips padding entries and references. long and double count as two words.
        	if (args[i] == 0) continue;
            if (args[i] != 3) {
            	size += 4;
            }
            if (args[i] == 11 || args[i] == 7) {
            	size += 4;
            }
    	}
        return size >> 2;
    }

	@Override
	public String getKindName()
	{
		return "_method_";
	}
	
    public String getNativeName(char[] suffix)
    {
  		// Throws error 49 unless the method is native.
  		if (!isNative()) throw new NumericError().withNumber(49);
  		return mangle(
  			suffix, owner.name, name);
  	}

    public static String mangle(char[] type, char[] clazz, char[] name)
    {
    	StringBuffer buf = new StringBuffer().append(type);
		for (int n = 0; n < clazz.length; ++n)
		{
			if (clazz[n] == '/')
				buf.append("_1");
			else if (clazz[n] == '_')
				buf.append("_11");
			else
				buf.append(clazz[n]);
		}
		buf.append("_1");
		buf.append(name);
		return buf.toString();
    }
    
    public String appendLongSuffix(String name)
    {
    	String key = getKey();
		// Assumes the key starts with "_java_L" and keeps what follows it.
		return name + key.substring("_java_L".length()); 
    }

    public String getMethodOffsetName()
	{
    	StringBuffer buf = new StringBuffer();
		buf.append(owner.getMangledName());
		buf.append("_methodoffset_");
		LoadedClass.appendMangled(buf, name, 0, name.length);
		appendDescriptor(buf);
		return buf.toString();
	}
    
	public com.fenreren.symbol.api.Symbol[] getLocalVariables()
	{
		return null;
	}

	@Override
	public com.fenreren.symbol.api.Symbol getOwner()
	{
		return this.owner;
	}

	public char[] getNameAndDescriptor()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(name).append(descriptor);
		int n = buf.length();
		char[] res = new char[n];
		buf.getChars(0, n, res, 0);
		return res;
	}

	@Override
	public char[] getName() {
		return name;
	}

	@Override
	public char[] getDescriptor() {
		return descriptor;
	}

	@Override
	public int getVtableSlot() {
		return vtableSlot;
	}

	@Override
	public void setVtableSlot(int vtableIndex) {
		this.vtableSlot = vtableIndex;
	}
	
	public String getAotStubName()
	{
		// AOT_<package>_<class>_<name>
		return buildNativeName("AOT_", null);
	}
	
	public String getAotIdName()
	{
		return buildNativeName("AOT_", "_id");
	}

	/**
	 * Get the JNI name associated to this method.
	 * @return a String containing the name of the method
	 */
	public String getJniStubName()
	{
		// Java_<package>_<class>_<name>
		return buildNativeName("Java_", null);
	}

	private String buildNativeName(String prefix, String suffix)
	{
		StringBuffer buf = new StringBuffer(prefix);
		if (!this.owner.isInDefaultPackage()) {
			buf.append(escapeName(this.owner.getPackageName()));
			buf.append("_");
		}
		buf.append(escapeName(this.owner.getSimpleName()));
		buf.append("_");
		buf.append(escapeName(this.name));
		boolean needSig = false;
		MethodInfo[] methods = this.owner.methods;
		int n = methods.length;
		while (--n >= 0) {
			// Name comparison by identity relies on pooled names. Any overload adds the escaped
			// argument descriptor after "__".
			if (methods[n] != this
					&& methods[n].name == this.name)
			{
				needSig = true;
				break;
			}
		}
		if (needSig) {
			String buf2 = new String(escapeName(this.getDescriptor()));
			try {
		        int descriptorStart = buf2.indexOf('(') + 1;
		        int descriptorEnd = buf2.lastIndexOf(')');
				buf2 = buf2.substring(descriptorStart, descriptorEnd);
				// An empty argument list adds no "__" part.
				if (buf2.length() > 0) {
					buf.append("__");
		    		buf.append(buf2);
				}
			} catch (IndexOutOfBoundsException e) {
				throw new NumericError().withNumber(49);
			}
		}
		if (suffix != null) {
			buf.append(suffix);
		}
		return buf.toString();
	}

	private String escapeName(char[] input)
	{
		StringBuffer output = new StringBuffer();
		// The escapes follow the JNI style: '/' becomes '_', then '_' becomes "_1", ';' becomes
		// "_2", '[' becomes "_3", '<' becomes "_4" and '>' becomes "_5".
		for (int n = 0; n < input.length; ++n) {
			if (input[n] == '/') {
				output.append("_");
			} else if (input[n] == '_') {
				output.append("_1");
			} else if (input[n] == ';') {
				output.append("_2");
			} else if (input[n] == '[') {
				output.append("_3");
			} else if (input[n] == '<') {
				output.append("_4");
			} else if (input[n] == '>') {
				output.append("_5");
			} else {
				output.append(input[n]);
			}
		}
		return output.toString();
	}

	public int countArgsOfKind(boolean singleWord)
	{
		int size = 0;
		byte[] args = argKinds;
		int i = args.length;

		while (--i >= 0) {
			// Padding entries and references are never counted.
			if (args[i] == 0 || args[i] == 3) continue;
			// true counts single-word arguments, false counts long and double ones
			if (singleWord && (args[i] != 11 && args[i] != 7)
					||
					!singleWord && (args[i] == 11 || args[i] == 7))
			{
				size++;
			}
		}
		return size;
	}

	/**
	 * Find implementation to invoke if this method needs to be dispatched.
	 */
	public MethodInfo findImplementation()
	{
		MethodInfo record;
		
		// Linked methods always give null here. A concrete unlinked method is its own
		// implementation.
		if (!isLinked()) {
			if (!isAbstract()) {
				return this;
			}
			MethodInfo[] overridings = getOverridingMethods();
			if (overridings.length == 0) {
				return null;
			}
			if (isAmbiguous()) {
				// More than one reached concrete candidate throws error 12.
				throw new NumericError().withNumber(12);
			}
			int i = overridings.length;
			while (--i >= 0) {
				record = overridings[i];
				if (record.visited && !record.isAbstract()) {
					return record;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * @return <code>true</code> is method return a reference
	 */
	public boolean returnsReference()
	{
		return returnKind == 3;
	}
}
