package com.fenreren.soar.code;

/**
 * The code tree of a method: its basic blocks.
 */
public class MethodCode {
}
