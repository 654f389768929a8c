package com.zalviren.tir.reflectstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.expression.ValueSource;
import com.zalviren.tir.resolve.ResolvedType;

/**
 * This Expression represents using Reflection to set the value of the field of an object.
 *
 * <p>{@link #owner} may not be an array type. {@link #fieldName} must be a field of
 * {@link #owner}. {@link #value} must have a type compatible with the field type of
 * {@link #fieldName}.
 */

public final class ReflectiveFieldPutStmt extends Expression implements Receiver, ValueSource {

  private final ResolvedType owner;
  private final String fieldName;
  private Expression value;
  private Expression instance;

  public ReflectiveFieldPutStmt(final ResolvedType owner,
                                final Expression instance,
                                final String fieldName,
                                final Expression value) {
    // The statement's type is the field's type, not the owner's.
    super(ExpressionKind.reflectiveFieldPut, owner.getFieldType(fieldName));
    assert !owner.isArray();
    // The value must be assignable to the field type; setValue later does not re-check this.
    assert getType().isAssignableFrom(value.getType());
    this.owner = owner;
    this.fieldName = fieldName;
    this.value = value;
    this.instance = instance;
  }

  public final ResolvedType getOwner() {
    return owner;
  }

  public final String getFieldName() {
    return fieldName;
  }

  @Override
  public final Expression getValue() {
    return value;
  }

  public final void setValue(final Expression value) {
    this.value = value;
  }

  @Override
  public final Expression getTarget() {
    return instance;
  }

  public final void setInstance(final Expression instance) {
    this.instance = instance;
  }

  @Override
  public final Expression[] getOperands() {
    // Order is the instance first, then the value.
    return new Expression[]{instance, value};
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return getIdentity() + ": " + owner + ".getDeclaredField(" + fieldName + ").set("
            + describeTarget() + ", " + describeValue() + ")";
  }
}
