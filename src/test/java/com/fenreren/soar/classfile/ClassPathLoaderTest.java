/*
 * Checks how ClassPathLoader reads raw class bytes by dotted class name across a list of directory
 * and jar paths: an earlier path wins, paths that do not exist are skipped, and an unreadable jar
 * raises ClassFormatErrors. The class files hold a byte or two rather than real class data, since
 * only the returned bytes are compared.
 */
package com.fenreren.soar.classfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.Options;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.ErrorCodes;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathLoaderTest {

	@TempDir
	Path dir;

	/**
	 * Built with default options and reporting to System.out; each loader is given this context's
	 * symbol table.
	 */
	final AnalysisContext context = new AnalysisContext(new Options(), System.out);

	ClassPathLoader loader(String... paths) {
		return new ClassPathLoader(context, context.getSymbolTable(), paths);
	}

	@Test
	void findsClassesInDirectoriesAndJarsFirstPathWinning() throws Exception {
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes.resolve("a"));
		// Marker bytes tell the sources apart: 1, 2 from the directory, 3 for B and 4 for C from
		// the jar.
		Files.write(classes.resolve("a/B.class"), new byte[] {1, 2});
		Path jar = dir.resolve("lib.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("a/B.class"));
			out.write(3);
			out.putNextEntry(new JarEntry("a/C.class"));
			out.write(4);
		}
		ClassPathLoader dirFirst = loader(classes.toString(), jar.toString());
		// B is found in the directory listed first, C only in the jar, and an unknown class gives
		// null rather than an exception.
		assertArrayEquals(new byte[] {1, 2}, dirFirst.readClassBytes("a.B".toCharArray()));
		assertArrayEquals(new byte[] {4}, dirFirst.readClassBytes("a.C".toCharArray()));
		assertNull(dirFirst.readClassBytes("a.D".toCharArray()));
		// Both paths are kept as entries.
		assertEquals(2, dirFirst.getClassPathEntries().length);
		ClassPathLoader jarFirst = loader(jar.toString(), classes.toString());
		assertArrayEquals(new byte[] {3}, jarFirst.readClassBytes("a.B".toCharArray()));
	}

	@Test
	void aMissingJarIsPassedOverLikeAMissingDirectory() throws Exception {
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes.resolve("a"));
		Files.write(classes.resolve("a/B.class"), new byte[] {1, 2});
		// Neither gone.jar nor gone exists; both come before the real directory and must not stop
		// the lookup.
		ClassPathLoader loader = loader(dir.resolve("gone.jar").toString(), dir.resolve("gone").toString(), classes.toString());
		assertArrayEquals(new byte[] {1, 2}, loader.readClassBytes("a.B".toCharArray()));
		assertNull(loader.readClassBytes("a.C".toCharArray()));
	}

	@Test
	void corruptJarIsAReadErrorNamingTheJar() throws Exception {
		Path jar = dir.resolve("bad.jar");
		try (OutputStream out = Files.newOutputStream(jar)) {
			// A file with a .jar name but plain text content.
			out.write("not a jar".getBytes());
		}
		ClassFormatErrors e = assertThrows(ClassFormatErrors.class,
				() -> loader(jar.toString()).readClassBytes("a.B".toCharArray()));
		// The error carries the jar read code and names the jar's path in its message.
		assertEquals(ErrorCodes.JAR_READ_ERROR, e.messageIndex);
		assertTrue(e.getMessage().contains(jar.toString()), e.getMessage());
	}
}
