package com.fenreren.soar.code;

/**
 * A basic block of a method's code.
 */
public class BasicBlock {
}
