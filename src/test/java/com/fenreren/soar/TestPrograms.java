/*
 * Gives the tests real class files to link: compile writes each source string into a
 * package-shaped source tree, runs the JDK's system compiler on all of them at once with the stubs
 * jar as boot classpath, and returns the output directory, and jar packs such a directory into a
 * jar. The two regular expressions recover the package and first type name from the raw source
 * text, which fixes the file name javac requires. Both methods write only under the paths they are
 * given.
 */
package com.fenreren.soar;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles small test programs against the runtime library stand-in (target/stubs.jar, built
 * from stubs/ by the Maven build) and jars them.
 */
public final class TestPrograms {

    /** The runtime library stand-in. */
    public static final Path STUBS = Paths.get("target/stubs.jar");

    /**
     * MULTILINE lets ^ match at any line start; the package keyword may follow only whitespace on
     * its line.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;",
            Pattern.MULTILINE);
    /**
     * The first class, interface or enum keyword anywhere in the text, public or not, decides the
     * file name.
     */
    private static final Pattern PUBLIC_TYPE = Pattern.compile(
            "\\b(?:class|interface|enum)\\s+(\\w+)");

    private TestPrograms() {
    }

    /**
     * Compiles each source (the text of one compilation unit, named after its first type) with
     * {@code -source 8 -target 8} against {@link #STUBS} only, into {@code dir/classes}.
     *
     * @return the classes directory
     * @throws AssertionError with the diagnostics if compilation fails
     */
    public static Path compile(Path dir, String... sources) throws IOException {
        // Fails at once with a message naming the jar when the build has not produced it.
        if (!Files.isRegularFile(STUBS)) {
            throw new AssertionError(STUBS + " is missing; run the Maven build first");
        }
        Path srcDir = dir.resolve("src");
        Path classes = dir.resolve("classes");
        Files.createDirectories(classes);
        List<Path> files = new ArrayList<>();
        for (String source : sources) {
            Matcher type = PUBLIC_TYPE.matcher(source);
            if (!type.find()) {
                throw new AssertionError("no class in test source:\n" + source);
            }
            Matcher pkg = PACKAGE.matcher(source);
            // A source without a package line goes straight into src; package app with class Calc
            // gives src/app/Calc.java.
            Path pkgDir = pkg.find() ? srcDir.resolve(pkg.group(1).replace('.', '/')) : srcDir;
            Files.createDirectories(pkgDir);
            Path file = pkgDir.resolve(type.group(1) + ".java");
            // Overwrites the file when a test compiles the same source again into the same dir.
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // STUBS as boot classpath takes the place of the JDK's own classes, and the classes
        // directory on the classpath lets a later compile see classes from an earlier one.
        List<String> options = Arrays.asList("-source", "8", "-target", "8",
                "-bootclasspath", STUBS.toString(), "-classpath", classes.toString(),
                "-sourcepath", srcDir.toString(), "-encoding", "UTF-8",
                "-d", classes.toString());
        boolean ok;
        try (StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null,
                StandardCharsets.UTF_8)) {
            // All files compile in one task, so sources may refer to each other; the file manager
            // is closed when the task ends.
            ok = javac.getTask(null, fm, diagnostics, options, null,
                    fm.getJavaFileObjectsFromPaths(files)).call();
        }
        if (!ok) {
            StringBuilder message = new StringBuilder("test program does not compile:");
            // Every diagnostic, warnings included, goes into the failure message, one per line.
            diagnostics.getDiagnostics().forEach(d -> message.append('\n').append(d));
            throw new AssertionError(message.toString());
        }
        return classes;
    }

    /** Writes every file under {@code classesDir} into {@code jarFile} and returns the jar. */
    public static Path jar(Path classesDir, Path jarFile) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // toAbsolutePath gives a bare file name the working directory as parent; the null check
        // covers a path with no parent.
        Path parent = jarFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = Files.newOutputStream(jarFile);
                JarOutputStream jar = new JarOutputStream(out, manifest);
                Stream<Path> walk = Files.walk(classesDir)) {
            // Sorting fixes the entry order; the cast turns the stream into an Iterable so the
            // loop body can throw the IOException of Files.copy.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to classesDir and use forward slashes, so a file under
                // a\B.class on Windows becomes the entry a/B.class.
                String name = classesDir.relativize(file).toString().replace('\\', '/');
                jar.putNextEntry(new JarEntry(name));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
        return jarFile;
    }
}
