package com.fenreren.soar.analysis;

import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPathLoader;
import com.fenreren.soar.loader.BaseClassLoader;
import com.fenreren.soar.loader.delegation.BootDelegationLoader;
import com.fenreren.soar.loader.delegation.BundleLoader;

/**
 * Makes the class loaders of a run with a bundle manifest: the boot delegation loader over the
 * class path, and the bundle loaders.
 */
public class LoaderFactory {

	private final AnalysisContext context;

	public LoaderFactory(AnalysisContext context) {
		this.context = context;
	}

	/**
	 * A bundle loader, still to be initialized with its bundle; its container (the context's
	 * getLoaderKey()) is the loader it falls back on for array types.
	 */
	public BaseClassLoader create(Attribute container) {
		// A new loader on every call; the bundle is given to it afterwards.
		return new BundleLoader(container, context);
	}

	/** The loader of the class path that bundles delegate boot packages to. */
	public BootDelegationLoader createBootLoader(String[] classPath) {
		// It has no parent: its classes come only from the class-path loader added next.
		BootDelegationLoader loader = new BootDelegationLoader("system".toCharArray(), null, context);
		// It shares the context's symbol table, so its names intern into the same pool.
		loader.addClassLoader(new ClassPathLoader(context, context.getSymbolTable(), classPath));
		return loader;
	}
}
