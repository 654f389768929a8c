/*
 * Exposes a set of field declarations, which FieldDeclaration orders by name.
 */
package com.zalviren.tir;

import java.util.SortedSet;

public interface FieldContainer {
  SortedSet<FieldDeclaration> getFields();
}
