package com.zalviren.tir.a.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.FieldAccess;
import com.zalviren.tir.resolve.ResolvedType;

/**
 * Represents a JUnit4Test's {@code assertSame} that tests two instances of same reference.
 */
public final class AssertSame extends FieldAccess {

  /**
   * Creates an assertSame object.
   * All references must have a resolved type.
   *
   * @param type The resolved type is a boolean.
   * @param unexpected The object expected to be the same reference as the second.
   * @param second The object to test against the first.
   * @param message The failure message.
   * @param readOnly Marks the assertion may not be changed.
   */
  public AssertSame(
      final ResolvedType type,
      final Expression unexpected,
      final Expression second,
      final String message,
      final boolean readOnly) {
    // The first operand, named unexpected here, is placed in the owner position and the second in
    // the argument position.
    super(ExpressionKind.assertSame, type, unexpected, second, message, readOnly);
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
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    // A read-only assertion is printed with a leading "!".
    if (isReadOnly()) {
      builder.append("!");
    }
    builder.append("assertSame(");
    builder.append(formatFailure());
    builder.append(")");
    return builder.toString();
  }
}
