/*
 * Mock action that answers with the value of one expression; structural comparison and hashing
 * delegate to that expression, and it dispatches to visitReturn.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.expression.Expression;

import java.util.Objects;

public final class ReturnAction extends MockAction {
  /**
   * Expression whose value is returned; equals, sameAs, contentHash and toString all read it
   * without a null check.
   */
  public final Expression step;

  public ReturnAction(final Expression step) {
    this.step = step;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final ReturnAction that = (ReturnAction) o;
    return step.equals(that.step);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(step);
  }

  /**
   * Compares the expressions structurally, so it can be true where equals is false.
   */
  @Override public final boolean sameAs(final Object obj) {
    if(obj instanceof ReturnAction) {
      return this.step.sameAs(((ReturnAction) obj).step);
    }
    return false;
  }

  /**
   * Delegates to the expression's contentHash so that it agrees with sameAs.
   */
  @Override public final int contentHash() {
    return step.contentHash();
  }

  /**
   * Prints the step's identity, e.g. return(<identity>), not its full text.
   */
  @Override public final String toString() {
    return new StringBuilder()
        .append("return(")
        .append(step.getIdentity())
        .append(")")
        .toString();
  }

  @Override
  public final <U> U accept(final MockActionVisitor<U> visitor) {
    return visitor.visitReturn(this);
  }
}
