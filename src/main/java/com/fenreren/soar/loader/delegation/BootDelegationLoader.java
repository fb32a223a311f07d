package com.fenreren.soar.loader.delegation;

import com.base.util.CharArrays;
import com.base.util.ObjectTable;
import com.fenreren.soar.Logger;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.model.Export;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.linker.rodata.PropertyTableBuilder;
import com.fenreren.util.Assert;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class loader that sends requests either to the boot class path or, through a per-package cache,
 * to the bundle loader that exports that package.
 */
public class BootDelegationLoader extends BaseClassLoader {

	/** Descriptors of the classes found through the boot loader cache */
	public HashSet<char[]> requestedClasses = new HashSet<char[]>();
	/**
	 * Maps a package name to the bundle loader that exports it, filled by setExportedPackages for
	 * the valid exports.
	 */
	private ObjectTable bootLoaderCache = new ObjectTable();

	public HashSet<char[]> extraPackages;
	
	public BootDelegationLoader(char[] id, Attribute container, Logger logger) {
		super(id, container, logger);
	}

	public void addRequestedClass(char[] name) {
		requestedClasses.add(name);
	}

	/**
	 * Search the imported bundles. Based on the requested class
	 * names, search the bundles from which they should be imported, calling them
	 * imported bundle names.
	 * 
	 * @return the list of imported bundle names 
	 */
	public HashSet<char[]> getImportedBundleNames() {
		HashSet<char[]> importedBundlesNames = new HashSet<char[]>();
		for (char[] className: requestedClasses) {
			// Each entry was added by getParents only after a cache hit, so a lookup here is
			// expected to find a class.
			LoadedClass loadedClass = findType(className);
			Assert.check(loadedClass != null);
			// Unselected classes contribute no bundle, so a package that was requested but never
			// used adds no import.
			if ((loadedClass != null) && (loadedClass.visited)) {
				// Skip the classes loaded by this loader
				if (loadedClass.loader != this) {
					Bundle requestedBundle = ((AnalysisContext) environment).bundleRegistry.bundleFor(loadedClass.loader);
					if (requestedBundle != null) {
						// Interned names let the set hold one array per bundle name, since HashSet
						// of char arrays compares by identity.
						importedBundlesNames.add(requestedBundle.getInternedName());
		   			}
				}
			}
		}
		return importedBundlesNames;
	}

	@Override
	public Attribute[] getParents(char[] descriptor) {
		// Boot-delegated packages, and all array classes, bypass the cache and go straight to the
		// default lookup.
		boolean oktousepackage = !isBootDelegated(descriptor);
		if (oktousepackage) {
			// See the bootloader cache for the corresponding type
			Attribute bundleLoader = (Attribute) bootLoaderCache.get(packageOf(descriptor));
			if (bundleLoader != null) {
				// Records the descriptor so getImportedBundleNames can later name the bundle it
				// came from.
				addRequestedClass(descriptor);
				// The single returned attribute is the exporting bundle loader, not a class, so
				// the caller resolves through that loader.
				return new Attribute[] {bundleLoader};
			}
			// Not in the cache
			// -> Default case
		}
		return super.getParents(descriptor);
	}

	/**
	 * Add the extra (from bundle) jars to the boot loader.
	 * Regenerate the exported packages tables.
	 * 
	 * @param bundleLoaders the already verified loaders
	 * @param bundlesToLoad the remaining bundles
	 */
	public void setExportedPackages(BundleLoader[] bundleLoaders, Bundle[] bundlesToLoad) {
		// Starts from every class path entry, then drops jars that belong to verified bundles or
		// to invalid bundles still to load.
		ArrayList<String> jarPaths = new ArrayList<String>();
		// Start from the base jars
		for (String p : classPath.getClassPaths()) { 
			jarPaths.add(p);
		}
		for (int i = bundleLoaders.length - 1 ; i >= 0 ; i--) {
			BundleLoader bundleLoader = bundleLoaders[i];
			// A verified bundle's jar is served by its own loader, so it must not also sit on the
			// boot class path.
			jarPaths.remove(bundleLoader.bundle.bundleJar);
			Export[] exports = bundleLoader.bundle.exports;
			for (int p = exports.length - 1; p >= 0 ; p--) {
				Export export = exports[p];
				if (export.valid) {
					// Only valid exports go into the cache; other packages of the bundle still
					// resolve through the default lookup.
					bootLoaderCache.put(export.name, bundleLoader);
				}
			}
		}
		for (int i = bundlesToLoad.length - 1 ; i >= 0 ; i--) {
			Bundle bundleToLoad = bundlesToLoad[i];
			if (! bundleToLoad.isValid()) {
				// Jars of invalid bundles are dropped, while jars of valid bundles still to load
				// stay on the boot path.
				jarPaths.remove(bundleToLoad.bundleJar);
			}
		}
		String[] jars = new String[jarPaths.size()];
		jarPaths.toArray(jars);
		// Replaces the whole jar list, so entries removed above are no longer searched.
		classPath.setClassPaths(jars);
	}

	/** Default boot delegation patterns */
	private static final char[] DEFAULT_BOOT_PACKAGES = "java/*".toCharArray();
	private static final char[] BOOTDELEGATION_PROPERTY = "org.osgi.framework.bootdelegation".toCharArray();
	private static final char[] SYSTEM_PACKAGES_PROPERTY = "org.osgi.framework.system.packages".toCharArray();
	/**
	 * Built lazily on the first isBootDelegated call; index 0 always holds the default pattern.
	 */
	private char[][] bootPatterns;

	/**
	 * Tells whether or not the bootLoader can load the given class.
	 * 
	 * @param descriptor the requested class descriptor
	 * @return a boolean linked with the given criterion
	 */
	public boolean isBootDelegated(char[] descriptor) {
		if (isArrayDescriptor(descriptor)) {
			// Always enable array classes by default.
			return true;
		}
		if (bootPatterns == null) {
			// First call => load boot patterns
			initBootPatterns();
		}
		// Compute the package name
		descriptor = packageOf(descriptor);
		// Terminate the package name with '/' so that only whole package names match
		{
			int len = descriptor.length;
			// A class of the default package is not boot-delegated.
			if (len == 0) {
				return false;
			}
			if (descriptor[len - 1] != '/') {
				char[] h = new char[len + 1];
				System.arraycopy(descriptor, 0, h, 0, len);
				// Example: "java/util" becomes "java/util/", so the pattern "java/util/" cannot
				// match "java/utilx/".
				h[len] = '/';
				descriptor = h;
			}
		}
		// Based on package name and patterns list, check boot delegation
		for (char[] bootPattern : bootPatterns) {
			int len = bootPattern.length;
			if (bootPattern[len - 1] == '*') { // Matching a sub-tree of packages
				{
					char[] descriptorHead = new char[len - 1];
					System.arraycopy(bootPattern, 0, descriptorHead, 0, len - 1);
					if (CharArrays.startsWith(descriptor, descriptorHead)) return true;
				}
			} else { // Matching a single package name
				// Without '*' the pattern must equal the slash-terminated package exactly, so it
				// needs its own trailing '/'.
				if (CharArrays.equal(descriptor, bootPattern)) return true;
			}
		}
		// No boot delegation detected.
		return false;
	}

	private void initBootPatterns() {
		PropertyTableBuilder propertyTableBuilder = new PropertyTableBuilder( (AnalysisContext) environment);
		propertyTableBuilder.loadProperties();
		char[][] bootDelegations = propertyTableBuilder.splitPackagePrefixes(BOOTDELEGATION_PROPERTY);
		char[][] systemPackages = propertyTableBuilder.splitPackagePrefixes(SYSTEM_PACKAGES_PROPERTY);

		// Order is default pattern, then boot delegation prefixes, then system packages; any match
		// returns true.
		bootPatterns = new char[1 + bootDelegations.length + systemPackages.length][];
		bootPatterns[0] = DEFAULT_BOOT_PACKAGES;
		System.arraycopy(bootDelegations, 0, bootPatterns, 1, bootDelegations.length);
		System.arraycopy(systemPackages, 0, bootPatterns, 1 + bootDelegations.length, systemPackages.length);
	}
}
