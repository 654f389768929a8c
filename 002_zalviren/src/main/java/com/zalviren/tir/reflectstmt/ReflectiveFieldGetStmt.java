package com.zalviren.tir.reflectstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.resolve.ResolvedType;

/**
 * This Expression represents using Reflection to get the value of the field of an object or a
 * class.
 *
 * <p>{@link #owner} may not be an array type. {@link #fieldName} must be a field of
 * {@link #owner}.
 */
public final class ReflectiveFieldGetStmt extends Expression implements Receiver {

  private final ResolvedType owner;
  private final String fieldName;
  private Expression instance;

  public ReflectiveFieldGetStmt(final ResolvedType owner,
                                final Expression instance,
                                final String fieldName) {
    // The expression's type is the field's declared type, looked up by name on the owner.
    super(ExpressionKind.reflectiveFieldGet, owner.getFieldType(fieldName));
    assert !owner.isArray();
    this.owner = owner;
    this.fieldName = fieldName;
    this.instance = instance;
  }

  public final ResolvedType getOwner() {
    return owner;
  }

  public final String getFieldName() {
    return fieldName;
  }

  @Override
  public final Expression getTarget() {
    return instance;
  }

  /**
   * Replaces the receiver; the owner and field name stay fixed.
   */
  public final void setInstance(final Expression instance) {
    this.instance = instance;
  }

  @Override
  public final Expression[] getOperands() {
    // The only operand is the instance, which may be null for a field on a class rather than an
    // object.
    return new Expression[]{instance};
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
    return getIdentity() + ": " + owner + ".getDeclaredField(" + fieldName + ").get("
            + describeTarget() + ")";
  }
}
