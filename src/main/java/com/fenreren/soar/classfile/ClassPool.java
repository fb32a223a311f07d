/*
 * Interns names as NamedSymbol objects keyed by their chars, so each distinct name maps to one
 * symbol. It also keeps a pool-wide dirty flag.
 */
package com.fenreren.soar.classfile;

import com.common.util.CharTable;

public class ClassPool {
    public CharTable table = new CharTable();
    /**
     * Starts true; internDirty sets it again, and nothing in this class clears it.
     */
    public boolean dirty = true;

    /**
     * Returns the existing symbol for an equal key, and creates and stores a new one only on the
     * first request.
     */
    public NamedSymbol intern(char[] name) {
        NamedSymbol s = (NamedSymbol) table.get(name);
        if (s == null) {
            table.put(name, s = new NamedSymbol(name));
        }
        return s;
    }

    /**
     * Like intern, but also marks the symbol referenced and flags the pool dirty, even when the
     * symbol already existed.
     */
    public NamedSymbol internDirty(char[] name) {
        NamedSymbol sym = intern(name);
        sym.referenced = true;
        dirty = true;
        return sym;
    }
}
