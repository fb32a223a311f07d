package com.fenreren.soar.classfile;

/**
 * A class loaded from a class file (interfaces are the SourceTypeDecl subclass).
 */
public class ClassType extends LoadedClass {

	public ClassType(final ClassReader classFile, final char[] name, final ClassType superclass,
			final Attribute loader) {
		super(classFile, name, superclass, loader);
	}

	@Override
	public void accept(final NodeVisitor visitor) {
		visitor.visitClassType(this);
	}

	/**
	 * True when that is this class, one of its superclasses or one of its interfaces.
	 */
	@Override
	public boolean isCompatibleWith(final LoadedClass that) {
		// isSuperclassOf also covers this class itself.
		if (that.isSuperclassOf(this)) {
			return true;
		}
		// resolvedInterfaces must be set before this call; each interface checks its own
		// superinterfaces through its own isCompatibleWith.
		int i = resolvedInterfaces.length;
		while (--i >= 0) {
			if (resolvedInterfaces[i].isCompatibleWith(that)) {
				return true;
			}
		}
		return false;
	}
}
