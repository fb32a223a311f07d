package com.fenreren.soar.classfile;

import com.common.util.CharPool;
import com.fenreren.soar.Logger;
import com.fenreren.soar.error.ClassFormatErrors;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Loads classes and resources from the class path.
 */
public class ClassPathLoader implements ClassPathEntry {
	/**
	 * Indicates that the searched resources are Java classes. 
	 */
	public static final int KIND_CLASS = 0;
	
	/**
	 * Indicates that the searched resources are Java resources.
	 */
	public static final int KIND_RESOURCE = 1;
	
	/**
	 * Indicates that the searched resources are resource files.
	 */
	public static final int KIND_DATA = 2;
	
	/**
	 * The logger.
	 */
	public Logger logger;
	
	/**
	 * The file separator.
	 */
	public char fileSeparator;
	
	/**
	 * The symbol table.
	 */
	public CharPool symbolTable;
	
	/**
	 * The list of class paths to search.
	 */
	public String[] classPaths; 
	
	/**
	 * The list of loadable class path entries.
	 */
	public ClassPath[] classPathEntries; 

	/**
	 * Construct a new ClassPathLoader instance.
	 * @param logger The new logger instance to use.
	 * @param symbolTable The symbol table.
	 * @param classPaths The list of the class paths entries.
	 */
	public ClassPathLoader(Logger logger, CharPool symbolTable, String[] classPaths) {
		this.logger = logger;
		this.symbolTable = symbolTable;
		fileSeparator = File.separatorChar;
		setClassPaths(classPaths);
	}

    /**
     * Reads a class bytes from the class[] form.
     * 
     * @param className The name of the class.
     */
	@Override
	public byte[] readClassBytes(char [] className) {
		String strClass = new String(className);
		// Replace dots by slashes and add extension
		if (!strClass.endsWith(".class")) {
			String slashedClassName = strClass.replace('.', '/');
			strClass = slashedClassName+".class";
		}
		return loadFromPath(strClass);
	}

    /**
     * Reads a class from the class path. 
     * @param classNameBytes The name of the class.
     */	
    @Override
    public byte[] readClassBytesByName(char [] classNameBytes) {
        String clazzName = new String(classNameBytes);
        return loadFromPath(clazzName);
    }
		
    /**
     * Reads a class from the class path.
     * @param givenName The name of the class.
     */	
	protected byte[] loadFromPath(String givenName) {
		byte[] data=null;
		// Jar entries always use '/', so only the directory lookup uses the platform separator.
		String name = givenName.replace('/',fileSeparator);
		// The first class path entry holding the name wins, which keeps class path order
		// significant.
		for(String path:classPaths) {
			String classPath;
			if(path.endsWith(".jar")) {
				// A missing archive holds no class, like a missing directory.
				if(!new File(path).exists())
					continue;
				logger.debug("Try the load of "+givenName+" from archive "+path);
				data = readJarEntry(path,givenName);
			} else {
				classPath = path+fileSeparator+name;
				logger.debug("Try the load of "+classPath);
				data = readFileBytes(classPath);
			}
			if(data!=null)
				return data;
		}
		return null;
	}
	
	public byte[] readFileBytes(String classPath) {
		DataInputStream stream = null;
		byte[] rslt = null;
		try {
			// available() on a file stream gives the remaining file size here, used as the whole
			// length to read.
			stream = new DataInputStream(new FileInputStream(classPath));
			try {
				rslt = new byte[stream.available()];
				stream.readFully(rslt);
			} catch(IOException e) {
				// A read failure returns null, which loadFromPath treats as not found and moves
				// on.
				return null;
			} finally {
				stream.close();
			}
		} catch(IOException e) {
			// keeps whatever was read
		}
		return rslt;
	}
	
	/**
	 * Reads a ZIP entry.
	 * 
	 * @param in The stream.
	 * @param entry The entry.
	 * @param location The name reported on errors.
	 * @return The ZIP entry.
	 * @throws IOException on reading errors when reading the ZIP entry.
	 */
    protected static byte[] readEntryBytes(InputStream in, ZipEntry entry, String location) throws IOException {
        long llength;
        byte [] data = null;

        llength = entry.getSize();
        // getSize() returns -1 when the size is unknown, which is reported rather than allocating
        // a buffer.
        if(llength < 0) {
            throw new ClassFormatErrors().negativeSize(location, entry.getName());
        }
        // A Java array cannot exceed Integer.MAX_VALUE elements, so larger entries are rejected
        // before the cast.
        if(llength > Integer.MAX_VALUE) {
            throw new ClassFormatErrors().sizeTooLarge(location, entry.getName());
        } 
        DataInputStream data_in = new DataInputStream(in);
        data = new byte[(int) llength];
        data_in.readFully(data);
        return data;
    }
		
    /**
     * Reads a JAR entry.
     * 
     * @param jarPath The path of the JAR entry.
     * @param filename The file name.
     * @return The JAR entry.
     */
    public static byte []readJarEntry(String jarPath,String filename) {
        InputStream in = null;
        JarFile jarFile = null;
        JarEntry entry = null;
        byte [] data = null;

        try {
            // The second argument turns off signature verification when the archive is opened.
            jarFile = new JarFile(jarPath, false);
            entry = jarFile.getJarEntry(filename);
            if(entry == null) {
                // A missing entry returns null so the caller keeps searching; only IO failures
                // raise an error.
                return null;
            }
            in = jarFile.getInputStream(entry);
            data = readEntryBytes(in, entry, jarPath);
        }
        catch (IOException ioe) {
            throw new ClassFormatErrors().readError(ioe, jarPath);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe) {}
            }
            if (jarFile != null) {
                try {
                    jarFile.close();
                }
                catch (IOException ioe) {}
            }
        }
        return data;
    }

	/**
	 * Lists the class names in a JAR. 
	 * @param jarPath The path of the JAR file to inspect.
	 * @param fileKind The kind of the searched file. 
	 * @return The list of class names in a JAR file. 
	 * @see ClassPathLoader#KIND_CLASS
	 * @see ClassPathLoader#KIND_RESOURCE
	 * @see ClassPathLoader#KIND_DATA
	 */
    @Override
    public char[][] listClassNamesInJar(String jarPath,int fileKind) {
        char [][] res = null;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jarPath, false);
            int n = -1;
            // Sized to every entry of the archive, an upper bound on the names kept; n holds the
            // last used slot, starting at -1.
            char [][] result = new char[jarFile.size()][];
            for(Enumeration entries = jarFile.entries();entries.hasMoreElements();) {
                JarEntry jarEntry = (JarEntry)entries.nextElement();

                // select file entries
                if (!jarEntry.isDirectory() ) {
                    String entryName = jarEntry.getName();
                    // Searching from length - 6 only finds ".class" as a suffix; a name shorter
                    // than 6 gives a negative start, which indexOf treats as 0.
                    int classExtensionIdx = entryName.indexOf(".class",entryName.length()-6);
                    if (fileKind == KIND_CLASS) {
                        if (classExtensionIdx != -1) {
                            // "a/b/C.class" becomes "a.b.C"; non-class kinds keep the full entry
                            // name with slashes.
                            String name = entryName.substring(0,classExtensionIdx).replaceAll("/",".");
                            result[++n] = name.toCharArray();
                        }
                    } else {
                        if(classExtensionIdx == -1) {
                            if(matchesKind(entryName,fileKind)) {
                                result[++n] = entryName.toCharArray();                                
                            }
                        }
                    }
                }
            }
            // set up the result array
            res = new char[++n][];
            System.arraycopy(result, 0, res, 0, n);
        } catch (IOException e) {
            throw new ClassFormatErrors().readError(e,jarPath);	
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException ioe) {
                    // ignore the exception
                }
            }
        }
        return res;
    }

    /**
     * Lists the content of a path.
     * @param resourceName The name used to look for resources.
     * @param resourceType The type of the resource.
     * @param localOnly True to search the JAR files only.
     * @param checkSubDir Should be subdirectories scanned.
     * @return The names found, or <code>null</code> if no entry matches.
     */
    @Override
    public String [] listResources(String resourceName, int resourceType, boolean localOnly, boolean checkSubDir) {
        String []paths = classPaths;
        ArrayList resourceList = new ArrayList();
        // resource name = package or simple path
        String genericResourceName = resourceName.replace('.','/');
        // finish with a slash 
        if (genericResourceName.charAt(genericResourceName.length()-1) != '/') {
            genericResourceName += '/';
        }
        boolean foundOne = false;
        for(int j = 0; j < paths.length; j++) {
            // With localOnly set, directories are skipped and only jar files are searched.
            if (paths[j].endsWith(".jar")) {
                foundOne |= collectJarEntries(paths[j],genericResourceName,resourceList,resourceType,checkSubDir);
            } else if (!localOnly) {
                foundOne |= collectDirEntries(paths[j],genericResourceName,resourceList,resourceType,checkSubDir);
            }
        }
        // null, not an empty array, means no entry anywhere matched the package, even if a match
        // had no file of the wanted kind.
        if (!foundOne) {
            return null;
        }
        String []res = new String[resourceList.size()];
        res = (String[])resourceList.toArray(res);
        return res;
    }

    /**
     * Completes the given list with the content of the jar entry
     * matching the given package name. If checkSubDir is set, the entry
     * will check for a matching subdirectories. 
     * For example, if the package name is "java/lang/":  
     * <ul>
     * <li>All the files having java/lang/ as prefix will be added 
     * if checkSubDir is set.</li>
     * <li>Only the files directly in java/lang/ will be added if 
     * checkSubDir is not set.</li>
     * </ul>
     * @param jarFile the name of the jar file
     * @param packName the package name to match
     * @param packageList the list to complete.
     * @param fileKind the kind of the searched files.
     * @param checkSubDir should be subdirectories scanned. 
     * @return a boolean indicating if there is in the jar file such 
     *  a package.
     */
    public boolean collectJarEntries(String jarFile, String packName, ArrayList packageList, int fileKind, boolean checkSubDir) {
        if (fileKind == KIND_CLASS) {
            return collectJarClasses(jarFile,packName,packageList,checkSubDir);
        }
        JarFile jar = null;
        boolean found = false;
        try {
            jar = new JarFile(jarFile, false);
            for(Enumeration entries = jar.entries();entries.hasMoreElements();) {
                JarEntry entry = (JarEntry)entries.nextElement();
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    boolean keepIt = false;
                    if (checkSubDir) {
                        // We keep just the name starting with package name.
                        keepIt = entryName.startsWith(packName) ;
                    } else {
                        // Extract package name (text up to the last slash).
                        int slash = entryName.lastIndexOf('/');
                        // With no slash the index is -1, so the package is "" and only an empty
                        // packName matches root entries.
                        String guessedPackage = entryName.substring(0,slash+1);
                        keepIt = guessedPackage.equals(packName);
                    }
                    if (keepIt) {                
                        // found is set for any entry in the package, even one whose kind then
                        // filters it out.
                        found = true;
                        if(matchesKind(entryName,fileKind)) {
                            packageList.add(entryName);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {}
            }
        }
        return found;
    }

    /**
     * Completes the given list with the list of classes matching the 
     * given package name (directory name). 
     * For example, if the package name is "java/lang/":  
     * <ul>
     * <li>All the classes having java.lang.* packages will be added 
     * if checkSubDir is set.</li>
     * <li>Only the classes java.lang.* will be added if 
     * checkSubDir is not set.</li>
     * </ul>
     * @param jarFile the name of the jar file
     * @param packageName the directory to match
     * @param classList the list to complete.
     * @param checkSubDir should be the subdirectories scanned. 
     * @return a boolean indicating if there is in the jar file such 
     *  a package.
     */
    public boolean collectJarClasses(String jarFile, String packageName, ArrayList classList, boolean checkSubDir) {
        JarFile jar = null;
        boolean found = false;
        // Index of the package's final slash; an entry directly in the package has its last slash
        // exactly there.
        int packLength = packageName.length()-1;
        try {
            jar = new JarFile(jarFile, false);
            for(Enumeration entries = jar.entries() ; entries.hasMoreElements();) {
                JarEntry entry = (JarEntry)entries.nextElement();
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    if(!entryName.startsWith(packageName)) {
                        // The file doesn't match package first characters,
                        // skip it.
                        continue;
                    }
                    boolean keepIt = checkSubDir ? true : entryName.lastIndexOf('/')==packLength;
                    if (keepIt) {
                        found = true;
                        int classExtensionIdx = entryName.lastIndexOf(".class");
                        if (classExtensionIdx != -1) {
                            // Class names keep their slashes here, unlike listClassNamesInJar
                            // which turns them into dots.
                            String name = entryName.substring(0,classExtensionIdx);
                            classList.add(name);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {}
            }
        }
        return found;
    }

    /**
     * Completes the given list with the entries found in the directory
     * of the given package under a class path directory.
     * Subdirectories are always scanned.
     * @param pathName the class path directory.
     * @param packName the package directory name.
     * @param classList the list to complete.
     * @param fileKind the kind of the searched files.
     * @param checkSubDir not used.
     * @return a boolean indicating if there is such a directory.
     */
    public boolean collectDirEntries(String pathName, String packName, ArrayList classList,int fileKind, boolean checkSubDir) {
        String fullPackagePathName = pathName+File.separator+packName;
        // Subdirectories are always scanned; the checkSubDir argument is not passed on.
        boolean found = collectDirFiles(fullPackagePathName,packName,classList,fileKind,true);
        return found;
    }

    /**
     * Looks at the files in a given directory and adds them to the
     * given list.
     * @param path The directory path to search.
     * @param pack The name of the package.
     * @param packageList The list to complete.
     * @param fileKind The kind of the searched files.
     * @param checkSubDir True for a subdirectory scan, false otherwise.
     * @return <code>true</code> if the path is a directory.
     */
    private boolean collectDirFiles(String path,String pack,ArrayList packageList,int fileKind,boolean checkSubDir) {
        File pack_file = new File(path);
        if (!pack_file.isDirectory()) {
            return false;
        }
        File[] fileList = pack_file.listFiles();
        // Files are visited in reverse listing order, and listing order itself is not fixed by the
        // platform.
        for (int i = fileList.length; --i>=0;) {
            File currentFile = fileList[i];
            String fileName = currentFile.getName();
            if(currentFile.isDirectory() && checkSubDir) {
                // Sub package names are built with the platform separator and turned into '/' when
                // an entry is added.
                String guessedSubPackName = pack+fileName+fileSeparator;
                collectDirFiles(currentFile.getAbsolutePath(),guessedSubPackName,packageList,fileKind,checkSubDir);
            } else {
                if(fileKind == KIND_CLASS) {
                    // extract class name
                    int classExtensionIdx = fileName.lastIndexOf(".class");
                    if (classExtensionIdx != -1) {
                        String className = pack+ fileName.substring(0,classExtensionIdx);
                        if (this.fileSeparator != '/') { 
                            className = className.replace(this.fileSeparator,'/');                            
                        }
                        packageList.add(className);
                    }
                } else {
                    if(matchesKind(fileName,fileKind)) {
                        String className = pack+ fileName;
                        if (this.fileSeparator != '/') { 
                            className = className.replace(this.fileSeparator,'/');                            
                        }
                        packageList.add(className);                        
                    }
                }
            }
        }
        return true;
    }

    /**
     * Tests if a resource name matches a kind of file.
     * @param resourceName The name of the resource.
     * @param fileKind The kind of the resource.
     * @return A boolean indicating if the resource is of the given kind.
     */
    public static boolean matchesKind(String resourceName,int fileKind) {
        // Resources are any files except sources, classes and anything under META-INF.
        if(fileKind == KIND_RESOURCE){
            if(resourceName.endsWith(".java")) {
                return false;
            } else if(resourceName.endsWith(".class")) {
                return false;
            } else if(resourceName.startsWith("META-INF")) {
                return false;
            } else {
                return true;
            }
        } else if(fileKind == KIND_DATA) {
            // Data files must both sit under META-INF and end in ".data".
            if (resourceName.endsWith(".data") && resourceName.startsWith("META-INF")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

	
	public boolean jarHasDirectory(String jarPath,String directory) {
		boolean rslt = false;
		JarFile jfile = null;
		try {
			jfile = new JarFile(jarPath, false);
			// Jar directory entries end with '/', so the slash is appended before the lookup.
			ZipEntry entry = jfile.getEntry(directory+"/");
			if (entry == null) {
				rslt = false;
			} else {
				rslt = entry.isDirectory();
			}
		} catch (Exception e) {
			rslt = false;
		} finally {
			if (jfile != null) {
				try {
					jfile.close();
				} catch (IOException ioe) {}
			}
		}
		return rslt;
	}	

    /** 
     * Finds the class path entry containing the given package. 
     */
	@Override
	public String findClassPathContaining(String pkgName){
		String[] paths = this.classPaths;
		String pkg = pkgName.replace('.','/');
		for(int index = 0; index < paths.length; index++) {
			String currentPath = paths[index];
			// A jar that lacks the package falls through to the directory test on the same path
			// string.
			if(currentPath.endsWith(".jar") && jarHasDirectory(currentPath,pkg)) {
				return currentPath;
			}
			if((new File(currentPath+File.separator+pkg)).isDirectory()) {
				return currentPath;
			}
		}
		return null;
	}

	@Override
	public void setClassPaths(String[] classPath) {
		this.classPaths = classPath;
		ArrayList entries = new ArrayList();
		for(int i=0;i<classPath.length;i++){
			File file = new File(classPath[i]);
			// Paths that do not exist, or are neither jars nor directories, are left out of the
			// entries but kept in classPaths.
			if(file.exists()){
				ClassPath entry;
				if(isJarFile(classPath[i]))
					entry = new JarClassPath(file);
				else if(file.isDirectory()) 
					entry = new DirectoryClassPath(file);
				else
					continue;
				entries.add(entry);
			}
		}
		this.classPathEntries = (ClassPath[])entries.toArray(new ClassPath[entries.size()]);
	}

	
	private boolean isJarFile(String path){
		return path.endsWith(".jar");
	}
	
	@Override
	public String []getClassPaths(){
		return classPaths;
	}
	
	@Override
	public ClassPath []getClassPathEntries() {
		return classPathEntries;
	}
}
