/*
 * Runs the whole analysis on manifests of bundles and checks the results: which loader each class
 * comes through, warnings for imports that no bundle exports, how start levels order the resolved
 * bundles, the storage file, nested jars and an empty boot delegation property. Each test compiles
 * its sources with TestPrograms, jars single packages, writes the manifest and calls Main.run with
 * all output captured in out.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.bundle.model.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleTest {

	/**
	 * MAIN calls into UTIL's package, so a bundle holding MAIN must import the package that a
	 * bundle holding UTIL exports.
	 */
	static final String UTIL = "package com.acme.core; public class Util { public static int twice(int x) { return x * 2; } }";
	static final String MAIN = "package com.acme.app; public class Main { public static int start() { return com.acme.core.Util.twice(3); } }";
	static final String DEEP = "package com.acme.inner; public class Deep { public int depth = 2; }";

	@TempDir
	Path dir;

	/**
	 * Assertions compare the whole captured text, which works because JUnit makes a new test
	 * instance, and so a fresh buffer, for each test.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Jars the classes of one package with its directory entry, which the export check looks for. */
	static Path jar(Path classes, String pkg, Path jar) throws IOException {
		// The walk starts at the package directory itself, so a jar gets that directory's entry
		// and its files but no entries for the parent directories.
		try (JarOutputStream o = new JarOutputStream(Files.newOutputStream(jar));
				Stream<Path> walk = Files.walk(classes.resolve(pkg))) {
			// Sorted paths put each directory before its contents, so the directory entry precedes
			// its class files.
			for (Path file : (Iterable<Path>) walk.sorted()::iterator) {
				// Entry names are relative to classes and always use forward slashes, including on
				// Windows.
				String name = classes.relativize(file).toString().replace('\\', '/');
				o.putNextEntry(new JarEntry(Files.isDirectory(file) ? name + "/" : name));
				if (!Files.isDirectory(file)) {
					Files.copy(file, o);
				}
				o.closeEntry();
			}
		}
		return jar;
	}

	static String bundle(String location, Path jar, String classPath, String activator, String packages) {
		// The classpath attribute is the jar path followed by classPath, so a classPath of
		// pathSeparator + "lib/inner.jar" adds a nested entry. The activator attribute is left out
		// when activator is null.
		return "<bundle location='" + location + "' bundleJar='" + jar + "' classpath='" + jar + classPath
				+ "'" + (activator == null ? "" : " activator='" + activator + "'") + ">" + packages + "</bundle>\n";
	}

	AnalysisContext run(String bundles, String... more) throws IOException {
		Path manifest = Files.writeString(dir.resolve("manifest.xml"), "<manifest>\n" + bundles + "</manifest>\n");
		String[] args = {"--classpath", TestPrograms.STUBS.toString(), "--manifest", manifest.toString()};
		// The extra arguments go after the four base arguments, in the order given.
		args = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, args, 4, more.length);
		return Main.run(args, new PrintStream(out, true));
	}

	static Bundle bundle(AnalysisContext context, String location) {
		for (Bundle b : context.bundleRegistry.bundles) {
			if (b.location.equals(location)) {
				return b;
			}
		}
		// Fails the test with the location that was looked for.
		throw new AssertionError(location);
	}

	@Test
	void importerClassesLoadThroughTheExportersLoader() throws Exception {
		// Start is in the default package, so no bundle holds it.
		Path classes = TestPrograms.compile(dir, UTIL, MAIN, "public class Start { public static void main(String[] a) { com.acme.core.Util.twice(1); } }");
		// Puts app at level 1 and core at level 2.
		Path levels = Files.writeString(dir.resolve("levels.properties"),
				"org.osgi.framework.startLevel.1=app\norg.osgi.framework.startLevel.2=core\n");
		AnalysisContext context = run(
				bundle("core", jar(classes, "com/acme/core", dir.resolve("core.jar")), "", null,
						"<exports><package name='com.acme.core' version='1.2'/></exports>")
				+ bundle("app", jar(classes, "com/acme/app", dir.resolve("app.jar")), "", "com.acme.app.Main",
						"<imports><package name='com.acme.core' version='1.0'/></imports>"),
				"--start-levels", levels.toString(), "--storage", dir.resolve("storage.xml").toString(),
				// an entry class of the default package, and the engine over the bundles' classes
				"--classpath", TestPrograms.STUBS + File.pathSeparator + classes, "--main", "Start", "--no-image");
		// Passing the output as the message shows every report when the assertion fails.
		assertFalse(context.reporter.hasErrors(), out.toString());
		// the entry class uses the core bundle's class through the boot loader
		assertEquals("1 : warning 405\n\tBundle [core] is used from main(). It should never been uninstalled.\n",
				out.toString().replace("\r", ""));
		Bundle core = bundle(context, "core"), app = bundle(context, "app");
		// Main comes through app's loader and Util through core's, even though app imports Util's
		// package.
		assertSame(context.bundleRegistry.loaderFor(app), LinkTest.find(context, "com/acme/app/Main").loader);
		assertSame(context.bundleRegistry.loaderFor(core), LinkTest.find(context, "com/acme/core/Util").loader);
		assertSame(context.bootLoader, LinkTest.find(context, "java/lang/Object").loader);
		// the start levels order the resolved bundles
		assertArrayEquals(new Bundle[] {app, core}, context.bundleRegistry.resolvedBundles);
		assertEquals(2, core.startLevel);
		// the storage lists both bundles by id, with their start levels
		String storage = Files.readString(dir.resolve("storage.xml")).replaceAll("\\s+", " ");
		int app1 = storage.indexOf("&quot;app&quot;"), level1 = storage.indexOf("\"startLevel\" value=\"1\"");
		int core2 = storage.indexOf("&quot;core&quot;"), level2 = storage.indexOf("\"startLevel\" value=\"2\"");
		// The positions must rise in this order: app, level 1, core, level 2.
		assertTrue(0 < app1 && app1 < level1 && level1 < core2 && core2 < level2, storage);
		assertTrue(storage.contains("length=\"2\"> &quot;_$B1&quot; &quot;_$B2&quot; </array>"), storage);
	}

	@Test
	void aBundleWhoseImportNoOneExportsIsReportedAndLeftUnresolved() throws Exception {
		Path classes = TestPrograms.compile(dir, UTIL);
		// Nothing exports com.nobody, and the import gives no version.
		AnalysisContext context = run(bundle("lonely", jar(classes, "com/acme/core", dir.resolve("lonely.jar")), "", null,
				"<imports><package name='com.nobody'/></imports>"));
		assertFalse(context.reporter.hasErrors(), out.toString());
		// The two warnings are numbered in report order: first the import with no matching export,
		// then the failed resolution. Neither makes hasErrors true.
		assertEquals("1 : warning 407\n\tNo export matches imported package [com/nobody] of bundle [lonely].\n"
				+ "2 : warning 403\n\tBundle[lonely-V0.0.0] resolution failed. This bundle will be ignored (see information file for more details)\n",
				out.toString().replace("\r", ""));
		assertFalse(bundle(context, "lonely").isValid());
		assertEquals(0, context.bundleRegistry.resolvedBundles.length);
	}

	@Test
	void aStartLevelWhoseBundlesAllFailToResolveLeavesTheOthersAtLevelOne() throws Exception {
		Path classes = TestPrograms.compile(dir, UTIL);
		// Only lonely is listed, at level 2, and core is not named at all.
		Path levels = Files.writeString(dir.resolve("levels.properties"),
				"org.osgi.framework.startLevel.2=lonely\n");
		AnalysisContext context = run(bundle("core", jar(classes, "com/acme/core", dir.resolve("core.jar")), "", null, "")
				+ bundle("lonely", jar(classes, "com/acme/core", dir.resolve("lonely.jar")), "", null,
						"<imports><package name='com.nobody'/></imports>"),
				"--start-levels", levels.toString(), "--storage", dir.resolve("storage.xml").toString(), "--verbose");
		assertFalse(context.reporter.hasErrors(), out.toString());
		// The run passes --verbose, and the test expects the output to note that the level-2
		// bundle is not resolved.
		assertTrue(out.toString().contains("Bundle [lonely] in startLevel list n° [2] is not a resolved bundle."), out.toString());
		assertArrayEquals(new Bundle[] {bundle(context, "core")}, context.bundleRegistry.resolvedBundles);
		// core is unlisted and stays at level 1, which is also what the storage records.
		assertEquals(1, bundle(context, "core").startLevel);
		assertTrue(Files.readString(dir.resolve("storage.xml")).contains("\"startLevel\" value=\"1\""));
	}

	@Test
	void aClassInAJarNestedInABundleJarLoads() throws Exception {
		Path nest = dir.resolve("nest");
		// inner.jar is built under nest/lib, and the whole nest directory is then jarred, so
		// nest.jar contains lib/inner.jar.
		TestPrograms.jar(TestPrograms.compile(dir, DEEP), nest.resolve("lib/inner.jar"));
		AnalysisContext context = run(bundle("nest", TestPrograms.jar(nest, dir.resolve("nest.jar")),
				File.pathSeparator + "lib/inner.jar", "com.acme.inner.Deep", ""));
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertSame(context.bundleRegistry.loaderFor(bundle(context, "nest")), LinkTest.find(context, "com/acme/inner/Deep").loader);
	}

	@Test
	void anEmptyBootDelegationPropertyDelegatesNoOtherPackage() throws Exception {
		Path classes = TestPrograms.compile(dir, UTIL);
		// The property is given with an empty value, and Util must still come through core's
		// loader.
		AnalysisContext context = run(bundle("core", jar(classes, "com/acme/core", dir.resolve("core.jar")), "",
				"com.acme.core.Util", ""), "--property", "org.osgi.framework.bootdelegation=");
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertSame(context.bundleRegistry.loaderFor(bundle(context, "core")), LinkTest.find(context, "com/acme/core/Util").loader);
	}
}
