/*
 * Compiles a source with javac and -g against the stubs, links it into an image file, then reads
 * the image back to find the unit named debug. The tests check which names that unit holds, that
 * the header index comes from the number in the image name, that no debug unit appears without
 * --debug-info, and that an oversized record is reported as error 30.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugSectionTest {

	static final String COUNTER = "package app; public class Counter {\n"
			+ " static int total(int limit) { int sum = 0; for (int step = 0; step < limit; step++) { sum += step; } return sum; }\n"
			+ " public static void main(String[] args) { total(3); }\n}";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Compiles the program with its local variable tables (-g) and links it into app.image. */
	AnalysisContext link(String source, String main, String... options) throws Exception {
		// The source path follows the main class name: app.Counter becomes app/Counter.java under
		// dir.
		Path src = dir.resolve(main.replace('.', '/') + ".java");
		Files.createDirectories(src.getParent());
		Files.write(src, source.getBytes(StandardCharsets.UTF_8));
		Path classes = Files.createDirectories(dir.resolve("classes"));
		// -bootclasspath makes the classes compile against the stubs, and a nonzero status fails
		// the test.
		int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-source", "8", "-target", "8",
				"-bootclasspath", TestPrograms.STUBS.toString(), "-d", classes.toString(), src.toString());
		assertEquals(0, status);
		// The options come after the default --image, so a test can pass another one.
		List<String> args = new ArrayList<String>(List.of("--classpath", TestPrograms.STUBS + File.pathSeparator + classes,
				"--main", main, "--image", dir.resolve("app.image").toString()));
		args.addAll(List.of(options));
		return Main.run(args.toArray(new String[0]), new PrintStream(out, true));
	}

	/** The data of the image's debug unit, or null when it has none. */
	byte[] debugSection() throws Exception {
		// Reads the layout ImageEncoder writes. DataInputStream reads big-endian words, so this
		// parse fits only a big-endian image.
		try (DataInputStream in = new DataInputStream(Files.newInputStream(dir.resolve("app.image")))) {
			// Skips the table count.
			in.readInt();
			for (int n = in.readInt(); --n >= 0;) {
				// Skips the kind byte.
				in.readByte();
				byte[] name = new byte[in.readInt()];
				in.readFully(name);
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// Each relocation is two words, 8 bytes; the symbols after the units are never
				// read.
				in.skipBytes(8 * in.readInt());
				if (new String(name, StandardCharsets.UTF_8).equals("debug")) {
					return data;
				}
			}
		}
		return null;
	}

	/** True when data holds the name as the debug records write it: a length word, one byte a char. */
	static boolean holds(byte[] data, String name) {
		// The record is a 4-byte big-endian length with only its low byte set, then one byte per
		// char, so it fits names under 256 chars: "sum" gives 00 00 00 03 's' 'u' 'm'.
		byte[] record = new byte[4 + name.length()];
		record[3] = (byte) name.length();
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, record, 4, name.length());
		// Tries every start offset where the whole record still fits.
		for (int i = 0; i + record.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + record.length, record, 0, record.length)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void theDebugSectionNamesTheClassesAndTheLocalVariables() throws Exception {
		AnalysisContext context = link(COUNTER, "app.Counter", "--debug-info");
		assertFalse(context.reporter.hasErrors(), out.toString());
		byte[] data = debugSection();
		assertNotNull(data);
		// the marker word of the header
		assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains("\u00AA\u00BB\u00CC\u00DD"));
		assertTrue(holds(data, "app/Counter") && holds(data, "java/lang/Object"));
		// The method name and its descriptor are stored as separate records.
		assertTrue(holds(data, "total") && holds(data, "(I)I"));
		assertTrue(holds(data, "limit") && holds(data, "sum") && holds(data, "step"));
	}

	@Test
	void theHeaderIndexIsTheNumberInTheImageName() throws Exception {
		AnalysisContext context = link(COUNTER, "app.Counter", "--debug-info", "--image", dir.resolve("app12.image").toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		// debugSection always reads app.image, so the image written under the numbered name is
		// moved there.
		Files.move(dir.resolve("app12.image"), dir.resolve("app.image"));
		// after the time stamp, the start and end references and the offset
		assertEquals(12, java.nio.ByteBuffer.wrap(debugSection()).getInt(20));
	}

	@Test
	void withoutDebuggingTheImageHasNoDebugSection() throws Exception {
		AnalysisContext context = link(COUNTER, "app.Counter");
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertNull(debugSection());
	}

	@Test
	void aRecordOverItsSizeLimitIsError30() throws Exception {
		// the type record holds both method names, over 65535 bytes
		String a = "a".repeat(40000), b = "b".repeat(40000);
		String program = "package app; public class Long {\n static void " + a + "() {}\n static void " + b + "() {}\n"
				+ " public static void main(String[] args) { " + a + "(); " + b + "(); }\n}";
		AnalysisContext context = link(program, "app.Long", "--debug-info");
		assertTrue(context.reporter.hasErrors());
		// The error text carries the number 30 in parentheses.
		assertTrue(out.toString().contains("Internal soar error. Please contact your vendor. (30)"), out.toString());
	}
}
