package com.zalviren.tir.typeterm;

import java.lang.reflect.TypeVariable;

/**
 * This exception is thrown when performing a merge between two {@link TypeSubstitution} objects
 * that does not result in a well-defined map.
 */
public final class SubstitutionCycleException extends Exception {

  private final String substitutionDescription;

  private final TypeVariable<?> variable;

  private final TypeTerm type;

  public SubstitutionCycleException(
      String substitutionDescription, TypeVariable<?> variable, TypeTerm type) {
    this.substitutionDescription = substitutionDescription;
    this.variable = variable;
    this.type = type;
  }

  @Override
  public final String getMessage() {
    // The message is built on each call from the fields stored at construction.
    return "Adding substitution from "
        + variable
        + " to "
        + type
        + " would introduce a cycle in the substitution "
        + substitutionDescription;
  }
}
