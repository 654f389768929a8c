package com.zalviren.tir.a.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.BinaryExpression;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.ValueSource;

import java.util.Objects;

/**
 * Describes the need to write an array cell.
 *
 * <pre>
 * Expression.read = false
 * Expression.write = false
 * </pre>
 */
public class ArrayStore extends BinaryExpression implements ValueSource {
  /** The expression producing the value to write to the cell. */
  private Expression value;

  /**
   * Creates a new array write step with the expression assigning the value.
   * The type of the array must be compatible with the value that is assigned.
   *
   * @param array The step resolved to an array, the assignment target.
   * @param index The expression determining the array index.
   * @param value The value to write to the array cell.
   */
  public ArrayStore(final Expression array, final Expression index, final Expression value) {
    super(ExpressionKind.arrayStore, array, index);
    // The type of the store itself must accept the value's type, so the value must be given when
    // the store is built.
    assert getType().isAssignableFrom(value.getType());
    this.value = value;
  }

  @Override
  public final Expression getValue() {
    return value;
  }

  /**
   * Sets the value producing expression.
   *
   * @param value The value producing step.
   */
  public final void setValue(final Expression value) {
    this.value = value;
  }

  @Override
  public final Expression[] getOperands() {
    // The value follows array and index, so operand order is array, index, value.
    return new Expression[] {left, right, value};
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
    if (!super.sameAs(o)) {
      return false;
    }
    final ArrayStore other = (ArrayStore) o;
    // Array and index are compared by the superclass; this adds only the value.
    if (!value.sameAs(other.value)) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), value.contentHash());
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // The output looks like the load form followed by " = value".
    builder.append(describeOperands());
    builder.append(" = ");
    builder.append(describeValue());
    return builder.toString();
  }
}
