/*
 * Checks that an image written by one link can be loaded by a later link. The classes it holds
 * must keep their layout and their links, and methods they override must still be found through
 * their interfaces. A damaged or mismatched image must give a numbered error. Every run goes
 * through Main.run with its messages in out. firstImage builds the image of app.Square, which
 * several tests then load or alter. The last test checks instead that the code of a linked method
 * holds absolute branch targets.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.classfile.MethodReader;
import com.fenreren.soar.runtime.extension.ClassExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageReloadTest {

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnalysisContext run(String... args) {
		return Main.run(args, new PrintStream(out, true));
	}

	String classPath(Path classes) {
		return TestPrograms.STUBS + File.pathSeparator + classes;
	}

	/** The image of app.Square. */
	Path firstImage() throws Exception {
		Path image = dir.resolve("first.image");
		AnalysisContext context = run("--classpath", classPath(TestPrograms.compile(dir.resolve("first"), LinkTest.SHAPE, LinkTest.SQUARE)),
				"--main", "app.Square", "--image", image.toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		// The bytes are read as ISO-8859-1 so that each byte maps to one char. The search looks
		// for a four-byte length of 5 followed by model, which is how units reads unit names.
		assertTrue(new String(Files.readAllBytes(image), StandardCharsets.ISO_8859_1).contains("\0\0\0\5model"),
				"no model unit: the engine needs the ModelTable child and the \"model\" section of ClassEmitter");
		return image;
	}

	@Test
	void aLinkOnTopOfAnImageKeepsItsClasses() throws Exception {
		Path first = firstImage();
		// the class path of the second link lacks app/*: those classes come from the image
		Path classes = TestPrograms.compile(dir.resolve("second"), LinkTest.SHAPE, LinkTest.SQUARE, LinkTest.USER);
		// With these two class files gone, the app classes can only come from the loaded image.
		Files.delete(classes.resolve("app/Square.class"));
		Files.delete(classes.resolve("app/Shape.class"));
		Path second = dir.resolve("second.image");
		AnalysisContext context = run("--load-image", first.toString(), "--classpath", classPath(classes), "--main", "User",
				"--image", second.toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		LoadedClass square = LinkTest.find(context, "app/Square");
		// A class taken from the image has no class file, yet it belongs to the system loader and
		// keeps its resolved interface and its fields.
		assertNull(square.classFile);
		assertSame(context.systemLoader, square.loader);
		assertSame(LinkTest.find(context, "app/Shape"), square.resolvedInterfaces[0]);
		assertEquals("side", new String(square.fields[0].name));
		// Square has one instance field, the int side, so it has one slot and an instance size of
		// 4.
		assertEquals(1, square.fieldSlotCount);
		assertEquals(4, ((ClassExtension) context.classTable.extensions.get(square)).instanceSize);
		assertTrue(LinkTest.find(context, "User").classFile != null);
		// the second image holds the classes of both links
		context = run("--load-image", second.toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		// The second image was built on top of the first, so loading it alone gives a class table
		// at level 2.
		assertEquals(2, context.classTable.level);
		LinkTest.find(context, "User");
		assertTrue(LinkTest.find(context, "app/Square").isSpecial());
	}

	@Test
	void aClassOfTheImageOverridesTheMethodItsInterfaceIsCalledThrough() throws Exception {
		Path first = dir.resolve("one.image");
		Path lib = TestPrograms.compile(dir, "package lib; public interface Animal { int speak(); }",
				"package lib; public class Dog implements Animal { public int speak() { return 1; } }",
				"package lib; public class Cat implements Animal { public int speak() { return 2; } }",
				"package lib; public class First { public static void main(String[] a) { Animal x = new Cat(); x.speak(); new Dog(); } }",
				"package app; public class Second { public static void main(String[] a) { lib.Animal x = new lib.Dog(); x.speak(); } }");
		// Second is moved out of lib into its own directory. The second class path then holds only
		// app/Second, and all of lib must come from the first image.
		Path app = Files.createDirectories(dir.resolve("c2/app"));
		Files.move(lib.resolve("app/Second.class"), app.resolve("Second.class"));
		// First creates both a Cat and a Dog but calls speak only on the Cat.
		assertFalse(run("--classpath", classPath(lib), "--main", "lib.First", "--image", first.toString()).reporter.hasErrors(), out.toString());
		AnalysisContext context = run("--load-image", first.toString(), "--classpath", classPath(app.getParent()), "--main", "app.Second",
				"--image", dir.resolve("two.image").toString());
		assertFalse(context.reporter.hasErrors(), out.toString());
		// Second calls speak on a Dog through Animal, so Dog.speak must be among the methods the
		// second link selects.
		assertTrue(Arrays.asList(context.engine.mainUnit.methods).stream().anyMatch(m -> m != null && m.describe().equals("lib/Dog.speak()I")));
	}

	@Test
	void aCorruptImageGivesItsError() throws Exception {
		Path image = firstImage();
		byte[] bytes = Files.readAllBytes(image);
		// Dropping only the last byte is enough for the load to reject the image.
		Files.write(image, Arrays.copyOf(bytes, bytes.length - 1));
		run("--load-image", image.toString(), "--main", "User");
		assertEquals("1 : error 100\n\tInvalid input image file : " + image + ".\n", out.toString().replace("\r", ""));
	}

	@Test
	void anImageOfAnotherModelIsIncompatible() throws Exception {
		Path image = firstImage();
		byte[] bytes = Files.readAllBytes(image);
		// the signature that starts the model
		int at = 0;
		// Scans byte by byte for S, O, A followed by the value 1; the bound keeps at + 3 inside
		// the array.
		while (at + 3 < bytes.length && !(bytes[at] == 'S' && bytes[at + 1] == 'O' && bytes[at + 2] == 'A' && bytes[at + 3] == 1)) {
			at++;
		}
		assertTrue(at + 3 < bytes.length, "the image holds no model");
		// Setting that byte to 0 gives error 103, an incompatible image, rather than error 100, a
		// corrupt one.
		bytes[at + 3] = 0;
		Files.write(image, bytes);
		run("--load-image", image.toString());
		assertEquals("1 : error 103\n\tIncompatible input image file : " + image + " (Incompatible SOAR).\n",
				out.toString().replace("\r", ""));
	}

	@Test
	void theCodeOfTheImageHoldsTheTargetsOfItsBranches() throws Exception {
		String max = "public class Max { static int max(int a, int b) { return a > b ? a : b; }"
				+ " public static void main(String[] args) { max(1, 2); } }";
		AnalysisContext context = run("--classpath", classPath(TestPrograms.compile(dir, max)), "--main", "Max");
		// methods[0] is the constructor that javac adds, so the declared max is at index 1.
		MethodInfo method = LinkTest.find(context, "Max").methods[1];
		assertEquals("max", new String(method.name));
		// 2: if_icmple +7, 6: goto +4 become the offsets 9 and 10
		byte[] code = MethodReader.codeOf(context, method);
		// The bytecode of max is iload_0, iload_1, if_icmple at 2, iload_0, goto at 6, iload_1 and
		// ireturn at 10. That makes 11 bytes, with the low byte of each branch operand at 4 and 8.
		assertEquals(11, code.length);
		assertEquals(9, code[4]);
		assertEquals(10, code[8]);
		// The class file's own bytes still hold the relative 7, so codeOf leaves them unchanged.
		assertEquals(7, method.owner.classFile.code[method.codeBase + 4]);
	}
}
