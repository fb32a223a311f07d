package com.acme.app;

/** Example bundle "app" for the README: its activator uses the package "core" exports. */
public class Main {
	public static int start() {
		// Uses the package that bundle core exports, so this returns 6.
		return com.acme.core.Util.twice(3);
	}
}
