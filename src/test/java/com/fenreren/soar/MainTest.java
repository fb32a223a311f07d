/*
 * Runs Main with a bundle manifest written to the temporary directory and checks what it prints.
 * Under --trace it prints the parsed bundles; a bad bundle version and bad options give numbered
 * errors. manifest replaces VERSION in the template, so the same text gives both a valid file and
 * an invalid one.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	static final String MANIFEST = "<manifest>\n"
			+ " <bundle location='core' bundleJar='core.jar' classpath='.' version='1.2'>\n"
			+ "  <exports><package name='com.acme.core' version='1.2.3'/></exports>\n"
			+ " </bundle>\n"
			+ " <bundle location='app' bundleJar='app.jar' classpath='.' version='VERSION'>\n"
			+ "  <imports><package name='com.acme.core' version='1.0'/></imports>\n"
			+ " </bundle>\n"
			+ "</manifest>\n";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnalysisContext run(String... args) {
		return Main.run(args, new PrintStream(out, true));
	}

	String manifest(String version) throws Exception {
		Path file = dir.resolve("manifest.xml");
		Files.writeString(file, MANIFEST.replace("VERSION", version));
		return file.toString();
	}

	@Test
	void parsesEveryBundleOfTheManifest() throws Exception {
		AnalysisContext context = run("--trace", "--manifest", manifest("2.0"));
		assertFalse(context.reporter.hasErrors(), out.toString());
		String[] lines = out.toString().split("\\R");
		// Versions are printed in three parts, 2.0 as 2.0.0, and app is printed before core even
		// though it comes second in the file.
		assertEquals("Bundle[app-V2.0.0][][valid import com/acme/core-V1.0.0]", lines[0]);
		assertEquals("Bundle[core-V1.2.0][ export com/acme/core-V1.2.3-invalid][]", lines[1]);
	}

	@Test
	void badBundleVersionPrintsItsNumberedError() throws Exception {
		String path = manifest("2.x");
		// 2.x is not a valid version, so the run reports error 401, naming the value and the file.
		assertTrue(run("--manifest", path).reporter.hasErrors());
		assertEquals("1 : error 401\n\tInvalid version format [2.x] in file [" + path + "]\n",
				out.toString().replace("\r", ""));
	}

	@Test
	void optionErrorsPrintTheirMessages() {
		// One run holds three faults: an unknown option, a manifest path that doesn't exist, and a
		// final --manifest with no value. They are numbered 1 to 3 in that order.
		assertTrue(run("--bogus", "--manifest", dir.resolve("none.xml").toString(), "--manifest").reporter.hasErrors());
		assertEquals("1 : error 1\n\tUnknown option \"--bogus\".\n"
				+ "2 : error 4\n\tIn \"--manifest\" soar option, \"" + dir.resolve("none.xml") + "\"  doesn't exist.\n"
				+ "3 : error 3\n\tMissing \"--manifest\" Soar option(s).\n", out.toString().replace("\r", ""));
	}
}
