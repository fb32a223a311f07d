package com.fenreren.soar.loader.delegation;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.Logger;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.model.PackageSpec;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.classfile.ClassReader;
import com.fenreren.soar.classfile.JarClassLoader;
import com.fenreren.soar.classfile.LoadedClass;

public class BundleLoader extends BaseClassLoader {

	Bundle bundle;

	public final static String SEPARATOR = "_";
	
	public BundleLoader(Attribute container, Logger errors) {
		super(null, container, errors);
	}

	public void initialize(Logger errors, Bundle b, BootDelegationLoader bootLoader) {
		setBootDelegator(bootLoader);
		this.bundle = b;
		addClassLoader(new JarClassLoader(errors, names.symbolTable, b.classpath));
		// resources may be read before any class
		((JarClassLoader) getClassPath()).jarPath = b.bundleJar;
		
		// intern the symbolic name
		char[] name = b.getSymbolicName().toCharArray();
		// The logger argument is cast to the analysis context, so initialize only works when the
		// caller passes that context, as loadBundles does.
		this.name = ((AnalysisContext)errors).getSymbolTable().intern( name, 0, name.length );
	}

	@Override
	public String getName() {
		return bundle.location;
	}

	@Override
	protected ClassReader readClassFile(char[] fqName) {
		JarClassLoader delegateLoader = (JarClassLoader) getClassPath();
		// The shared jar reader is pointed at this bundle's jar before each read, since the
		// delegate loader keeps one jar path at a time.
		delegateLoader.jarPath = bundle.bundleJar;
		byte[] bytes = delegateLoader.readClassBytes(fqName);
		return bytes == null ? null : new ClassReader(bytes, this);
	}

	@Override
	public Attribute[] getParents(char[] fqName) {

		// Boot-delegated names go to the boot loader before imports are consulted, so a bundle
		// cannot override them.
		if (((BootDelegationLoader) bootDelegate).isBootDelegated(fqName)) {
			return new Attribute[]{bootDelegate};
		}

		PackageSpec pspec = findExportFor(fqName);
		if (pspec != null) {
			Attribute found = resolveExport(pspec, fqName);
			// A bundle imports its own exports too: when its own export was chosen, it loads the
			// class itself rather than asking itself again.
			return found == this ? null : new Attribute[]{found};
		}
		return null;
	}

	/**
	 * Finds the entry and flags it as provided when the bundle imports its package.
	 *
	 * @param fqName The name of resource as a fully qualified Java name or path name separated.
	 */
	@Override
	protected LoadedClass resolveTypeName(char[] fqName) {
		LoadedClass type = super.resolveTypeName(fqName);
		PackageSpec pspec = findExportFor(fqName);
		if (pspec != null) {
			// Entries whose package the bundle imports are flagged with the extra value 2; others
			// keep the flag set by the base class.
			type.flagsExtra = 2;
		}
		return type;
	}

	private PackageSpec findExportFor(char[] fqName) {

		char[] name = packageOf(fqName);

		// Only the bundle's imports are searched; its own exports are not.
		return bundle.findImport(name);
	}

	/**
	 * Returns the loader of the bundle that provides the given package spec.
	 *
	 * @param fqName A fully qualified class name.
	 * @param pspec The export request
	 */
	private Attribute resolveExport(PackageSpec pspec, char[] fqName) {
		return ((AnalysisContext)environment).bundleRegistry.loaderFor(pspec.bundle);
	}

	@Override
	public String toString() {
		return getClass().toString() + " for bundle " + bundle.location;
	}
	
	@Override
	public void appendName(StringBuffer sb) {
		sb.append(LoadedClass.mangle(bundle.location));
		sb.append(SEPARATOR);
		super.appendName(sb);
	}

	public Bundle getBundle() {
		return bundle;
	}
}
