/*
 * Mock action that carries no data and dispatches to visitCallRealMethod; every instance is
 * structurally identical to every other.
 */
package com.zalviren.tir.mock.action;

public final class CallRealMethodAction extends MockAction {
  @Override public final boolean sameAs(final Object obj) {
    return obj instanceof CallRealMethodAction;
  }

  /**
   * Since sameAs accepts any instance of this class, the content hash depends only on the class,
   * which keeps it consistent with sameAs.
   */
  @Override public final int contentHash() {
    return getClass().hashCode();
  }

  @Override public final String toString() {
    return "callRealMethod";
  }

  @Override
  public final <U> U accept(final MockActionVisitor<U> visitor) {
    return visitor.visitCallRealMethod(this);
  }
}
