/*
 * Links a small program whose main makes a Square, calls area through the Shape interface and
 * calls sum, then checks the units of the image file that the link writes. Each test calls link
 * first. link compiles the program into the temporary directory and runs Main with the class path,
 * the entry class and the image path, then adds the test's own options; messages go to out. units
 * reads the unit names back from app.image, so it works only after link has written that file.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

	static final String PROGRAM = "package app; public class Square implements Shape {\n"
			+ " int side; public Square(int side) { this.side = side; }\n"
			+ " public int area() { return side * side; }\n"
			+ " static int sum(int a, int b) { int c = a + b; int d = c * 2; return d; }\n"
			+ " static int unused(int a) { return a; }\n"
			+ " public static void main(String[] args) { Shape s = new Square(2); sum(s.area(), 1); }\n}";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * The test's options come after the default ones, so an option given again, such as --image,
	 * appears later in the argument list.
	 */
	AnalysisContext link(String... options) throws Exception {
		Path classes = TestPrograms.compile(dir, LinkTest.SHAPE, PROGRAM);
		List<String> args = new ArrayList<String>(List.of("--classpath", TestPrograms.STUBS + File.pathSeparator + classes,
				"--main", "app.Square", "--image", dir.resolve("app.image").toString()));
		args.addAll(List.of(options));
		return Main.run(args.toArray(new String[0]), new PrintStream(out, true));
	}

	/** The names of the units of the image file. */
	List<String> units() throws Exception {
		List<String> names = new ArrayList<String>();
		// Each unit is laid out as a byte, an int length with that many UTF-8 name bytes, an
		// int-sized block, and an int count of 8-byte entries. Only the name is kept; the rest is
		// skipped.
		try (DataInputStream in = new DataInputStream(Files.newInputStream(dir.resolve("app.image")))) {
			in.readInt();
			// The file's first int is read and ignored; the second is the unit count, and the loop
			// counts it down to zero.
			for (int n = in.readInt(); --n >= 0;) {
				in.readByte();
				byte[] name = new byte[in.readInt()];
				in.readFully(name);
				names.add(new String(name, "UTF-8"));
				in.skipBytes(in.readInt());
				in.skipBytes(8 * in.readInt());
			}
		}
		return names;
	}

	@Test
	void imageHoldsTheTypesAndTheMethodsTheWalkSelects() throws Exception {
		AnalysisContext context = link("--log", "2");
		assertFalse(context.reporter.hasErrors(), out.toString());
		List<String> units = units();
		// Besides the units for methods, the image holds units named types and strings.
		assertTrue(units.contains("types") && units.contains("strings"), units.toString());
		assertTrue(units.contains("_java_systemLapp_Square_method_main_ALjava_lang_String_V"), units.toString());
		// the interface call reaches the implementation
		assertTrue(units.contains("_java_systemLapp_Square_method_area_I"), units.toString());
		// main never calls unused, so unused gets no unit.
		assertFalse(units.contains("_java_systemLapp_Square_method_unused_I_I"), units.toString());
		// With --log 2 the link prints a line that counts the generated types.
		assertTrue(out.toString().contains(" types generated"), out.toString());
	}

	@Test
	void keepingEveryClassKeepsEveryMethod() throws Exception {
		assertFalse(link("--keep-all").reporter.hasErrors(), out.toString());
		List<String> units = units();
		assertTrue(units.contains("_java_systemLapp_Square_method_unused_I_I"));
		// each method once, though every visit of a class visits its methods
		assertEquals(new java.util.HashSet<String>(units).size(), units.size());
	}

	@Test
	void anImageThatCannotBeWrittenIsAnError() throws Exception {
		// The directory named missing is never created, so the write fails. The expected message
		// names this path, so this later --image is the one that is used.
		String image = dir.resolve("missing").resolve("app.image").toString();
		assertTrue(link("--image", image).reporter.hasErrors(), out.toString());
		assertEquals("1 : error 14\n\tInput/output error when writing " + image + ".\n", out.toString().replace("\r", ""));
	}

	@Test
	void aMethodOverTheLocalsLimitIsReported() throws Exception {
		link("--max-locals", "4");
		// sum needs four local slots (a, b, c, d), more than any other method here, so it is the
		// only method reported at a limit of 4.
		assertEquals("1 : error 151\n\tMax locals reached in method app/Square.sum(II)I.\n", out.toString().replace("\r", ""));
	}
}
