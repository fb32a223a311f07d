/*
 * Runs small uses of the library classes one after another and checks each result: a source file's
 * size, a compilation unit built from its contents, a member found by name in a class node, two
 * byte slices compared, and a type reference that holds a class.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.common.util.CharPool;
import com.fenreren.soar.classfile.ByteSlice;
import com.fenreren.soar.classfile.ImageTypeRef;
import com.fenreren.soar.classfile.MemberFinder;
import com.fenreren.soar.walk.source.FileSource;
import com.fenreren.soar.walk.unit.UnitSource;
import com.fenreren.source.CompilationUnit;
import com.fenreren.source.SourceFile;

import ist.classfile.model.JavaClass;
import ist.tree.node.ClassNode;
import ist.tree.node.MemberNode;
import ist.tree.node.MemberTableNode;
import ist.tree.node.Node;
import ist.tree.node.StaticMethodNode;

import org.junit.jupiter.api.Test;

/** The examples of the README's library pieces. */
class LibraryExamplesTest {

	@Test
	void theExamplesOfTheReadmeRun() {
		SourceFile file = new FileSource("class A {}".toCharArray(), true, 10);
		CompilationUnit unit = new UnitSource(file.getContents());
		// The member table holds <clinit> and run; looking up run returns the static method node,
		// not the first entry.
		MemberNode run = new MemberFinder(new ClassNode("A".toCharArray(), new Node[] {new MemberTableNode(new MemberNode[] {
				new MemberNode("<clinit>".toCharArray()), new StaticMethodNode("run".toCharArray())})})).findEntryByName("run".toCharArray());
		// A slice that starts at 0 and is moved on by 6 is compared with a slice that starts at 6.
		boolean same = new ByteSlice(file.getContents(), 0).plus(6).sameAs(new ByteSlice(file.getContents(), 6));
		ImageTypeRef held = new ImageTypeRef(new JavaClass("A".toCharArray(), false), new CharPool());
		assertEquals(10, file.getSize());
		assertTrue(unit.isComplete() && unit.getAstNodeArray().length == 0);
		assertTrue(run instanceof StaticMethodNode);
		assertTrue(same);
		assertEquals("A", new String(held.type.name));
	}
}
