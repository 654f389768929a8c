package com.zalviren.tir.a.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.FieldAccess;
import com.zalviren.tir.resolve.ResolvedType;

/**
 * Represents a JUnit4Test's {@code assertArrayEquals} that tests two array instances for equality.
 */
public class AssertArrayEquals extends FieldAccess {

  /**
   * Creates an assertArrayEquals object.
   * All references must have a resolved type.
   *
   * @param type The resolved type is a boolean.
   * @param owner The object expected to be array object.
   * @param argument The argument to test against the owner expression.
   * @param message The failure message.
   * @param readOnly Marks the assertion may not be changed.
   */
  public AssertArrayEquals(
      final ResolvedType type,
      final Expression owner,
      final Expression argument,
      final String message,
      final boolean readOnly) {
    super(ExpressionKind.assertArrayEquals, type, owner, argument, message, readOnly);
    // Only arrays of primitive or boxed primitive elements are accepted, which excludes arrays of
    // general objects.
    assert owner.getType().isArray();
    assert owner.getType().getArrayBase().isValueType()
        || owner.getType().getArrayBase().isBoxedPrimitive();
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
    if (isReadOnly()) {
      // A leading "!" marks a read-only assertion in the printed form.
      builder.append("!");
    }
    builder.append("assertArrayEquals(");
    builder.append(formatFailure());
    builder.append(")");
    return builder.toString();
  }
}
