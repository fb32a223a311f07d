package com.fenreren.soar.engine.nativeinterface.members;

import com.base.util.ObjectVector;
import com.common.util.CharPool;
import com.fenreren.soar.classfile.Attribute;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.classfile.MethodInfo;
import com.fenreren.soar.engine.nativeinterface.StackGroupHandler;

/**
 * The members that stack group files name (formatted method names, interned), each with the
 * method of a loaded class it names once resolve has run (null when none does).
 */
public class MemberTableWriter {

	public final char[][] names;
	public final MethodInfo[] methods;

	public MemberTableWriter(ObjectVector memberNames) {
		names = new char[memberNames.size()][];
		// Names keep the loader's order; methods[i] belongs to names[i].
		memberNames.copyInto(names);
		// Every entry is null until resolve runs.
		methods = new MethodInfo[names.length];
	}

	/**
	 * Finds each member among the methods of the classes the loader has loaded (none is loaded
	 * here). A member "a.b.C.m(int)void" is looked for in class a/b/C.
	 */
	public void resolve(Attribute loader, CharPool pool) {
		for (int i = names.length; --i >= 0;) {
			String name = new String(names[i]);
			int open = name.indexOf('(');
			// The class ends at the last dot before '(': in "a.b.C.m(int)void", open is 7 and dot
			// is 5, so the class is "a.b.C".
			int dot = open < 0 ? -1 : name.lastIndexOf('.', open);
			// A name with no '(' or no class part has no type to search and stays unresolved.
			if (dot <= 0) {
				continue;
			}
			LoadedClass type = loader.findType(name.substring(0, dot).replace('.', '/').toCharArray());
			MethodInfo[] candidates = type == null ? null : type.methods;
			for (int m = candidates == null ? 0 : candidates.length; --m >= 0;) {
				MethodInfo method = candidates[m];
				// The comparison is by identity, so it matches only when formatMethodName returns
				// the same interned array as the stored name. Among several matches, the lowest
				// index wins because the loop runs downward.
				if (StackGroupHandler.formatMethodName(pool, method.owner.name, method.name, method.descriptor) == names[i]) {
					methods[i] = method;
				}
			}
		}
	}

	/** The names that resolve found no method for. */
	public char[][] unresolved() {
		ObjectVector missing = new ObjectVector();
		// Results keep the order of names.
		for (int i = 0; i < names.length; i++) {
			if (methods[i] == null) {
				missing.add(names[i]);
			}
		}
		char[][] result = new char[missing.size()][];
		missing.copyInto(result);
		return result;
	}
}
