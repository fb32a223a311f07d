/*
 * Runs the linker's command-line entry on one compiled program, Calc, with an FNI description
 * file, a native header directory or stack group files, and checks the errors and trace lines
 * printed to a captured stream. Each test writes its input files into the temporary directory
 * through file, then calls run. run compiles Calc on each call and appends the test's options
 * after the fixed classpath and main-class arguments. All output of a test collects in the one
 * buffer out, so assertions search its whole text.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FNI description file, the native header and the stack groups, through the start. */
class NativeInterfaceTest {

	/**
	 * The program being linked: add is its only native method, taking an int, a long and a
	 * reference, and main calls both work and add, so twice, work and add are all reached from
	 * main.
	 */
	static final String CALC = "package app; public class Calc {\n"
			+ " static int total; public int value;\n"
			+ " static native int add(int a, long b, Object o);\n"
			+ " static int twice(int x) { return x * 2; }\n"
			+ " static void work() { total = twice(3); }\n"
			+ " public static void main(String[] args) { work(); total = add(1, 2L, null); }\n}";

	@TempDir
	Path dir;

	/**
	 * Receives everything Main.run prints through a PrintStream created with autoflush, and is
	 * read only after run returns.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnalysisContext run(String... options) throws Exception {
		// The stubs jar comes before the compiled classes directory, joined with the platform's
		// path separator.
		String path = TestPrograms.STUBS + File.pathSeparator + TestPrograms.compile(dir, CALC);
		String[] args = {"--classpath", path, "--main", "app.Calc"};
		// Grows the four fixed arguments by the option count and copies the options in from slot
		// 4, so options {"--fni", f, "--trace"} make args seven strings ending in those three.
		args = Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, args, 4, options.length);
		return Main.run(args, new PrintStream(out, true));
	}

	/**
	 * Writes the text as UTF-8 to a file of that name in the temporary directory, replacing any
	 * earlier one, and returns its path string for use as an option value.
	 */
	String file(String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Test
	void aMatchingDescriptionLoadsItsLinks() throws Exception {
		// One entry of each kind the summary line counts; the invokestatic names the class with
		// dots while the others use slashes, and the instance field sits inside a type element
		// with index -1.
		String fni = file("ok.fni", "<fni>\n"
				+ " <invokestatic class=\"app.Calc\" name=\"twice\" descriptor=\"(I)I\" index=\"2\"/>\n"
				+ " <methods class=\"app/Calc\"><link name=\"work\" descriptor=\"()V\" type=\"1\" index=\"0\"/></methods>\n"
				+ " <instanceof class=\"app/Calc\" index=\"4\"/>\n"
				+ " <field class=\"app/Calc\" name=\"total\" descriptor=\"I\" index=\"6\" size=\"4\"/>\n"
				+ " <type class=\"app/Calc\"><field name=\"value\" descriptor=\"I\" index=\"-1\" size=\"4\"/></type>\n"
				+ " <long value=\"123\" index=\"8\"/>\n</fni>");
		AnalysisContext context = run("--fni", fni, "--trace");
		assertFalse(context.reporter.hasErrors(), out.toString());
		// The summary is prefixed by the file path, and the count of arrays is zero because the
		// description has no array entry.
		assertTrue(out.toString().contains(fni + ": 1 invocations, 1 method links, 1 classes, 0 arrays, "
				+ "1 static fields, 1 instance fields, 1 long constants"), out.toString());
	}

	@Test
	void aDescriptionNamingAMissingMethodPrintsThatError() throws Exception {
		// Calc has twice and work but no method named missing with descriptor ()V, so loading must
		// fail with error 50 naming it in slash form.
		String fni = file("bad.fni", "<fni><invokestatic class=\"app/Calc\" name=\"missing\" descriptor=\"()V\" index=\"1\"/></fni>");
		AnalysisContext context = run("--fni", fni);
		assertTrue(context.reporter.hasErrors());
		assertTrue(out.toString().contains("error 50\n\tNo such method app/Calc.missing()V referenced by FNI Data file."), out.toString());
	}

	@Test
	void aFieldOfAnotherSizePrintsItsFniMessage() throws Exception {
		// The same static field as in the matching description, but with size 2 where that test
		// gives the int field size 4.
		String fni = file("size.fni", "<fni><field class=\"app/Calc\" name=\"total\" descriptor=\"I\" index=\"6\" size=\"2\"/></fni>");
		assertTrue(run("--fni", fni).reporter.hasErrors());
		assertTrue(out.toString().contains("error 352\n\tFNI incompatibility : field total in type app.Calc"), out.toString());
	}

	@Test
	void theHeaderListsTheNativeMethodWithItsArgumentEncoding() throws Exception {
		// The header directory is not created beforehand; the test reads sni_intern.h from it
		// after the run.
		Path headers = dir.resolve("headers");
		AnalysisContext context = run("--header", headers.toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		String header = new String(Files.readAllBytes(headers.resolve("sni_intern.h")), StandardCharsets.UTF_8);
		// three arguments, 3 bits each from the first: int 1, long 2, reference 0 = 1 + 2 * 8 = 17
		assertTrue(header.matches("(?s).*#define Java_app_Calc_add \\w+_Calc_method_add_I_J_Ljava_lang_Object_I,3,17ll\\R"
				+ "extern JavaMethodRef \\w+_Calc_method_add_I_J_Ljava_lang_Object_I ;.*"), header);
		// twice is an ordinary Java method, so the header must not name it.
		assertFalse(header.contains("twice"), header);
	}

	@Test
	void aStackGroupFilePutsItsMethodsInAGroup() throws Exception {
		// work and twice go into one group, workers, marked single; main is left out so its status
		// line gives the contrast.
		String groups = file("groups.xml", "<stackGroups>\n <stackGroup name=\"workers\" single=\"true\">\n"
				+ "  <method name=\"app.Calc.work()void\"/>\n  <method name=\"app.Calc.twice(int)int\"/>\n"
				+ " </stackGroup>\n</stackGroups>");
		AnalysisContext context = run("--stack-groups", groups, "--no-image", "--trace");
		assertFalse(context.reporter.hasErrors(), out.toString());
		String text = out.toString();
		// Grouped methods must print status 208 and the ungrouped main 207, each named in slash
		// form with its descriptor.
		assertTrue(text.contains("stack group status 208: app/Calc.work()V"), text);
		assertTrue(text.contains("stack group status 208: app/Calc.twice(I)I"), text);
		assertTrue(text.contains("stack group status 207: app/Calc.main([Ljava/lang/String;)V"), text);
	}

	@Test
	void theTargetsStackGroupFileAddsItsGroups() throws Exception {
		// Only work is in the command-line group file; the target file is the one that lists
		// twice.
		String groups = file("groups.xml", "<stackGroups><stackGroup name=\"workers\"><method name=\"app.Calc.work()void\"/></stackGroup></stackGroups>");
		String target = file("target.xml", "<stackGroups><stackGroup name=\"target\"><method name=\"app.Calc.twice(int)int\"/></stackGroup></stackGroups>");
		AnalysisContext context = run("--stack-groups", groups, "--no-image", "--trace");
		// the engine's groups of a target that has its own stack group file
		context.platform.stackGroupDefinition = target;
		// Building the groups again by hand after run reads the target file set just above; its
		// lines are appended to out after those of the first run, and stop is called on the
		// result.
		context.factory.createStackGroups(context.engine).stop();
		assertFalse(context.reporter.hasErrors(), out.toString());
		String text = out.toString();
		assertTrue(text.contains("stack group status 208: app/Calc.twice(I)I"), text);
		assertTrue(text.contains("stack group status 208: app/Calc.work()V"), text);
	}

	@Test
	void aMethodOfTwoGroupsIsInNone() throws Exception {
		// work is listed in both group a and group b.
		String groups = file("two.xml", "<stackGroups>\n <stackGroup name=\"a\"><method name=\"app.Calc.work()void\"/></stackGroup>\n"
				+ " <stackGroup name=\"b\"><method name=\"app.Calc.work()void\"/></stackGroup>\n</stackGroups>");
		AnalysisContext context = run("--stack-groups", groups, "--no-image", "--trace");
		assertTrue(context.reporter.hasErrors());
		assertTrue(out.toString().contains("method app.Calc.work()void is a member of more than one group"), out.toString());
		// After the duplicate, work must get the same 207 status line that the ungrouped main gets
		// in the single-group test, not 208.
		assertTrue(out.toString().contains("stack group status 207: app/Calc.work()V"), out.toString());
	}

	@Test
	void aConflictingSingleIsReported() throws Exception {
		String groups = file("conflict.xml", "<stackGroups>\n <stackGroup name=\"workers\" single=\"true\"/>\n"
				+ " <stackGroup name=\"workers\" single=\"false\"/>\n</stackGroups>");
		AnalysisContext context = run("--stack-groups", groups, "--no-image");
		assertTrue(context.reporter.hasErrors());
		assertTrue(out.toString().contains("error 21 [conflict.xml]\n\tError when parsing line 2"), out.toString());
		assertTrue(out.toString().contains("single attribute of stack group workers differs from its declaration at "
				+ groups + ":3"), out.toString());
	}
}
