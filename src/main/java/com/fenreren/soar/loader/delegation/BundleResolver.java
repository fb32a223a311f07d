package com.fenreren.soar.loader.delegation;

import com.base.util.ObjectTable;
import com.base.util.ArraySorter;
import com.fenreren.xml.XmlAttribute;
import com.fenreren.xml.XmlElement;
import com.fenreren.xml.XmlFactory;
import com.fenreren.soar.bundle.error.ErrorMessages;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.bundle.model.Export;
import com.fenreren.soar.bundle.model.Import;
import com.fenreren.soar.bundle.model.PackageSpec;
import com.fenreren.soar.bundle.model.Version;
import com.fenreren.soar.bundle.parser.ManifestParser;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.analysis.LoaderFactory;
import com.fenreren.soar.BuildConfig;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.NumericError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BundleResolver {

	private final LoaderFactory factory;
	private final AnalysisContext context;
	private ObjectTable loaders;

	public Bundle[] bundles;
	public Bundle[] resolvedBundles;
	private ObjectTable exportTable;

	public BundleResolver(AnalysisContext abstractContext) {
		this.factory = abstractContext.loaderFactory;
		this.context = abstractContext;
		exportTable = new ObjectTable();
	}

	public void resolve() {
		String manifest = context.options.getManifestPath();
		if (manifest == null) {
			return;
		}

		boolean ok;
		ok = loadBundles(manifest);
		// An empty manifest stops here, so resolveAll and the loaders never run for zero bundles.
		if (context.reporter.hasErrors() || !ok || bundles.length == 0) {
			return;
		}

		ok = resolveAll();
		if (context.reporter.hasErrors() || !ok) {
			return;
		}

		// Loaders are published before registration because registerBundles looks them up through
		// loaderFor.
		publish();
		registerBundles(context);
		context.debug(toString());
	}

	/**
	 * Publishes the loaders created for the resolved bundles.
	 */
	private void publish() {
		BundleLoader[] ldrs = createLoaders();
		context.setLoaders(ldrs);
		((BootDelegationLoader) context.bootLoader).setExportedPackages(ldrs, bundles);
	}

	/**
	 * @return true if the manifest was parsed without unexpected error; false otherwise.
	 */
	private boolean loadBundles(String path) {
		ManifestParser parser = new ManifestParser(context.getSymbolTable(), context.getErrorList());
		if (parser.parse(path)) {
			ArrayList bl = parser.bundles;
			bundles = new Bundle[bl.size()];
			bl.toArray(bundles);
			for (int i = 0; i < bundles.length; i++) {
				context.trace(bundles[i] + Arrays.toString(bundles[i].exports) + Arrays.toString(bundles[i].imports));
			}
		} else {
			context.reporter.report(new ErrorMessages().parseError(path));
			return false;
		}

		loaders = new ObjectTable();
		resolvedBundles = new Bundle[0];
		// One loader is created per parsed bundle, valid or not, keyed by the bundle object
		// itself.
		for (int i = bundles.length; --i >= 0;) {
			BundleLoader ldr = (BundleLoader) factory.create(context.getLoaderKey());
			ldr.initialize(context, bundles[i], (BootDelegationLoader) context.bootLoader);
			loaders.put(bundles[i], ldr);
		}
		return true;
	}

	/**
	 * Removes exported packages with invalid bundles from the export table.
	 */
	private void pruneUnsatisfiedWires() {
		Object[] values = exportTable.values();
		for (int i = values.length; --i >= 0;) {
			ArrayList elist = (ArrayList) values[i];
			for (int j = elist.size(); --j >= 0;) {
				// A spec from an invalid bundle is removed even when it is the only entry, leaving
				// an empty list under its name.
				if (!((PackageSpec) elist.get(j)).bundle.isValid()) {
					elist.remove(j);
				}
			}
		}
	}

	/**
	 * For each export table entry with a list of multiple exports, keep only the export selected by selectBestExport.
	 */
	private void reduceDuplicateExports() {
		Object[] keys = exportTable.keys();
		for (int i = keys.length; --i >= 0;) {
			char[] key = (char[]) keys[i];
			ArrayList exports = (ArrayList)exportTable.get(key);
			int size = exports != null ? exports.size() : 0;
			if (size > 1) {
				ArrayList reduced = new ArrayList();
				PackageSpec selected = selectBestExport(exports);
				if (selected == null) {
					// Only lists holding at least one export from a valid bundle can be reduced;
					// pruning beforehand ensures this, so a null here breaks that order.
					throw new RuntimeException();
				}
				reduced.add(selected);
				exportTable.put(key, reduced);
			}
		}
	}

	/**
	 * Pick the best export to offer a duplicate export set. The best is the last export in the list from the first valid bundle.
	 */
	private PackageSpec selectBestExport(ArrayList exports) {
		// Bundles are scanned in manifest order and exports from the end of the list, so the first
		// valid bundle wins and, within it, the last matching export.
		for (int index = 0, nb = bundles.length; index < nb; index++) {
			Bundle b = bundles[index];
			if (b.isValid()) {
				for (int i = exports.size(); --i >= 0;) {
					PackageSpec spec = (PackageSpec) exports.get(i);
					if (spec.bundle == b) {
						return spec;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Links all imports of valid bundles to their single export. Returns false if an import is invalid or has no single valid export.
	 */
	private boolean linkAllImports() {
		for (int bindex = bundles.length; --bindex >= 0;) {
			if (!bundles[bindex].isValid()) {
				continue;
			}

			Import[] imports = bundles[bindex].imports;
			for (int i = imports.length; --i >= 0;) {
				Import imp = imports[i];
				if (!imp.valid) {
					return false;
				}

				ArrayList exports = (ArrayList)exportTable.get(imp.name);
				// An absent name, an emptied list or more than one candidate all fail the whole
				// wiring, not just this bundle.
				if (exports == null || exports.size() != 1) {
					return false;
				}
				Export ex = (Export) exports.get(0);
				if (!ex.valid) {
					return false;
				}
				imp.exporter = ex;
				ex.importers.add(imp);
			}
		}
		return true;
	}

	/**
	 * Resolves all bundles. State is returned; if true bundles were sorted, false otherwise.
	 */
	private boolean resolveAll() {
		try {
			int nb = bundles.length;

			// Check all exports of all bundles
			for (int i = nb; --i >= 0;) {
				Bundle b = bundles[i];
				if (!checkExports(b)) {
					b.invalidate();
				}
			}

			// Resolve dependencies of all valid bundles
			for (int i = nb; --i >= 0;) {
				Bundle b = bundles[i];
				if (b.isValid()) {
					b.resolveDependencies();
				}
			}

			// check imports of all bundles
			boolean invalidatedAtLeastOne;
			// Invalidating a bundle removes its exports on the next prune, which can leave other
			// imports unsatisfied, so the check repeats until one pass invalidates nothing.
			do {
				invalidatedAtLeastOne = false;
				// Pruning must run before checkImports so that exports of bundles invalidated in
				// the previous pass no longer satisfy imports.
				pruneUnsatisfiedWires();
				for (int i = nb; --i >= 0;) {
					Bundle b = bundles[i];
					if (!b.isValid()) {
						 continue;
					}
					if (checkImports(b)) {
						b.invalidate();
						invalidatedAtLeastOne = true;
					}
				}
			} while (invalidatedAtLeastOne);

			// Reduction runs only after the import fixpoint, so each name keeps one export from a
			// valid bundle; linkAllImports then demands exactly one entry per imported name.
			reduceDuplicateExports();

			if (!linkAllImports()) {
				context.reporter.report(new ErrorMessages().wiringFailed());
				return false;
			}
			sortBundles();

			// Warns for invalid bundles
			for (int i = nb; --i >= 0;) {
				Bundle b = bundles[i];
				if (!b.isValid()) {
					context.reporter.report(new ErrorMessages().unresolvedBundle(b.toString()));
				}
			}
		}
		finally {
			// The export table is dropped on every exit, including errors, so a second resolveAll
			// call would fail on a null table.
			exportTable = null;
		}
		return true;
	}

	private Bundle[] collectResolvable() {
		int nb = bundles.length;
		Bundle[] resolvables = new Bundle[nb];
		int resolvableIndex = -1;
		for (int i = 0; i < nb; i++) {
			Bundle b = bundles[i];
			if (b.isValid()) {
				resolvables[++resolvableIndex] = b;
			}
		}
		// resolvableIndex is the last filled slot, so incrementing it gives the count; with no
		// valid bundle it goes from -1 to 0 and the result is empty.
		Bundle[] result = new Bundle[++resolvableIndex];
		System.arraycopy(resolvables, 0, result, 0, resolvableIndex);
		return result;
	}

	/**
	 * Sort the valid bundles by their reference counts into resolvedBundles. All bundles with no reference left are taken at once; otherwise the
	 * least-referenced bundle is taken.
	 */
	private void sortBundles() {

		Bundle[] rescandidates = collectResolvable();

		int numberOf = rescandidates.length;
		Bundle[] sorteds = new Bundle[numberOf];
		int sortedi = -1;

		if (rescandidates.length != 0) {
			int[] counters = new int[numberOf];

			for (int i = counters.length; --i >= 0;) {
				rescandidates[i].countStaleImports();
			}

			for (;;) {
				for (int i = counters.length; --i >= 0;) {
					counters[i] = rescandidates[i].getRefCount();
				}

				// Sorting moves each bundle together with its count, so counters[i] keeps matching
				// rescandidates[i]; entries already placed have counts of zero or less only if
				// resetImports lowers them, so the search starts after the last placed index.
				ArraySorter.sort(counters, rescandidates);

				// Select all bundles with same reference as least-referenced
				int min = sortedi + 1;
				// With no zero count left, the least-referenced bundle is placed alone so that the
				// loop always advances and ends after at most one round per bundle.
				if (counters[min] == 0) {
					// All consecutive zero-count bundles are placed in one round, each with its
					// own position index in resetImports.
					for (int last = min - 1; ++last < numberOf && counters[last] == 0;) {
						Bundle b = rescandidates[last];
						sorteds[++sortedi] = b;
						b.resetImports(sortedi);
					}
				}
				else {
					Bundle b = rescandidates[min];
					sorteds[++sortedi] = b;
					b.resetImports(sortedi);
				}

				// Every round places at least one bundle, so sortedi reaches numberOf - 1 and the
				// loop stops.
				if (sortedi + 1 >= numberOf)
					break;
			}
		}

		// Compress resolved, remove null entries
		resolvedBundles = new Bundle[sortedi + 1];
		System.arraycopy(sorteds, 0, resolvedBundles, 0, sortedi + 1);
	}

	/**
	 * Check all exports of the bundle. An export is valid if the bundle imports it or contains its package. Exports which are valid are entered
	 * into the export table; the others are reported.
	 *
	 * @param bundle The bundle to examine
	 * @return True if all exports are valid, false otherwise.
	 */
	private boolean checkExports(Bundle bundle) {
		Export[] exports = bundle.exports;
		Import[] imports = bundle.imports;
		BundleLoader ldr = loaderFor(bundle);
		boolean invalid = false;
		for (int i = exports.length; --i >= 0;) {
			PackageSpec pspec = exports[i];
			// Exports already valid are skipped, so they are never re-entered into the table on a
			// later call.
			if (pspec.valid) {
				continue;
			}
			boolean imported = false;
			for (int k = imports.length; --k >= 0;) {
				Import importi = imports[k];
				if (pspec.matches(importi)) {
					imported = true;
					break;
				}
			}
			if (imported) {
				pspec.valid = true;
			}
			else {
				// A bundle that neither imports nor contains the package cannot export it.
				if (ldr.findResource(pspec.name) != null) {
					pspec.valid = true;
				}
			}
			if (pspec.valid) {
				addExport(pspec);
			}
			else {
				context.reporter.report(new ErrorMessages().unsatisfiedExport(pspec.name, bundle.location));
				invalid = true;
			}
		}
		return !invalid;
	}

	/**
	 * Adds the export to the export table. A greater version replaces the entries with the same name; an equal version is added to them.
	 */
	private void addExport(PackageSpec pspec) {
		char[] name = pspec.name;
		ArrayList pspecs = (ArrayList)exportTable.get(name);
		if (pspecs != null) {
			PackageSpec pspec1 = (PackageSpec) pspecs.get(0);
			Version version = pspec.version;
			// Only entries of the same name are compared, against the first one; a lower version
			// is silently dropped. With 1.0 stored, 2.0 replaces the list, another 1.0 joins it
			// and 0.5 is ignored.
			if (version.isGreaterThan(pspec1.version)) {
				ArrayList newpspecs = new ArrayList();
				newpspecs.add(pspec);
				exportTable.put(pspec.name, newpspecs);
			}
			else if( version.equals( pspec1.version ) ) {
				pspecs.add( pspec );
			}
		}
		else {
			ArrayList newpspecs = new ArrayList();
			newpspecs.add(pspec);
			exportTable.put(pspec.name, newpspecs);
		}
	}

	/**
	 * Check imports for wireable packages. Returns true if one or more of the bundle's imports has no corresponding export; these imports are
	 * marked invalid and reported.
	 *
	 * @param bundle The bundle to examine
	 **/
	private boolean checkImports(Bundle bundle) {
		Import[] imports = bundle.imports;
		boolean invalid = false;
		for (int i = imports.length; --i >= 0;) {
			PackageSpec importi = imports[i];
			ArrayList exports = (ArrayList)exportTable.get(importi.name);
			// Only the first export is matched, since all entries under one name share the same
			// version.
			if (exports == null || exports.size() == 0 || !((Export) exports.get(0)).matches(importi)) {
				invalid = true;
				importi.valid = false;
				context.reporter.report(new ErrorMessages().unsatisfiedImport(importi.name, bundle.location));
			}
		}
		return invalid;
	}

	/**
	 * Returns the bundle loader for the bundle.
	 */
	public BundleLoader loaderFor(Bundle bundle) {
		return loaders == null ? null : (BundleLoader) loaders.get(bundle);
	}

	/**
	 * Returns the bundle whose loader is the given one.
	 *
	 * @param loader A loader
	 * @return The bundle of the loader, or null if none
	 */
	public Bundle bundleFor(Attribute loader) {
		if (loaders == null)
			return null;
		Object[] keys = loaders.keys();
		for (int i = keys.length; --i >= 0;) {
			Bundle b = (Bundle) keys[i];
			if (loaders.get(b) == loader)
				return b;
		}
		return null;
	}

	/**
	 * Overrides method toString() to display bundle info and wiring.
	 *
	 * @return A string representing the bundle and its wiring information.
	 */
	@Override
	public String toString() {
		if (resolvedBundles != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("\nResolved bundles:");
			for (int i = 0; i < resolvedBundles.length; i++) {
				Bundle b = resolvedBundles[i];
				if (b.isValid()) {
					sb.append("\n\t").append(b);
					sb.append("\n\t\texports:");
					for (int k = 0; k < b.exports.length; k++) {
						sb.append("\n\t\t\t").append(b.exports[k]);
					}
					sb.append("\n\t\timports:");
					for (int k = 0; k < b.imports.length; k++) {
						Import imp = b.imports[k];
						sb.append("\n\t\t\t").append(imp);
						if (imp.exporter != null) {
							sb.append(" \n\t\t\t\tresolve by ");
							sb.append(imp.exporter);
							sb.append(" from ");
							sb.append(imp.exporter.bundle);
						}
					}
				}
			}
			sb.append("\nUnresolved bundles:");
			for (int i = 0; i < bundles.length; i++) {
				Bundle b = bundles[i];
				if (!b.isValid()) {
					sb.append("\n\t").append(b);
				}
			}
			return sb.toString();
		}
		else
			return super.toString();
	}

	/**
	 * Registers the classes, resources and immutables of every resolved bundle with its loader.
	 */
	private void registerBundles(AnalysisContext abstractContext) {

		for (int i = 0, length = resolvedBundles.length; i < length; i++) {
			Bundle bundle = resolvedBundles[i];
			BundleLoader ldr = loaderFor(bundle);

			Export[] exports = bundle.exports;
			int nbcri = exports.length;
			// The array holds one slot per export plus one for the activator, so slots stay null
			// when an export has no importer list.
			if (bundle.activator != null) {
				nbcri++;
			}

			// register the activator and the imported exports
			int ci = -1;
			String[] classnames = new String[nbcri];
			if (bundle.activator != null) {
				classnames[++ci] = new String(bundle.activator);	// no interning
			}
			for (int k = exports.length; --k >= 0;) {
				Export export = exports[k];
				// Export names with an importer list are registered as classes of this bundle.
				if (export.importers != null) {
					classnames[++ci] = new String(export.name);	// no interning
				}
			}
			abstractContext.registerClasses(classnames, ldr, true, false, true);
			// types required by this bundle
			if (bundle.requiredTypes != null) {
				// Required types, resources and immutables are single strings split on the
				// platform path separator.
				classnames = bundle.requiredTypes.split(File.pathSeparator);
				abstractContext.registerClasses(classnames, ldr, true, true, true);
			}

			if (bundle.resources != null) {
				String[] resources = bundle.resources.split(File.pathSeparator);
				abstractContext.registerResources(resources, ldr);
			}
			
			if ( bundle.immutables != null ) {
				String immutables[] = bundle.immutables.split( File.pathSeparator );
				for ( int i2 = immutables.length; --i2 >= 0; ) {
					abstractContext.registerImmutable( immutables[i2].toCharArray(), ldr );
				}
			}
		}
	}

	/**
	 * Collects the bundle loaders of the resolved bundles, one for each wired bundle.
	 *
	 * @return An array containing the loader for each successfully wired bundle
	 */
	private BundleLoader[] createLoaders() {

		if (resolvedBundles == null) {
			return new BundleLoader[0];
		}
		int nb = resolvedBundles.length;
		BundleLoader[] bundleloaders = new BundleLoader[nb];
		for (int i = nb; --i >= 0;) {
			Bundle b = resolvedBundles[i];
			bundleloaders[i] = (BundleLoader) loaders.get(b);
			if (bundleloaders[i] == null) {
				// Every resolved bundle got a loader in loadBundles, so a missing one here is
				// reported as a numbered error.
				throw new NumericError().withNumber(61); 
			}
		}
		return bundleloaders;
	}

	private XmlElement buildBundleNode(Bundle b, int id) {

		// Six attributes are always written, plus one for the activator when it is present.
		int nbatt = 6;
		if (b.activator != null) {
			nbatt++;
		}

		XmlAttribute[] atts = new XmlAttribute[nbatt];

		int i = -1;

		atts[++i] = XmlFactory.attribute(ID, id);
		atts[++i] = XmlFactory.attribute(LOCATION, b.location);
		atts[++i] = XmlFactory.attribute(VERSION, b.version.toString());
		atts[++i] = XmlFactory.attribute(JAR, b.bundleJar);
		atts[++i] = XmlFactory.attribute(RESOLVED, b.isValid() ? 1 : 0);

		String cp = b.getClasspath();
		atts[++i] = XmlFactory.attribute(CLASSPATH, cp);
		if (b.activator != null) {
			atts[++i] = XmlFactory.attribute(ACTIVATOR, new String(b.activator));
		}

		Import[] imps = b.imports;
		XmlElement importsNode = XmlFactory.element(IMPORTS, new XmlAttribute[]{XmlFactory.attribute(NB, imps.length)});
		XmlElement[] attl = new XmlElement[imps.length];
		importsNode.children = attl;
		for (i = imps.length; --i >= 0;) {
			attl[i] = buildImportNode(imps[i]);
		}

		Export[] exps = b.exports;
		XmlElement exportsNode = XmlFactory.element(EXPORTS, new XmlAttribute[]{XmlFactory.attribute(NB, exps.length)});
		attl = new XmlElement[exps.length];
		exportsNode.children = attl;
		for (i = exps.length; --i >= 0;) {
			attl[i] = buildExportNode(exps[i]);
		}

		XmlElement bundleNode = XmlFactory.element(BUNDLE, atts);
		bundleNode.children = new XmlElement[]{importsNode, exportsNode};
		return bundleNode;
	}

	/*
	 * <bundle_group nbResolvedBundles="4"> <bundle id="1" location="file:bundle/a.jar">...</bundle !--content contains 'imports', 'exports' and
	 * 'classpath info' -- ></bundle> </bundle_group>
	 */
	public void saveState() {

		if (bundles == null
			|| bundles.length == 0) {
			return;
		}

		XmlElement[] buffer = new XmlElement[bundles.length];
		int nbRes = 0;

		//first, those in resolved
		if (resolvedBundles != null) {
			nbRes = resolvedBundles.length;
			for (int i = 0; i < nbRes; i++) {
				Bundle b = resolvedBundles[i];
				// Resolved bundles are written first with their own index; invalid ones follow
				// with id -1.
				buffer[i] = buildBundleNode(b, b.index);
			}
		}
		int count = nbRes;
		int nbBundles = bundles != null ? bundles.length : 0;
		//and now those which are not resolved
		int i = nbBundles;
		while (--i >= 0) {
			if (!bundles[i].isValid()) {
				buffer[count++] = buildBundleNode(bundles[i], -1);	// unbound
			}
		}
		//compress buffer
		XmlElement[] allBundles = new XmlElement[count];
		System.arraycopy(buffer, 0, allBundles, 0, count);

		XmlAttribute[] atts = new XmlAttribute[]{XmlFactory.attribute(NB_RESOLVED_BUNDLES, nbRes)};
		XmlElement rootNode = XmlFactory.element(BUNDLE_GROUP, atts);
		rootNode.children = allBundles;

		//output file
		try {
			context.getInformationWriter().writeStackGroupBundles(rootNode);
		}
		catch (Exception e) {
			context.reporter.report(new ClassFormatErrors().cannotWrite(BUNDLE_GROUP));
		}
	}

	public final static char[] BUNDLE_GROUP = "bundle_group".toCharArray();
	public final static char[] NB_RESOLVED_BUNDLES = "nbResolvedBundles".toCharArray();

	public final static char[] BUNDLE = "bundle".toCharArray();
	public final static char[] ID = "id".toCharArray();
	public final static char[] LOCATION = "location".toCharArray();
	public final static char[] VERSION = "version".toCharArray();
	public final static char[] JAR = "jar".toCharArray();
	public final static char[] RESOLVED = "resolved".toCharArray();
	public final static char[] ACTIVATOR = "activator".toCharArray();
	public final static char[] CLASSPATH = "classpath".toCharArray();
	public final static char[] IMPORTS = "imports".toCharArray();
	public final static char[] NB = "nb".toCharArray();
	public final static char[] IMPORT = "import".toCharArray();
	public final static char[] BUNDLE_ID = "bundleId".toCharArray();
	public final static char[] NAME = "name".toCharArray();
	public final static char[] MIN_VERSION = "min_version".toCharArray();
	public final static char[] WIRED = "wired".toCharArray();
	public final static char[] EXPORT_VERSION = "version".toCharArray();
	public final static char[] EXPORT = "export".toCharArray();
	public final static char[] EXPORTS = "exports".toCharArray();
	public final static char[] PROVIDER = "provider".toCharArray();

	private XmlElement buildImportNode(Import imp) {
		Export exporter = imp.exporter;
		XmlAttribute[] atts = new XmlAttribute[]{
			XmlFactory.attribute(NAME, new String(imp.name)),
			XmlFactory.attribute(MIN_VERSION, imp.version.toString()),
			XmlFactory.attribute(WIRED, exporter == null ? 0 : 1)
		};
		XmlElement importNode = XmlFactory.element(IMPORT, atts);

		if (exporter != null) {
			atts = new XmlAttribute[]{
				XmlFactory.attribute(BUNDLE_ID, exporter.bundle.index),
				XmlFactory.attribute(NAME, new String(exporter.name)),
				XmlFactory.attribute(EXPORT_VERSION, exporter.version.toString())
			};
			XmlElement exportNode = XmlFactory.element(PROVIDER, atts);
			importNode.children = new XmlElement[]{exportNode};
		}

		return importNode;
	}

	private XmlElement buildExportNode(Export exp) {
		XmlAttribute[] atts = new XmlAttribute[]{
			XmlFactory.attribute(NAME, new String(exp.name)),
			XmlFactory.attribute(EXPORT_VERSION, exp.version.toString())
		};
		return XmlFactory.element(EXPORT, atts);
	}

	/**
	 * Orders the resolved bundles by start level and writes their storage to the given file.
	 */
	public boolean resolveAgainst(String platformFile) {

		if (resolvedBundles == null) {
			return false;
		}

		StartLevelConfig startLevelConfig = new StartLevelConfig(resolvedBundles, context.reporter);
		// The start-level order replaces the resolved order only when start levels load
		// successfully.
		if (startLevelConfig.loadStartLevels(context.options.startLevelPath)) {
			resolvedBundles = startLevelConfig.orderBundles();
		}

		BundleStorageWriter storage = new BundleStorageWriter(resolvedBundles);

		BuildConfig config = context.getBuildConfig();
		for (int i = 0, length = resolvedBundles.length; i < length; i++) {
			Bundle bundle = resolvedBundles[i];
			// Names and dependencies are computed for every bundle before any is stored, because
			// storage refers to other bundles by their final position i.
			bundle.initInternedName(i, config);
			bundle.computeDependencies();
		}

		for (int i = 0, length = resolvedBundles.length; i < length; i++) {
			Bundle bundle = resolvedBundles[i];
			storage.addBundle(bundle, loaderFor(bundle));
		}

		storage.addDependencyArrays();
		return storage.writeStorage(platformFile);
	}
}
