package com.zalviren.tir.a.array;

import com.zalviren.cover.runtime.ClassRegistry;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/**
 * Reads the length of an array.
 * The expression result type must always be {@code int}.
 * <pre>
 * Expression.read = false
 * Expression.write = false
 * </pre>
 */
public class ArrayLength extends Expression {
  /** Holds the expression which evaluates to the array from which the length is requested. */
  private Expression array;

  static {
    // Registering in the static block ties registration to class loading, before any instance
    // exists.
    ClassRegistry.register(ArrayLength.class);
  }

  /**
   * Creates a new array length expression.
   *
   * @param array The step previously resolved to an array object.
   * @param type The resolved result type, must be {@code int}.
   */
  public ArrayLength(final Expression array, final ResolvedType type) {
    super(ExpressionKind.arrayGetLength, type);
    // The operand must already resolve to an array type and the result must be int; both are
    // checked only when assertions are enabled.
    assert array.getType().isArray();
    assert type.getBinaryName().equals("int");
    this.array = array;
  }

  /**
   * Retrieves the expression which produces the object the length is requested for.
   *
   * @return The array Expression.
   */
  public final Expression getArray() {
    return array;
  }

  /**
   * Sets the expression which produces the object this length is requested for.
   *
   * @param array The array Expression to apply.
   */
  public final void setArray(final Expression array) {
    this.array = array;
  }

  @Override
  public final Expression[] getOperands() {
    // The array step is the only operand; the result type carries no child.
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
    if (!super.sameAs(o)) {
      return false;
    }
    final ArrayLength other = (ArrayLength) o;
    if (!array.sameAs(other.array)) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    // The hash combines the inherited content with the array step, matching the fields compared in
    // sameAs.
    return Objects.hash(super.contentHash(), array.contentHash());
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    builder.append("(");
    builder.append(array.getIdentity().toString());
    builder.append(")");
    builder.append(".length");
    return builder.toString();
  }
}
