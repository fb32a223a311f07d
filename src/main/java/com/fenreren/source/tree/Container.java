package com.fenreren.source.tree;

/**
 * What holds compilation units (a package, say).
 */
public interface Container {
}
