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
		this.config = context.getConfig();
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
		final char[] name = container.readSymbol(container.offsets[ofs],
				1, this.config.symbols, true);
		final LoadedClass target = resolver.loader.loadClass( name);
		// A non-public class may only be reached from the same package. The package objects are
		// compared by identity, not by name.
		if (!target.isPublic()) {
			if (resolver.getPackage() != target.getPackage()) {
				throw new ClassFormatErrors().illegalAccess(target.toString(),
						member.getLocation());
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
	public FieldInfo resolveMethod(final MethodInfo member,
			final int ofs, final boolean strict) {
		final LoadedClass resolver = member.owner;
		final ClassReader container = resolver.classFile;
		// The two bytes just after the entry's first byte hold the index of the owning class
		// entry, and that class is resolved first. A failure to resolve or access it is thrown
		// before the member is looked up.
		final LoadedClass target = resolveType(member, container
				.readUnsignedShort(container.offsets[ofs] + 1));

		final char[] name = container.getMemberName(ofs,
				this.config.symbols);
		final char[] sig = container.getMemberDescriptor(ofs,
				this.config.symbols);
		final FieldInfo field = target.findField(name, sig, strict);
		if (field != null) {
			// A field that is found but not accessible is reported as an illegal access, not as a
			// missing field.
			if (field.isAccessibleFrom(resolver)) {
				return field;
			}
			throw new ClassFormatErrors().illegalAccess(field.toString(),
					member.getLocation());
		}
		throw new ClassFormatErrors().noSuchField(name, member
				.getLocation());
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
	public MethodInfo resolveField(final MethodInfo member,
			final int ofs, final boolean strict) {
		final LoadedClass resolver = member.owner;
		final ClassReader container = resolver.classFile;
		final LoadedClass target = resolveType(member,
				container.readUnsignedShort(container.offsets[ofs] + 1));

		// An unresolved target is rejected before lookup. SourceTypeDecl always reports itself as
		// unresolved, so it always ends here.
		if (target.isUnresolved()) {
			throw new ClassFormatErrors().incompatibleClassChange(target.toString(),
					member.getLocation());
		}
		final char[] name = container.getMemberName(ofs, this.config.symbols);
		final char[] sig = container.getMemberDescriptor(ofs,
				this.config.symbols);
		MethodInfo m = target.lookupMethod(name, sig);
		if (m == null) {
			// When the target has no match, the interfaces resolved for the calling class are
			// searched, and the first match is used.
			final SourceTypeDecl[] ifs = resolver.resolvedInterfaces;
			for (final SourceTypeDecl element : ifs) {
				if ((m = element.lookupMethod(name, sig)) != null) {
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
						member.getLocation());
			}
		}
		if (mustBeInterface) {
			throw new ClassFormatErrors().abstractMethod(m.toString(),
					member.getLocation());
		}
		final NameProvider nameProvider = this.context.getNameProvider();
		throw new ClassFormatErrors().noSuchMethod(nameProvider.describeMember(
				target.symbol, name, sig), nameProvider.describeMethod(member));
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
					member.getLocation());
		}
		final char[] name = container.getMemberName(index,
				this.config.symbols);
		final char[] sig = container.getMemberDescriptor(index,
				this.config.symbols);
		final MethodInfo m = target.lookupMethod(name, sig);
		if (m != null) {
			return m;
		}
		final String msg = new StringBuffer(target.toString()).append(
				'.').append(name).append(sig).toString();
		throw  new ClassFormatErrors().unresolvedMember(msg, 
			 member.getLocation());
	}

}
