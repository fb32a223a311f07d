package com.fenreren.soar.generator.natives.impl;

import com.fenreren.soar.engine.CodeGenerator;

/**
 * The code the linker provides for a native method.
 */
public interface NativeImplementation {

	/**
	 * Emits the method's body through the generator, in place of the native method.
	 */
	void generate(CodeGenerator generator);
}
