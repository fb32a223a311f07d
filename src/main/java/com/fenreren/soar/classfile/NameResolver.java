package com.fenreren.soar.classfile;

import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.Logger;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.output.NameProvider;

public class NameResolver {

	public Logger context;

	public BuildConfig config;

	public NameResolver(final Logger context) {
		this.context = context;
		this.config = context.getBuildConfig();
	}

	/**
	 * Just resolve a type reference
	 * 
	 * @param member
	 *            reference to member
	 * @param ofs
	 *            offset to type
	 * 
	 * @return class resolved
	 */
	public LoadedClass resolveType(final MethodInfo member, final int ofs) {
		final LoadedClass resolver = member.owner;
		final ClassReader container = resolver.classFile;
		// Takes the class name from the constant pool entry at ofs, starting one byte past its
		// start offset.
		final char[] name = container.readUtf8RefFixed(container.offsets[ofs],
				1, this.config.symbolTable, true);
		final LoadedClass target = resolver.loader.resolveType(name);
		// A non-public class may only be reached from the same package. The package objects are
		// compared by identity, not by name.
		if (!target.isPublic()) {
			if (resolver.getPackageName() != target.getPackageName()) {
				throw new ClassFormatErrors().illegalAccess(target.toString(),
						member.describe());
			}
		}
		return target;
	}

	/**
	 * Resolve a reference to a field
	 * 
	 * @param member
	 *            reference to member
	 * @param ofs
	 *            offset to field
	 * @param strict
	 *            flag indicating whether to perform strict name resolution
	 * 
	 * @return member resolved
	 */
	public FieldInfo resolveField(final MethodInfo member,
			final int ofs, final boolean strict) {
		final LoadedClass resolver = member.owner;
		final ClassReader container = resolver.classFile;
		// The two bytes just after the entry's first byte hold the index of the owning class
		// entry, and that class is resolved first. A failure to resolve or access it is thrown
		// before the member is looked up.
		final LoadedClass target = resolveType(member, container
				.readUnsignedShort(container.offsets[ofs] + 1));

		final char[] name = container.readMemberName(ofs,
				this.config.symbolTable);
		final char[] sig = container.readMemberDescriptor(ofs,
				this.config.symbolTable);
		final FieldInfo field = target.findMember(name, sig, strict);
		if (field != null) {
			// A field that is found but not accessible is reported as an illegal access, not as a
			// missing field.
			if (field.isAccessibleFrom(resolver)) {
				return field;
			}
			throw new ClassFormatErrors().illegalAccess(field.toString(),
					member.describe());
		}
		throw new ClassFormatErrors().noSuchField(name, member.describe());
	}

	/**
	 * Resolve a reference to a method
	 * 
	 * @param member
	 *            reference to method
	 * @param ofs
	 *            offset to method
	 * @param strict
	 *            flag indicating whether to perform strict name resolution
	 * 
	 * @return member resolved
	 */
	public MethodInfo resolveMethod(final MethodInfo member,
			final int ofs, final boolean strict) {
		final LoadedClass resolver = member.owner;
		final ClassReader container = resolver.classFile;
		final LoadedClass target = resolveType(member,
				container.readUnsignedShort(container.offsets[ofs] + 1));

		// An interface target (a SourceTypeDecl) is rejected before lookup.
		if (target.isInterface()) {
			throw new ClassFormatErrors().incompatibleClassChange(target.toString(),
					member.describe());
		}
		final char[] name = container.readMemberName(ofs, this.config.symbolTable);
		final char[] sig = container.readMemberDescriptor(ofs,
				this.config.symbolTable);
		MethodInfo m = target.findMethod(name, sig);
		if (m == null && target.resolvedInterfaces != null) {
			// When the target has no match, the interfaces resolved for the target class (its
			// inherited ones included; an array class has none) are searched, and the first
			// match is used.
			final SourceTypeDecl[] ifs = target.resolvedInterfaces;
			for (final SourceTypeDecl element : ifs) {
				if ((m = element.findMethod(name, sig)) != null) {
					break;
				}
			}
		}
		boolean mismatch = false;
		boolean mustBeInterface = false;
		if (m != null) {
			// In strict mode, a constructor found through an owner other than the target counts as
			// a mismatch and is reported as no such method. The names are compared by reference,
			// so they must come from the same symbol table.
			mismatch = strict && (m.name == this.config.constructorName)
					&& (target != m.owner);
			// An abstract method found through a concrete target is reported as an abstract-method
			// error.
			mustBeInterface = m.isAbstract() && !target.isAbstract();
			if (!mismatch && !mustBeInterface) {
				if (m.isAccessibleFrom(resolver)) {
					return m;
				}
				throw new ClassFormatErrors().illegalAccess(m.toString(),
						member.describe());
			}
		}
		if (mustBeInterface) {
			throw new ClassFormatErrors().abstractMethod(m.toString(),
					member.describe());
		}
		final NameProvider nameProvider = this.context.getNameProvider();
		throw new ClassFormatErrors().noSuchMethod(nameProvider.qualifiedName(
				target.name, name, sig), nameProvider.methodName(member));
	}

	/**
	 * Resolves a reference to a method declared by the referenced type.
	 * 
	 * @param member
	 *            the method performing the name resolution.
	 * @param index
	 *            the index to the field or method reference
	 * 
	 * @return member resolved
	 */
	public MethodInfo resolveQualifiedMember(
			final MethodInfo member, final int index) {

		final ClassReader container = member.owner.classFile;
		final LoadedClass target = resolveType(member, container
				.readUnsignedShort(container.offsets[index] + 1));
		// Interface targets are refused here. Only the target's own lookupMethod is tried, with no
		// interface fallback.
		if (target.isInterface()) {
			throw new ClassFormatErrors().incompatibleClassChange(target.toString(),
					member.describe());
		}
		final char[] name = container.readMemberName(index,
				this.config.symbolTable);
		final char[] sig = container.readMemberDescriptor(index,
				this.config.symbolTable);
		final MethodInfo m = target.findMethod(name, sig);
		if (m != null) {
			return m;
		}
		final String msg = new StringBuffer(target.toString()).append(
				'.').append(name).append(sig).toString();
		throw  new ClassFormatErrors().unresolvedMember(msg, 
			 member.describe());
	}

}
