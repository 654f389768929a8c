package com.zalviren.tir.expression;

/** Structural comparison of expressions. */
public interface Structural {

  /** True if the given object is structurally equal to this expression.
   *
   * @param other other expression to compare against
   * @return true if both are structurally equal, false otherwise.
   */
  boolean sameAs(Object other);

  /** Hash code over the same content that {@link #sameAs(Object)} compares. */
  int contentHash();
}
