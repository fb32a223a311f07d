/*
 * Declares a resolver that is built from an AnalysisContext and offers name encoding, export and
 * import checks, immutable spec validation and a flag lookup for a loaded class. Its constructor
 * and every one of its methods throw a RuntimeException unconditionally, so none of them returns
 * normally.
 */
package com.fenreren.soar.bundle;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.engine.resource.ResourceType;
import com.fenreren.soar.engine.ResourceHandle;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.immutables.format.model.ImmutableEntry;

public class BundleResolver {
	
	
 public BundleResolver(AnalysisContext context) {
  throw new RuntimeException();
 }

 public void encodeName(char[] name) {
  throw new RuntimeException();
 }

 public void checkExport(ResourceHandle reference, MethodInfo descriptor, ResourceType type) {
  throw new RuntimeException();
 }

 public void validateSpecs(ImmutableEntry[] immutables) {
  throw new RuntimeException();
 }

 public void checkImport(ResourceHandle callee, LoadedClass caller, ResourceType type) {
  throw new RuntimeException();
 }

 public byte getFlags(LoadedClass declaringClass) {
  throw new RuntimeException();
 }

}
