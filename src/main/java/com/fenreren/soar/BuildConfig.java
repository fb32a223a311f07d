package com.fenreren.soar;

import com.common.util.CharPool;

/**
 * The symbol pool of a run and the well-known names interned in it.
 */
public class BuildConfig {

	public final CharPool symbolTable;

	public BuildConfig(CharPool symbolTable) {
		this.symbolTable = symbolTable;
	}
}
