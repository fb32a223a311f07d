package com.base.hierarchy.api.model;

/**
 * A type in the class hierarchy, which another type can be matched against.
 */
public interface HierarchyNode {
}
