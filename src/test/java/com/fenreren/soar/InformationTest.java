/*
 * Links programs with --info and parses the XML information file that the link writes, then
 * compares its sections with the state of the returned context. The selected types are compared
 * with the layout builder's keys, and the selected methods with the main unit. The interned
 * strings are compared with the visited symbols of the class pool. The entry point's stack size
 * and cyclic methods are checked against the calls the programs make. link compiles Counter with
 * the Shape interface; the other tests compile their own programs. values reads one attribute from
 * every tagged element in a section.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.NamedSymbol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class InformationTest {

	/**
	 * fact calls itself and nothing calls unused; these give the cyclic method and the left-out
	 * method that the first test expects.
	 */
	static final String PROGRAM = "package app; public class Counter implements Shape {\n"
			+ " static final String NAME = \"a<b&c\"; int side; public Counter(int side) { this.side = side; }\n"
			+ " public int area() { return side * side; }\n"
			+ " static int fact(int n) { return n <= 1 ? 1 : n * fact(n - 1); }\n"
			+ " static int unused(int a) { return a; }\n"
			+ " public static void main(String[] args) { Shape s = new Counter(2); fact(s.area()); }\n}";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnalysisContext link(Path info) throws Exception {
		Path classes = TestPrograms.compile(dir, LinkTest.SHAPE, PROGRAM);
		return Main.run(new String[] {"--classpath", TestPrograms.STUBS + File.pathSeparator + classes, "--main", "app.Counter",
				"--image", dir.resolve("app.image").toString(), "--info", info.toString()}, new PrintStream(out, true));
	}

	/** The values of the attribute of every element with the tag under the section's element. */
	static Set<String> values(Element root, String section, String tag, String attribute) {
		// Only the first element with the section tag is searched. The values go into a TreeSet,
		// so order and repeats in the file don't matter when the sets are compared.
		Element element = (Element) root.getElementsByTagName(section).item(0);
		NodeList list = element.getElementsByTagName(tag);
		Set<String> values = new TreeSet<String>();
		for (int i = list.getLength(); --i >= 0;) {
			values.add(((Element) list.item(i)).getAttribute(attribute));
		}
		return values;
	}

	@Test
	void theInformationFileListsWhatTheImageHolds() throws Exception {
		Path info = dir.resolve("info.xml");
		AnalysisContext context = link(info);
		assertFalse(context.reporter.hasErrors(), out.toString());
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(info.toFile()).getDocumentElement();
		assertEquals("soar_information", root.getTagName());

		Set<String> types = values(root, "selected_type", "type", "descriptor");
		Set<String> expected = new TreeSet<String>();
		for (int i = context.engine.layoutBuilder.keyCount; i >= 0; i--) {
			expected.add(context.engine.layoutBuilder.keys[i].toString());
		}
		assertEquals(expected, types);
		assertTrue(types.containsAll(List.of("app/Counter", "app/Shape", "java/lang/Object")), types.toString());

		Set<String> methods = values(root, "selected_methods", "method", "descriptor");
		expected.clear();
		// Each method of the main unit, up to lastIndex, is described in the same form as the
		// file's descriptor attribute.
		for (int i = context.engine.mainUnit.lastIndex; i >= 0; i--) {
			expected.add(context.engine.mainUnit.methods[i].describe());
		}
		assertEquals(expected, methods);
		assertTrue(methods.containsAll(List.of("app/Counter.main([Ljava/lang/String;)V", "app/Counter.area()I", "app/Counter.fact(I)I")),
				methods.toString());
		assertFalse(methods.contains("app/Counter.unused(I)I"), methods.toString());
		// main's thread runs main, then area or fact, which calls itself: a cycle
		Element entry = (Element) root.getElementsByTagName("entrypoint").item(0);
		assertEquals("app/Counter.main([Ljava/lang/String;)V", entry.getAttribute("descriptor"));
		// The entry point's stack size covers the whole thread that runs main, so it is larger
		// than what main alone needs.
		assertTrue(Integer.parseInt(entry.getAttribute("stacksize")) > context.stackSizeOf(context.entryPoint));
		assertEquals(Set.of("app/Counter.fact(I)I"), values(root, "entrypoint", "cyclicmethod", "descriptor"));

		// The strings are listed one per line in the element's text. Trimming, then splitting on a
		// newline together with the spaces around it, gives one entry per string.
		List<String> strings = new ArrayList<String>(Arrays.asList(
				root.getElementsByTagName("selected_internString").item(0).getTextContent().trim().split("\\s*\n\\s*")));
		List<String> visited = new ArrayList<String>();
		// A class pool symbol counts as selected when its visited flag is set, and the set of
		// their names must equal the listed strings.
		for (Object s : context.classPool.table.values()) {
			if (((NamedSymbol) s).visited) {
				visited.add(new String(((NamedSymbol) s).name));
			}
		}
		assertEquals(new TreeSet<String>(visited), new TreeSet<String>(strings));
		assertTrue(strings.contains("app/Counter"), strings.toString());
	}

	@Test
	void theStringsTheSelectedCodeLoadsAreSelected() throws Exception {
		// main and Util.say each store a literal. never is not reached from main, so its string
		// must be the only one missing.
		Path classes = TestPrograms.compile(dir, "public class Main { static String last; public static void main(String[] a) { last = \"hello-main\"; Util.say(); } }\n"
				+ "class Util { static void say() { Main.last = \"from-util\"; } static void never() { Main.last = \"never-used\"; } }");
		Path info = dir.resolve("o.xml");
		AnalysisContext context = Main.run(new String[] {"--classpath", TestPrograms.STUBS + File.pathSeparator + classes, "--main", "Main",
				"--image", dir.resolve("o.image").toString(), "--info", info.toString()}, new PrintStream(out, true));
		assertFalse(context.reporter.hasErrors(), out.toString());
		String strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(info.toFile())
				.getElementsByTagName("selected_internString").item(0).getTextContent();
		assertTrue(strings.contains("hello-main") && strings.contains("from-util"), strings);
		assertFalse(strings.contains("never-used"), strings);
	}

	@Test
	void aCallCountsTheMethodsOfSubtypesAndImplementationsOnly() throws Exception {
		// Two call chains end in deep: main through B.go, and main through Job.run, which can only
		// reach Impl.run. x1 and x2 call go only on an A.
		Path classes = TestPrograms.compile(dir, "public class Main { public static void main(String[] a) { x1(new A()); new B().go(2); Job j = new Impl(); j.run(2); }\n"
				+ " static int x1(A a) { return x2(a) + 1; } static int x2(A a) { return a.go(3) + 1; } }\n"
				+ "class A { int go(int x) { return x + 1; } }\nclass B { int go(int x) { return Impl.deep(x, x, x, x, x); } }\ninterface Job { int run(int x); }\n"
				+ "class Impl implements Job { public int run(int x) { int y = x; return deep(y, x, x, x, x); }\n"
				+ " static int deep(int a, int b, int c, int d, int e) { long l = a; long m = b; long k = c; return (int) (l + m + k + d + e); } }");
		Path info = dir.resolve("s.xml");
		// --no-image skips the image, so only the information file is written.
		Main.run(new String[] {"--classpath", TestPrograms.STUBS + File.pathSeparator + classes, "--main", "Main", "--no-image", "--info", info.toString()},
				new PrintStream(out, true));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(info.toFile()).getDocumentElement();
		int deepest = 0;
		NodeList methods = root.getElementsByTagName("method");
		// The expected stack size of the entry point is the sum of the stack sizes of the three
		// methods on the chain main, Impl.run, deep.
		for (int i = methods.getLength(); --i >= 0;) {
			if (List.of("Main.main([Ljava/lang/String;)V", "Impl.run(I)I", "Impl.deep(IIIII)I").contains(((Element) methods.item(i)).getAttribute("descriptor"))) {
				deepest += Integer.parseInt(((Element) methods.item(i)).getAttribute("stacksize"));
			}
		}
		// main, Impl.run through the interface, deep: x2's call of A.go reaches neither B.go nor Impl.run
		assertEquals(String.valueOf(deepest), ((Element) root.getElementsByTagName("entrypoint").item(0)).getAttribute("stacksize"), out.toString());
	}

	@Test
	void anUnwritablePathIsReported() throws Exception {
		// info.xml is resolved under a regular file, so its parent is not a directory and writing
		// it fails with error 14.
		Path file = Files.createFile(dir.resolve("file"));
		Path info = file.resolve("info.xml");
		AnalysisContext context = link(info);
		assertTrue(context.reporter.hasErrors());
		assertTrue(out.toString().replace("\r", "").contains("error 14\n\tInput/output error when writing " + info + ".\n"), out.toString());
	}
}
