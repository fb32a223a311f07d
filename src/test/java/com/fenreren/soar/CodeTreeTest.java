/*
 * Links a small program with Main.run and checks what the analysis builds from it: the basic
 * blocks of f, the code tree of the constructor with the fields it accesses, and NodeCounter on a
 * node list built by hand.
 */
package com.fenreren.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.FieldInfo;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.code.BasicBlock;
import com.fenreren.soar.code.flow.HandlerNode;
import com.fenreren.soar.code.node.AssignStmtNode;
import com.fenreren.soar.code.node.IncDecNode;
import com.fenreren.soar.code.node.Node;
import com.fenreren.soar.code.node.NodeList;
import com.fenreren.soar.walk.NodeCounter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeTreeTest {

	/**
	 * f has a loop, a switch with two cases and a default, and a try with a catch, which together
	 * give branch targets, switch targets and a handler.
	 */
	static final String FLOW = "public class Flow {\n"
			+ " static int count; int total;\n"
			+ " Flow(int n) { total = f(n); count = count + 1; }\n"
			+ " static int f(int n) {\n"
			+ "  int s = 0;\n"
			+ "  for (int i = 0; i < n; i++) { switch (i) { case 0: s += 1; break; case 5: s += 2; break; default: s += 3; } }\n"
			+ "  try { s = s / n; } catch (RuntimeException e) { s = -1; }\n"
			+ "  return s;\n"
			+ " }\n"
			+ " public static void main(String[] a) { new Flow(a.length); }\n}";

	@TempDir
	Path dir;

	/**
	 * Fails the test on any reported error and puts the captured output in the message.
	 */
	AnalysisContext link() throws Exception {
		String path = TestPrograms.STUBS + java.io.File.pathSeparator + TestPrograms.compile(dir, FLOW);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnalysisContext context = Main.run(new String[] {"--classpath", path, "--main", "Flow"}, new PrintStream(out, true));
		assertFalse(context.reporter.hasErrors(), out.toString());
		return context;
	}

	/**
	 * Returns the first method with that name and fails the test if there is none.
	 */
	static MethodInfo method(LoadedClass type, String name) {
		for (MethodInfo m : type.methods) {
			if (new String(m.name).equals(name)) {
				return m;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	void loopSwitchAndHandlerGiveTheBlocksOfTheBytecode() throws Exception {
		MethodInfo f = method(link().entryPoint.owner, "f");
		// Indexed by bytecode offset; each non-synthetic block is stored at its start offset, as
		// the loop below checks.
		BasicBlock[] byOffset = f.basicBlocks;
		// every branch target, switch case and the handler start a block, and all are reachable
		int blocks = 0;
		for (BasicBlock block : f.codeReader.blocks) {
			// Synthetic blocks have no bytecode offset, so they are left out of both the count and
			// the offset check.
			if (!block.synthetic) {
				blocks++;
				assertTrue(block.walked, "block at " + block.start);
				assertSame(block, byOffset[block.start]);
			}
		}
		int handler = f.getExceptionHandlerPc(0);
		Node first = byOffset[handler].nodes.nodes[0];
		// The handler's block begins with a HandlerNode whose target is the caught class.
		assertSame(Attribute.runtimeExceptionClass, ((HandlerNode) first).target);
		// the division inside the try range may throw, so it starts a block of its own
		int division = f.getExceptionStartPc(0);
		// The method's bytes start at codeBase in the class file's code array, so offsets are
		// added to it while scanning forward from the try start for the division's opcode byte.
		while ((f.owner.classFile.code[f.codeBase + division] & 0xFF) != 0x6c) {
			division++;
		}
		// end is one past the one-byte division, so the block holds that instruction alone.
		assertTrue(byOffset[division] != null && byOffset[division].end == division + 1);
		// entry, loop test, switch, three cases, increment, try, division, its store, the end of
		// the try range, handler, join and return
		assertEquals(14, blocks);
		// The first block in reading order is synthetic, and the method is expected to have a
		// dispatcher.
		assertTrue(f.codeReader.blocks[0].synthetic && f.hasDispatcher());
	}

	@Test
	void codeTreeHoldsTheFieldsAndCallsOfTheCode() throws Exception {
		AnalysisContext context = link();
		MethodInfo init = method(context.entryPoint.owner, "<init>");
		NodeCounter counter = new NodeCounter();
		init.codeReader.accept(counter);
		// Object.<init>, this.total = f(n), count = count + 1, return
		assertEquals(8, counter.nodeCount);
		StringBuilder fields = new StringBuilder();
		for (FieldInfo field : context.accessedFields) {
			if (field.owner == init.owner) {
				fields.append(field.name).append(' ');
			}
		}
		// Only Flow's fields are kept, and the expected string also fixes their order: total, then
		// count.
		assertEquals("total count ", fields.toString());
	}

	@Test
	void anIncrementAndAnAssignmentAreCountedAsThemselves() {
		NodeList nodes = new NodeList();
		// The nodes are built with null, and the counter is expected to count two, see the
		// assignment, and see neither synchronization nor a field access.
		nodes.add(new IncDecNode(null));
		nodes.add(new AssignStmtNode(null));
		NodeCounter counter = new NodeCounter();
		nodes.accept(counter);
		assertEquals(2, counter.nodeCount);
		assertTrue(counter.seenAssign);
		assertFalse(counter.seenSync || counter.seenFieldAccess);
	}
}
