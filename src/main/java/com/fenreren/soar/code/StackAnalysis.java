package com.fenreren.soar.code;

import com.base.util.ObjectTable;
import com.base.util.ObjectVector;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.code.node.InstrCall;
import com.fenreren.soar.code.node.NodeList;

/**
 * The stack that calls from a method need, over the selected methods: the method's frame plus
 * the largest need of the methods its code may call. Methods that call one another (a cycle)
 * share one need, their frames counted once each, since deeper recursion has no bound here.
 */
public class StackAnalysis {

	/** The method the thread starts with. */
	public MethodInfo entrypoint;

	/** The cycles of calls that the entry point reaches, one method code per method. */
	public MethodCode[][] cycles;

	/** Each selected method's need (an Integer, in bytes). */
	public ObjectTable stackSizes = new ObjectTable();

	/** The selected methods by name and descriptor. */
	private final ObjectTable byName = new ObjectTable();

	/** Per method visited: its visit number, the lowest number it reaches, 1 while on the stack. */
	private final ObjectTable marks = new ObjectTable();
	private final ObjectVector stack = new ObjectVector();
	private final ObjectVector found = new ObjectVector();
	private int counter;
	private boolean keepCycles;

	public StackAnalysis(MethodInfo entrypoint, MethodInfo[] methods) {
		this.entrypoint = entrypoint;
		// Methods are grouped by name plus descriptor, so a call finds every same-named candidate
		// in one lookup.
		for (int i = methods.length; --i >= 0;) {
			String key = new String(methods[i].name) + new String(methods[i].descriptor);
			ObjectVector named = (ObjectVector) byName.get(key);
			if (named == null) {
				byName.put(key, named = new ObjectVector());
			}
			named.add(methods[i]);
		}
		// Only the entry point's walk records cycles; the later walks just give the remaining
		// methods their need.
		keepCycles = true;
		walk(entrypoint);
		keepCycles = false;
		found.copyInto(cycles = new MethodCode[found.size()][]);
		// Methods the entry point never reaches still get a need; any already marked keep it.
		for (int i = methods.length; --i >= 0;) {
			if (marks.get(methods[i]) == null) {
				walk(methods[i]);
			}
		}
	}

	/** A method's frame in bytes: its locals (at least its arguments) and its operand stack, a word each. */
	public static int frameSize(MethodInfo method) {
		// Example: maxLocals 3, argSlotCount 5, maxStack 2 give (5 + 2) * 4 = 28 bytes.
		return (Math.max(method.maxLocals, method.argSlotCount) + method.maxStack) * 4;
	}

	/**
	 * Tarjan's walk: once every method a method reaches is done, the methods that reach it back
	 * (its cycle, if any) are on the stack above it and get their need together.
	 */
	private void walk(MethodInfo method) {
		// Visit number, lowest visit number reached (starts as its own), and 1 while on the stack.
		int[] mark = {counter, counter++, 1};
		marks.put(method, mark);
		stack.add(method);
		MethodInfo[] callees = callees(method);
		for (int i = callees.length; --i >= 0;) {
			int[] next = (int[]) marks.get(callees[i]);
			if (next == null) {
				walk(callees[i]);
				// A callee walked just now: its lowest reach becomes ours if lower.
				mark[1] = Math.min(mark[1], ((int[]) marks.get(callees[i]))[1]);
			} else if (next[2] == 1) {
				// A callee still on the stack is in our cycle; a finished one (flag 0) lies in
				// another component and is ignored.
				mark[1] = Math.min(mark[1], next[0]);
			}
		}
		// Not the root of its component: the root collects all members once its own walk ends.
		if (mark[1] != mark[0]) {
			return;
		}
		// The component is this method and everything pushed above it.
		int first = stack.lastIndexOf(method);
		int frames = 0;
		int deepest = 0;
		// Several members make a cycle; a lone method is one only if it calls itself.
		boolean cyclic = stack.size() - first > 1;
		for (int m = first; m < stack.size(); m++) {
			MethodInfo member = (MethodInfo) stack.get(m);
			frames += frameSize(member);
			callees = callees(member);
			for (int i = callees.length; --i >= 0;) {
				int[] next = (int[]) marks.get(callees[i]);
				if (next[2] == 1) {
					// on the stack from this method up: in the cycle
					cyclic = true;
				} else {
					// A callee off the stack belongs to a finished component, so its need is
					// already stored.
					deepest = Math.max(deepest, ((Integer) stackSizes.get(callees[i])).intValue());
				}
			}
		}
		// Every member gets one need, the sum of their frames plus the deepest need outside:
		// frames 24 and 40 with an outside need of 100 give 164 each.
		MethodCode[] cycle = new MethodCode[stack.size() - first];
		// Popping top down and clearing the flag marks each member done, so later edges into it
		// read its stored need.
		for (int m = stack.size(); --m >= first;) {
			MethodInfo member = (MethodInfo) stack.remove(m);
			((int[]) marks.get(member))[2] = 0;
			stackSizes.put(member, Integer.valueOf(frames + deepest));
			cycle[m - first] = member.codeReader;
		}
		// Cycles found in the later walks are not recorded.
		if (cyclic && keepCycles) {
			found.add(cycle);
		}
	}

	/**
	 * The selected methods the code of a method may call: the one a call names, and for a call
	 * that dispatches, each one with its name and descriptor in a subtype of the named one's class.
	 */
	private MethodInfo[] callees(MethodInfo method) {
		ObjectVector result = new ObjectVector();
		// A method without code calls nothing.
		BasicBlock[] blocks = method.codeReader == null ? new BasicBlock[0] : method.codeReader.blocks;
		for (int b = blocks.length; --b >= 0;) {
			NodeList nodes = blocks[b].nodes;
			for (int n = nodes.lastIndex; n >= 0; n--) {
				if (!(nodes.nodes[n] instanceof InstrCall)) {
					continue;
				}
				MethodInfo called = ((InstrCall) nodes.nodes[n]).method;
				ObjectVector named = (ObjectVector) byName.get(new String(called.name) + new String(called.descriptor));
				// A call to a method outside the selection finds no group and adds no callee.
				for (int i = named == null ? 0 : named.size(); --i >= 0;) {
					MethodInfo target = (MethodInfo) named.get(i);
					if ((target == called || called.isOverridable() && target.owner.isCompatibleWith(called.owner))
							&& !result.contains(target)) {
						result.add(target);
					}
				}
			}
		}
		MethodInfo[] callees = new MethodInfo[result.size()];
		result.copyInto(callees);
		return callees;
	}
}
