/*
 * Finds the bytes of a type by trying each class path entry in order against the jar at jarPath.
 * An entry equal to jarPath, or one not ending in .jar, is read directly. Any other .jar entry is
 * taken as a jar stored inside jarPath: it is copied to a temporary file and searched there. The
 * first non-null result is returned, and null if no entry has the type.
 */
package com.fenreren.soar.classfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.common.util.CharPool;
import com.fenreren.soar.Logger;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;

/**
 * loader able to inflate files contained within a given jar.
 */
public class JarClassLoader extends ClassPathLoader {

	/**
	 * Must be set before loadFromPath, which reopens it on each call.
	 */
	public String jarPath;

	public JarClassLoader(Logger lg, CharPool pool,
			String[] classpath) {
		super(lg, pool, classpath);
	}

	/**
	 * load and search within nested jars for resource
	 */
	@Override
	protected byte[] loadFromPath(String type) {
		String archive = null;
		JarFile jarFile = null;
		try {
			// Opened without signature verification, and closed in the finally block.
			jarFile = new JarFile(jarPath, false);
			String[] paths = classPaths;
			for (int i = 0, j = paths.length; i < j; i++) {
				archive = paths[i];
				byte[] input;
				if (jarPath.equals(archive) || !archive.endsWith(".jar")) {
					logger
							.debug("Try the load of "
									+ type + " from archive "
									+ archive);
					input = readJarEntry(archive, type);
				} else { //jar inside jar, delegates to specific algorithm
					logger.debug("Try the load of "
									+ type + " from archive "
									+ archive + " in jar " + jarPath + '\n');
					input = loadFromNestedJar(jarFile, archive, type);
				}
				if (input != null) {
					return input;
				}
			}
			return null;
		} catch (IOException e) {
			// A read failure becomes a ClassFormatErrors error naming jarPath, and a failure to
			// close is ignored.
			throw new ClassFormatErrors().readError(e, jarPath);
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Algorithm to read a nested jar: the nested jar is copied to a
	 * temporary file that is deleted afterwards.
	 */
	public byte[] loadFromNestedJar(final JarFile jar,
    		final String nestedJarResource, final String resource) {
    	FileOutputStream fileOutputStream = null;
    	File tempFile = null;
    	InputStream inputStream = null;
    	JarFile tempJarFile = null;
    	InputStream tempJarInputStream = null;
    	try {
    		final JarEntry nestedJarEntry = jar
					.getJarEntry(nestedJarResource);
			if (nestedJarEntry == null) {
				return null;
			}
			// The temporary path comes from the options, which requires the logger to be an
			// AnalysisContext.
			tempFile = new File(((AnalysisContext) logger).options.tempFilePath());
			fileOutputStream = new FileOutputStream(tempFile);
			inputStream = jar.getInputStream(nestedJarEntry);
			byte[] buffer = new byte[1000];
			// Copies in chunks of up to 1000 bytes until available() reports zero.
			while (inputStream.available() != 0) {
				int length = inputStream.read(buffer);
				fileOutputStream.write(buffer, 0, length);
			}
			tempJarFile = new JarFile(tempFile);
			final JarEntry tempJarEntry = tempJarFile.getJarEntry(resource);
			if (tempJarEntry == null) {
				return null;
			}
			tempJarInputStream = tempJarFile
					.getInputStream(tempJarEntry);
			return readEntryBytes(tempJarInputStream, tempJarEntry, nestedJarResource);
		} catch (IOException e) {
			throw new ClassFormatErrors().readError(e, nestedJarResource);
		} finally {
			// Runs on every exit, including the null returns. Each stream and the temporary jar
			// are closed before the temporary file is deleted.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (tempJarInputStream != null) {
				try {
					tempJarInputStream.close();
				} catch (IOException e) {
				}
			}
			if (tempJarFile != null) {
				try {
					tempJarFile.close();
				} catch (IOException e) {
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
}
