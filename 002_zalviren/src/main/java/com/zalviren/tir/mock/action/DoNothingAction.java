/*
 * Data-free mock action that dispatches to visitDoNothing; every instance is structurally
 * identical to every other.
 */
package com.zalviren.tir.mock.action;

public final class DoNothingAction extends MockAction {
  @Override public final boolean sameAs(final Object obj) {
    return obj instanceof DoNothingAction;
  }

  /**
   * Hashing on the class alone matches sameAs, which treats any DoNothingAction as the same.
   */
  @Override public final int contentHash() {
    return getClass().hashCode();
  }

  @Override public final String toString() {
    return "doNothing";
  }

  @Override
  public final <U> U accept(final MockActionVisitor<U> visitor) {
    return visitor.visitDoNothing(this);
  }
}
