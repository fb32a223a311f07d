package com.fenreren.soar.classfile;

import com.base.hierarchy.api.model.HierarchyNode;
import com.fenreren.soar.error.NumericError;

public class SourceTypeDecl extends ClassType {
	
	/** Index of this type, -1 until set */
	private int index2 = -1;
	
	public ClassType[] interfaces;
	
	/**
	 * Constructor for an interface type
	 */
	public SourceTypeDecl( final ClassReader cf, final char[] name, final ClassType superType,
			final Attribute loader) {
		super(cf, name, superType, loader);
	}

	public int getIndex() {
		return this.index2;
	}
	
	/**
	 * Sets the index. This method may be called once only.
	 * Generates an error otherwise.
	 * @param index the index value to use.
	 */
	public void setIndex(final int index) {
		// A second call is an error, number 76, and the first value is kept.
		if (this.index2 != -1) {
			throw new NumericError().withNumber(76);
		}
		this.index2 = index;
	}
	
	@Override
	public void accept(final NodeVisitor visitor) {
		visitor.visitSourceType(this);
	}

	/**
	 * Method always returns `true`.
	 * @return `true`
	 */
	@Override
	public boolean isInterface() {
			return true;
	}

	/**
	 * Method always returns `true`.
	 * @return `true`
	 */
	@Override
	public boolean isAbstract() {
			return true;
	}
	
	/**
	 * Add a direct interface to this one
	 * 
	 * @param iface
	 *            to add
	 */
	public void addInterface(final ClassType iface) {
		// Each add copies the whole array, which costs O(n) per add. Duplicates are not rejected.
		if (this.interfaces == null) {
			this.interfaces = new ClassType[]{iface};
		} else {
			final ClassType[] tmp = this.interfaces;
			final int len = tmp.length; 
			this.interfaces = new ClassType[len + 1];
			System.arraycopy(tmp, 0, this.interfaces, 0, len);
			this.interfaces[len] = iface;
		}
	}
	
	/**
	 * Check whether a given ClassType is an interface
	 * in the list of interfaces for this SourceTypeDecl.
	 * @param iface the ClassType to search for.
	 * @return `true` if the ClassType iface was found.
	 */
	public boolean hasInterface(final ClassType iface) {
		if (this.interfaces == null) {
			return false;
		}
		int idx = this.interfaces.length;
		while (--idx >= 0) {
			// Interfaces are compared by identity, not by equality.
			if (this.interfaces[idx] == iface)
				return true;
		}
		return false;
	}
	  
	/*
	 * Check in this' own methods, then in superinterfaces
	 * then in superclass
	 */
	@Override
	public MethodInfo findMethodInHierarchy(final char[] name, final char[] signature,
			final boolean forInvokespecial) {
		MethodInfo m;
	        m = findDeclaredMethod(name, signature);
	        if (m != null) {
	          return m;
	        }
        // The order of search is: own declared methods, then resolved interfaces in array order,
        // then the supertype. The first match wins, so changing this order can change which method
        // is chosen.
        final int count = this.resolvedInterfaces.length;
        for (int i = 0; i < count; i++) {
          if ((m = this.resolvedInterfaces[i].findMethodInHierarchy(name, signature, forInvokespecial)) != null) {
            return m;
          } 
        }
        // superType must be non-null here, or this throws a NullPointerException.
        return this.superclass.findMethodInHierarchy(name, signature, forInvokespecial);
	}

	/**
	 * Counts the linked methods that are not reachable
	 * @return the number of such methods
	 */
	public int countUnreachableMethods() {
	      int number = 0;
	      final MethodInfo[] lnk = this.methods;
	      int c = lnk.length;
	      while (--c >= 0) {
	        if (!lnk[c].isReachable()) {
	          ++number;
	        }
	      }
	      return number;
	}

	/*
	 * The subtypes found by LoadedClass, then those of each entry of interfaces,
	 * then the entries of interfaces themselves; computed once.
	 */
	@Override
	public LoadedClass[] getAllSubtypes() {
		if (this.allSubtypes == null) {
			// The result is cached in allSubtypes, so interfaces added after the first call are
			// not seen. Duplicates are kept. For example, 2 inherited, 3 below the direct
			// interfaces and 2 direct interfaces give an array of length 7.
			LoadedClass[] all = super.getAllSubtypes();
			int last = all.length;
			final ClassType[] ifaces = this.interfaces;
			if (ifaces != null) {
				int t = ifaces.length;
				while (--t >= 0) {
					final LoadedClass[] sube = ifaces[t].getAllSubtypes();
					if (sube != null) {
						int subl = sube.length;
						final LoadedClass[] newAll = new LoadedClass[last + subl];
						System.arraycopy(all, 0, newAll, 0, last);
						System.arraycopy(sube, 0, newAll, last, subl);
						all = newAll;
						last += subl;
					}
				}
				// The direct interfaces are appended last, after the walk has counted t down to
				// -1, so t is reset to the array length here.
				final LoadedClass[] newAll = new LoadedClass[last
						+ (t = ifaces.length)];
				System.arraycopy(all, 0, newAll, 0, last);
				System.arraycopy(ifaces, 0, newAll, last, t);
				all = newAll;
			}
			this.allSubtypes = all;
		}
		return this.allSubtypes;
	}

	/**
	 * Check this source type against another to find matching members.
	 * Matching is fulfilled if this class links a method that is also
	 * declared in the given class and that declaration is flagged.
	 */
	public boolean hasMatchingMember(final LoadedClass super2) {

	      MethodInfo sub = null;
		final MethodInfo[] lnk = this.methods;
		int c = lnk.length;
	      while (--c >= 0) {
	    	  sub = lnk[c];
	          final MethodInfo super1 = super2.findDeclaredMethod(sub.name, sub.descriptor);
	          // True on the first linked method whose same-named declaration in super2 has isFinal
	          // set.
	          if (super1 != null && super1.isFinal()) {
	              return true;
	          }
	      }
	      return false;
	    }

	public boolean matches(final HierarchyNode filter) {
		// Throws ClassCastException if the filter is not a LoadedClass.
		return this.isCompatibleWith((LoadedClass)filter);
	}
	
	/*
	 * Determine whether this class implements or inherits `that` ClassType.
	 */
	@ Override
	public boolean isCompatibleWith(final LoadedClass that) {
		// this type itself and its supertypes count, then the resolved interfaces
		if (that.isSuperclassOf(this)) {
			return true;
		}
		int ii = this.resolvedInterfaces.length;
		while (--ii >= 0) {
			if (this.resolvedInterfaces[ii].isCompatibleWith(that)) {
				return true;
			}
		}
		return false;
	}
}
