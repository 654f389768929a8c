package com.zalviren.tir.a.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Addressable;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/**
 * Expresses the {@code assertThrows} assertion.
 */
public final class AssertThrows extends Expression implements Addressable {
  /** The expression to be tested whether it throws the configured exception. */
  private Expression expression;

  /**
   * Creates a new {@code assertThrows} assertion step.
   *
   * @param type The expected exception type.
   * @param expression The step that is expected to throw the exception.
   */
  public AssertThrows(final ResolvedType type, final Expression expression) {
    // The resolved type is the expected exception, not the result type of the tested step.
    super(ExpressionKind.assertException, type);
    this.expression = expression;
  }

  /**
   * Retrieves the expression that is expected to throw the exception.
   *
   * @return The expression that is expected to throw the exception.
   */
  public final Expression getExpression() {
    return expression;
  }

  /**
   * Sets the expression that is expected to throw the exception.
   *
   * @param expression The expression that is expected to throw the exception.
   */
  public final void setExpression(final Expression expression) {
    this.expression = expression;
  }

  @Override
  public final Expression[] getOperands() {
    // The tested step is the only operand, so rewrites of it also go through setExpression.
    return new Expression[] {expression};
  }

  @Override
  public final boolean isWrite() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean sameAs(final Object o) {
    if (!super.sameAs(o)) {
      return false;
    }
    final AssertThrows other = (AssertThrows) o;
    // The exception type is compared by the superclass; this adds the tested step.
    if (!expression.sameAs(other.expression)) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), expression.contentHash());
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    builder.append("assertThrows(");
    // The expected exception type is printed before the identity of the tested step.
    builder.append(getType());
    builder.append(", ");
    builder.append(expression.getIdentity());
    builder.append(")");
    return builder.toString();
  }
}
