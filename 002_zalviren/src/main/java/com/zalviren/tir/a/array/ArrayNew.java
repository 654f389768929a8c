package com.zalviren.tir.a.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/**
 * Creates a new array.
 */
public class ArrayNew extends Expression {
  /** The array length or an expression that determines it at run time. */
  private Expression array;

  /**
   * Creates an array new expression with the given resolved type and
   * the step determining the run-time length of the array.
   *
   * @param type The type of the array.
   * @param array The step determining the length.
   */
  public ArrayNew(final ResolvedType type, final Expression array) {
    super(ExpressionKind.arrayConstructor, type);
    // The type must be an array of at least one dimension, since toString strips the closing
    // bracket of the type name to splice in the length.
    assert type.isArray() && type.getArrayDepth() > 0;
    this.array = array;
  }

  /**
   * Retrieves the step determining the run-time array length.
   *
   * @return The step determining the length.
   */
  public final Expression getArray() {
    return array;
  }

  /**
   * Sets the step determining the run-time array length.
   *
   * @param length The step determining the length.
   */
  public final void setArray(final Expression length) {
    this.array = length;
  }

  @Override
  public final Expression[] getOperands() {
    // The single operand is the length step, so visitors walking operands reach it like any other
    // child.
    return new Expression[] {array};
  }

  @Override
  public final boolean isRead() {
    return false;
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
    // The superclass check is expected to reject other classes, which makes the cast below safe to
    // perform.
    if (!super.sameAs(o)) {
      return false;
    }
    final ArrayNew other = (ArrayNew) o;
    if (!array.sameAs(other.array)) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), array.contentHash());
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    builder.append("new ").append(getType().toString());
    // Drop the trailing ']' of the type so the length can be inserted.
    builder.replace(builder.length() - 1, builder.length(), "");
    // Constant lengths print their raw value, e.g. "new int[3]", while computed lengths print the
    // identity of the step producing them.
    if (array instanceof ConstantExpression) {
      builder.append(((ConstantExpression) array).getRawValue());
    } else {
      builder.append(array.getIdentity());
    }
    builder.append("]");
    return builder.toString();
  }
}
