/*
 * Links a small program, Config, whose classes directory also holds a system properties file and
 * an immutables XML file, then reads the emitted image and the XML information file back to check
 * what was placed in them. link writes those resource files, runs Main.run with image and info
 * output paths and keeps the result in context, which the image helpers read, so each test calls
 * link before table, strings or word. The image helpers find a labelled symbol, take its unit and
 * offset, and follow relocated 4-byte slots into the strings section.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;

import ist.image.model.Image;
import ist.image.model.Unit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * System properties and immutables in the image and in the information file.
 */
class RodataTest {

	/**
	 * Config has an int, a String and a Config field, the three field kinds the immutables file
	 * fills.
	 */
	static final String CONFIG = "package app; public class Config {\n"
			+ " public int size; public String name; public Config next;\n"
			+ " public static void main(String[] args) { new Config().size = 1; }\n}";

	/**
	 * Two objects and one array: first sets all three fields, name to a quoted string and next to
	 * the id of second; second sets only size, and the array holds two string literals.
	 */
	static final String IMMUTABLES = "<immutables>\n"
			+ " <object id=\"first\" class=\"app.Config\"><field name=\"size\" value=\"7\"/>"
			+ "<field name=\"name\" value=\"&quot;one&quot;\"/><field name=\"next\" value=\"second\"/></object>\n"
			+ " <object id=\"second\" class=\"app.Config\"><field name=\"size\" value=\"8\"/></object>\n"
			+ " <array id=\"names\" type=\"java.lang.String[]\" length=\"2\">\"a\" \"b\"</array>\n"
			+ "</immutables>\n";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Set by link and read by the image helpers and the tests.
	 */
	AnalysisContext context;

	AnalysisContext link(String... options) throws Exception {
		Path classes = TestPrograms.compile(dir, CONFIG);
		Files.createDirectories(classes.resolve("properties"));
		// The properties and immutables files are written inside the classes directory, so they
		// sit on the same classpath entry as the compiled classes.
		Files.write(classes.resolve("properties/app.system.properties"), "app.color=red\napp.shape=square\n".getBytes());
		Files.createDirectories(classes.resolve("immutables"));
		Files.write(classes.resolve("immutables/config.xml"), IMMUTABLES.getBytes());
		// Test options come after the fixed ones, so an extra --classpath, as in
		// aDuplicateKeyIsReported, follows the first one.
		List<String> args = new ArrayList<String>(List.of("--classpath", TestPrograms.STUBS + File.pathSeparator + classes,
				"--main", "app.Config", "--image", dir.resolve("app.image").toString(), "--info", dir.resolve("info.xml").toString()));
		args.addAll(List.of(options));
		return context = Main.run(args.toArray(new String[0]), new PrintStream(out, true));
	}

	/** The named table of the image as key -> value strings, read through the strings section. */
	Map<String, String> table(String keys, String values) {
		Image image = context.engine.emitter.getImage();
		Map<String, String> table = new HashMap<String, String>();
		// Pairs the i-th key with the i-th value, so both arrays must list entries in the same
		// order; a longer values array is cut to the keys' length, and a shorter one throws
		// ArrayIndexOutOfBoundsException.
		String[] k = strings(image, keys), v = strings(image, values);
		for (int i = 0; i < k.length; i++) {
			table.put(k[i], v[i]);
		}
		return table;
	}

	/** The strings an array of string positions holds (its slots after the 8-byte header). */
	String[] strings(Image image, String label) {
		int at = symbol(image, label);
		Unit unit = image.units[image.symbolUnits[at]];
		int offset = image.symbolOffsets[at];
		List<String> result = new ArrayList<String>();
		// Reading stops at the first slot without a relocation or at the end of the unit, so the
		// number of strings comes from the relocations, not from the array header.
		for (int slot = offset + 8; slot < unit.data.length && isRelocated(unit, slot); slot += 4) {
			result.add(string(image, word(unit, slot)));
		}
		return result.toArray(new String[0]);
	}

	String string(Image image, int position) {
		byte[] strings = image.units[image.symbolUnits[symbol(image, "strings")]].data;
		// The first two bytes are the length, high byte first, each masked to 0..255; bytes 0x01
		// 0x05 give (1 << 8) | 5 = 261 bytes of text starting at position + 2.
		int length = (strings[position] & 0xff) << 8 | strings[position + 1] & 0xff;
		return new String(strings, position + 2, length, StandardCharsets.UTF_8);
	}

	int word(Unit unit, int offset) {
		// Uses the context's byte order, so words read correctly whichever order the target uses.
		return ByteBuffer.wrap(unit.data, offset, 4).order(context.getByteOrder()).getInt();
	}

	static boolean isRelocated(Unit unit, int offset) {
		// A linear scan of the unit's relocation offsets; only an offset listed here counts as a
		// pointer slot.
		for (int r : unit.relocations) {
			if (r == offset) {
				return true;
			}
		}
		return false;
	}

	static int symbol(Image image, String name) {
		// Scans from the last symbol down, so with duplicate names the highest index wins; an
		// absent name fails the test.
		for (int i = image.symbols.length; --i >= 0;) {
			if (image.symbols[i].equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no symbol " + name);
	}

	/** The elements of the information file with the tag, as their attributes a and b. */
	Map<String, String> info(String tag, String a, String b) throws Exception {
		// Parses info.xml afresh on each call; the file exists only after link has run with
		// --info.
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("info.xml").toFile())
				.getElementsByTagName(tag);
		Map<String, String> result = new HashMap<String, String>();
		// Because the loop runs backwards, for a repeated attribute a the element first in
		// document order is put last and wins.
		for (int i = list.getLength(); --i >= 0;) {
			Element e = (Element) list.item(i);
			result.put(e.getAttribute(a), e.getAttribute(b));
		}
		return result;
	}

	@Test
	void fileAndOptionPropertiesReachTheImageAndTheInformationFileTheOptionWinning() throws Exception {
		// app.shape is also square in the properties file, so the option's circle must win;
		// app.size comes only from the option.
		link("--property", "app.shape=circle", "--property", "app.size=3");
		assertFalse(context.reporter.hasErrors(), out.toString());
		Map<String, String> image = table("_java_rodata_property_keys", "_java_rodata_property_values");
		assertEquals("red", image.get("app.color"), image.toString());
		assertEquals("circle", image.get("app.shape"), image.toString());
		assertEquals("3", image.get("app.size"), image.toString());
		// java.vendor is set by neither the properties file nor the options, yet must be in the
		// table.
		assertTrue(image.containsKey("java.vendor"), image.toString());
		Map<String, String> info = info("property", "name", "value");
		assertEquals("red", info.get("app.color"), info.toString());
		assertEquals("circle", info.get("app.shape"), info.toString());
		// The image and the information file must list the same number of properties.
		assertEquals(image.size(), info.size());
	}

	@Test
	void aDuplicateKeyIsReported() throws Exception {
		Path extra = dir.resolve("extra");
		Files.createDirectories(extra.resolve("properties"));
		Files.write(extra.resolve("properties/more.system.properties"), "app.color=blue\n".getBytes());
		// The second classpath entry holds another properties file giving app.color a different
		// value; dir/classes is where TestPrograms.compile puts the classes link builds.
		link("--classpath", TestPrograms.STUBS + File.pathSeparator + dir.resolve("classes") + File.pathSeparator + extra);
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertTrue(out.toString().contains("warning 64") && out.toString().contains("Duplicated property name app.color."), out.toString());
		// A duplicate is only a warning, and either value may end up in the table.
		assertTrue(List.of("red", "blue").contains(table("_java_rodata_property_keys", "_java_rodata_property_values").get("app.color")));
	}

	@Test
	void anImmutablesFileYieldsItsEntriesInTheImage() throws Exception {
		link();
		assertFalse(context.reporter.hasErrors(), out.toString());
		Image image = context.engine.emitter.getImage();
		List<String> keys = List.of(strings(image, "_java_rodata_immutable_keys"));
		assertEquals(3, keys.size(), keys.toString());
		// The three ids, two objects and the array, become the keys.
		assertTrue(keys.containsAll(List.of("first", "second", "names")), keys.toString());
		// each entry slot holds the index of its object, which heads the object in the pool
		int values = symbol(image, "_java_rodata_immutable_values");
		Unit unit = image.units[image.symbolUnits[values]];
		// The values slots start 8 bytes past their symbol, one word each, and the pool is read
		// through the same unit as the values.
		int pool = image.symbolOffsets[symbol(image, "_java_rodata_immutable_pool")];
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			int index = word(unit, image.symbolOffsets[values] + 8 + 4 * i);
			// Each of the three slots must hold a non-zero word.
			assertTrue(index != 0);
			indexes.add(index);
		}
		int found = 0;
		// Every aligned word from the pool start to the unit end is compared with the three
		// indexes; at least three matches are required, and more are allowed since other words may
		// equal an index.
		for (int at = pool; at + 4 <= unit.data.length; at += 4) {
			if (indexes.contains(word(unit, at))) {
				found++;
			}
		}
		assertTrue(found >= 3, "objects in the pool: " + found);
		// the string field and the string array elements are strings of the image
		List<String> relocated = new ArrayList<String>();
		for (int r : unit.relocations) {
			// Only relocations past the pool start are read as string positions.
			if (r > pool) {
				relocated.add(string(image, word(unit, r)));
			}
		}
		assertTrue(relocated.containsAll(List.of("one", "a", "b")), relocated.toString());
		Map<String, String> info = info("immutable", "id", "size");
		// The information file gives each immutable size 16, the two objects and the two-element
		// array alike.
		assertEquals(Map.of("first", "16", "second", "16", "names", "16"), info);
	}

	@Test
	void anImmutableOfAnUnknownClassIsReported() throws Exception {
		// The extra immutables file is written before link, whose own compile reuses the same
		// classes directory, so config.xml ends up beside bad.xml.
		Path classes = TestPrograms.compile(dir, CONFIG);
		Files.createDirectories(classes.resolve("immutables"));
		Files.write(classes.resolve("immutables/bad.xml"), "<immutables><object id=\"x\" class=\"app.Missing\"/></immutables>".getBytes());
		link();
		assertTrue(context.reporter.hasErrors());
		// The unknown class must appear in the output in slash form, though the file names it with
		// dots.
		assertTrue(out.toString().contains("app/Missing"), out.toString());
	}
}
