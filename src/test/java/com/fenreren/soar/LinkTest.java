/*
 * Links small programs, through Main.run or through a loader built by hand, and checks the linked
 * classes. It covers resolved interfaces, field lists, native and declared methods, exception
 * tables, array classes, type compatibility, source merging, lambdas and jars. It also checks the
 * numbered errors for missing classes, missing members and illegal access. link puts the stub
 * library first on the class path, then the given paths in order, and names the entry class. find
 * looks a class up in the context by its internal name. The other test classes reuse SHAPE, SQUARE
 * and USER.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.ClassPathLoader;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.loader.BaseClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest {

	static final String SHAPE = "package app; public interface Shape { int area(); }";
	/**
	 * Square has a static field and an instance field, a native method, an array of its interface
	 * type, and a try block with a handler; these are the features the first test checks.
	 */
	static final String SQUARE = "package app; public class Square implements Shape {\n"
			+ " static int count; public int side;\n"
			+ " public Square(int side) { this.side = side; count++; }\n"
			+ " public int area() { return side * side; }\n"
			+ " static native int nativeArea(int side);\n"
			+ " public static void main(String[] args) {\n"
			+ "  Shape[] shapes = new Shape[] { new Square(2) };\n"
			+ "  try { count = shapes[0].area(); } catch (RuntimeException e) { count = -1; }\n"
			+ " }\n}";
	/**
	 * User uses Square's constructor, area and side from outside its package; the error test hides
	 * or removes each of them.
	 */
	static final String USER = "public class User { public static void main(String[] a) { new app.Square(3).area(); int s = new app.Square(2).side; } }";

	@TempDir
	Path dir;

	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnalysisContext link(String main, Path... classPath) {
		// Paths are joined after the stubs in the order given. In the error test this puts the
		// non-public Square of v2 ahead of the public one.
		String path = TestPrograms.STUBS.toString();
		for (Path p : classPath) {
			path += File.pathSeparator + p;
		}
		return Main.run(new String[] {"--classpath", path, "--main", main}, new PrintStream(out, true));
	}

	static LoadedClass find(AnalysisContext context, String name) {
		// Scans the loaded classes starting from the last one. Names use slashes, as in
		// app/Square, and a class that was not loaded fails the test.
		for (int i = context.classCount; --i >= 0;) {
			if (new String(context.classes[i].name).equals(name)) {
				return context.classes[i];
			}
		}
		throw new AssertionError(name + " not loaded");
	}

	@Test
	void linksTheClassesTheEntryClassReaches() throws Exception {
		AnalysisContext context = link("app.Square", TestPrograms.compile(dir, SHAPE, SQUARE));
		assertFalse(context.reporter.hasErrors(), out.toString());
		LoadedClass square = find(context, "app/Square");
		LoadedClass shape = find(context, "app/Shape");
		assertTrue(shape.isInterface());
		assertSame(shape, square.resolvedInterfaces[0]);
		// main creates a Shape[], so its array class is loaded too.
		assertTrue(find(context, "[Lapp/Shape;").isArray());
		assertEquals(LoadedClass.STATE_LINKED, square.state);
		// The static count is held in intFields and the instance field side in fields.
		assertEquals("count", new String(square.intFields[0].name));
		assertEquals("side", new String(square.fields[0].name));
		// Name and descriptor are interned with an explicit offset and length: 10 for nativeArea,
		// 4 for (I)I.
		assertTrue(square.findDeclaredMethod(context.buildConfig.symbolTable.intern("nativeArea".toCharArray(), 0, 10),
				context.buildConfig.symbolTable.intern("(I)I".toCharArray(), 0, 4)).isNative());
		MethodInfo main = context.entryPoint;
		assertSame(square, main.owner);
		// the exception table is read with its own field widths
		assertEquals(1, main.exceptionCount);
		assertTrue(main.getExceptionStartPc(0) < main.getExceptionEndPc(0));
		// The handler starts 3 bytes after the protected range ends, which is the length of the
		// goto that jumps over the handler.
		assertEquals(main.getExceptionEndPc(0) + 3, main.getExceptionHandlerPc(0));
		assertSame(Attribute.runtimeExceptionClass, main.getExceptionType(0));
	}

	@Test
	void aCallThroughAnAbstractClassReachesTheMethodOfItsInterface() throws Exception {
		// Job doesn't declare go, so both j.go() and the call inside twice go through Task;
		// Real.go must still be selected.
		Path classes = TestPrograms.compile(dir, "package k; public interface Task { int go(); }",
				"package k; public abstract class Job implements Task { public int twice() { return go() * 2; } }",
				"package k; public class Real extends Job { public int go() { return 3; } }",
				"package k; public class Main { public static void main(String[] a) { Job j = new Real(); j.go(); j.twice(); } }");
		AnalysisContext context = Main.run(new String[] {"--classpath", TestPrograms.STUBS + File.pathSeparator + classes, "--main", "k.Main",
				"--no-image"}, new PrintStream(out, true));
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertTrue(java.util.Arrays.asList(context.engine.mainUnit.methods).stream().anyMatch(m -> m != null && m.describe().equals("k/Real.go()I")));
	}

	@Test
	void theLoaderTellsThatTheProbeClassResolves() throws Exception {
		AnalysisContext context = link("app.Square", TestPrograms.compile(dir, SHAPE, SQUARE));
		assertTrue(context.systemLoader.isResolvable());
	}

	@Test
	void anInterfaceIsCompatibleWithItsSupertype() throws Exception {
		AnalysisContext context = link("app.Square", TestPrograms.compile(dir, SHAPE, SQUARE));
		LoadedClass shape = find(context, "app/Shape");
		assertTrue(shape.isCompatibleWith(shape));
		// Shape is compatible with itself and with Object, but not with Square, which implements
		// it.
		assertTrue(shape.isCompatibleWith(Attribute.objectClass));
		assertFalse(shape.isCompatibleWith(find(context, "app/Square")));
	}

	@Test
	void aSourceMergedWhereTheFirstMergeHadNoneIsKept() throws Exception {
		MethodInfo main = link("app.Square", TestPrograms.compile(dir, SHAPE, SQUARE)).entryPoint;
		int[][][] sources = new int[1][][];
		// The sources array starts with one empty slot. The first two merges return true;
		// repeating the second merge returns false.
		assertTrue(main.mergeSources(main.codeBase, new int[] {0, 5}, sources));
		assertTrue(main.mergeSources(main.codeBase, new int[] {7, 5}, sources));
		// After the two merges, the first entry of slot 0 holds only the 7 from the second merge.
		assertArrayEquals(new int[] {7}, sources[0][0]);
		assertFalse(main.mergeSources(main.codeBase, new int[] {7, 5}, sources));
	}

	@Test
	void aClassWithALambdaAndAMethodReferenceIsReadAndLinked() throws Exception {
		// javac needs these library classes for a lambda; the stand-in library has none
		Path classes = TestPrograms.compile(dir,
				"package java.lang.invoke; public class MethodHandles { public static final class Lookup {} }",
				"package java.lang.invoke; public class MethodHandle {}",
				"package java.lang.invoke; public class MethodType {}",
				"package java.lang.invoke; public class CallSite {}",
				"package java.lang.invoke; public class LambdaMetafactory { public static CallSite metafactory(MethodHandles.Lookup l,"
						+ " String n, MethodType t, MethodType s, MethodHandle h, MethodType i) { return null; } }",
				"package l; public class Main { interface Op { int apply(int x); } static int twice(int x) { return 2 * x; }\n"
						+ " public static void main(String[] a) { Op inc = x -> x + 1; Op dbl = Main::twice; inc.apply(dbl.apply(3)); } }");
		// Main.run isn't used here: the context gets default options, and the system loader is
		// built by hand with a class-path loader over the stubs and the compiled classes.
		AnalysisContext context = new AnalysisContext(new Options(), new PrintStream(out, true));
		BaseClassLoader loader = new BaseClassLoader("system".toCharArray(), null, context);
		loader.addClassLoader(new ClassPathLoader(context, context.getSymbolTable(), new String[] {TestPrograms.STUBS.toString(), classes.toString()}));
		// The well-known classes are loaded before the lookup; the superclass check below compares
		// with Attribute.objectClass by identity.
		loader.loadWellKnownClasses();
		LoadedClass main = loader.findTypeByName("l/Main");
		main.link();
		assertEquals(LoadedClass.STATE_LINKED, main.state);
		assertSame(Attribute.objectClass, main.superclass);
		assertTrue(main.findDeclaredMethod(context.buildConfig.symbolTable.intern("twice".toCharArray(), 0, 5),
				context.buildConfig.symbolTable.intern("(I)I".toCharArray(), 0, 4)) != null);
		// linking loaded the classes that the constant pool names after the lambda's entries
		assertTrue(loader.findCached("l/Main$Op".toCharArray()) != null);
		assertTrue(loader.findCached("java/lang/invoke/MethodHandles$Lookup".toCharArray()) != null);
	}

	@Test
	void linksFromAJar() throws Exception {
		// TestPrograms.jar packs the compiled classes into app.jar, which is then the only path
		// after the stubs.
		Path jar = TestPrograms.jar(TestPrograms.compile(dir, SHAPE, SQUARE), dir.resolve("app.jar"));
		AnalysisContext context = link("app.Square", jar);
		assertFalse(context.reporter.hasErrors(), out.toString());
		assertEquals(LoadedClass.STATE_LINKED, find(context, "app/Square").state);
	}

	@Test
	void missingClassesMembersAndAccessArePrintedAsNumberedErrors() throws Exception {
		Path classes = TestPrograms.compile(dir.resolve("v1"), SHAPE, SQUARE, USER);
		// v2 holds a Square that is not public. Listed before v1, it is the Square that User
		// meets, which gives error 55.
		Path hidden = TestPrograms.compile(dir.resolve("v2"), SHAPE, SQUARE.replace("public class Square", "class Square"));
		assertTrue(link("User", hidden, classes).reporter.hasErrors());
		assertTrue(out.toString().startsWith("1 : error 55\n\tIllegal Access to app/Square at User.main([Ljava/lang/String;)V.\n"), out.toString());
		// Each case clears out first, so its messages are numbered from 1 and compared on their
		// own.
		out.reset();
		// With Shape.class deleted, the class Shape is reported as not found in the system loader.
		Files.delete(classes.resolve("app/Shape.class"));
		link("User", classes);
		assertEquals("1 : error 67\n\tClass app/Shape not found in loader system\n", out.toString());
		out.reset();
		// v3's Square has no side field and no area method, so User's uses of both are reported.
		Path noSide = TestPrograms.compile(dir.resolve("v3"), SHAPE, "package app; public class Square { public int size; public Square(int s) { size = s; } }");
		link("User", noSide, classes);
		assertTrue(out.toString().contains("error 52\n\tNo such field side at User.main([Ljava/lang/String;)V."), out.toString());
		assertTrue(out.toString().contains("error 50\n\tNo such method app.Square.area()I referenced by User.main([Ljava/lang/String;)V."), out.toString());
		out.reset();
		// An interface has no main, so naming it as the entry class gives error 10.
		link("app.Shape", noSide);
		assertEquals("1 : error 10\n\tNo main(String[]) method found in app.Shape.\n", out.toString());
	}
}
