package com.acme.core;

/** Example bundle "core" for the README: the package it exports. */
public class Util {
	public static int twice(int x) {
		// Plain int arithmetic, so twice(3) is 6 and large values wrap.
		return x * 2;
	}
}
