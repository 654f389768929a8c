package com.zalviren.tir.a.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.FieldAccess;
import com.zalviren.tir.resolve.ResolvedType;

/**
 * Represents a JUnit4Test's {@code assertEquals} that tests two instances for equality.
 */
public class AssertEquals extends FieldAccess {

  /**
   * Creates an assertEquals object.
   * All references must have a resolved type.
   *
   * @param type The resolved type is a boolean.
   * @param owner The object expected to be equal.
   * @param argument The argument to test against the owner expression.
   * @param message The failure message.
   * @param readOnly Marks the assertion may not be changed.
   */
  public AssertEquals(
      final ResolvedType type,
      final Expression owner,
      final Expression argument,
      final String message,
      final boolean readOnly) {
    // Unlike the array variant, no type constraint is put on the compared operands.
    super(ExpressionKind.assertEquals, type, owner, argument, message, readOnly);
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
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    // A leading "!" in the printout marks the assertion as read-only.
    if (isReadOnly()) {
      builder.append("!");
    }
    builder.append("assertEquals(");
    builder.append(formatFailure());
    builder.append(")");
    return builder.toString();
  }
}
