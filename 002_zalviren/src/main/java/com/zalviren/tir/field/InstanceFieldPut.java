/*
 * Expression that stores a value into a named field of a non-array owner, with the target object
 * and the value as its two operands, in that order. Its type is the field's declared type, looked
 * up from owner and name, and it reports itself as not reading. Comparison and hashing cover
 * target, value, owner and name, and toString prints target, field and value.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.expression.ValueSource;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/** Write to an instance field. */
public final class InstanceFieldPut extends Expression implements Receiver, ValueSource {

  private final ResolvedType owner;
  private final String name;

  private Expression value;
  private Expression target;

  public InstanceFieldPut(
      ResolvedType owner, Expression target, String name, Expression value) {
    super(ExpressionKind.fieldPut, owner.getFieldType(name));

    assert !owner.isArray();
    // Runs only with assertions enabled: the field type must be assignable from the value's type,
    // and setValue does not recheck this later.
    assert getType().isAssignableFrom(value.getType());

    this.owner = owner;
    this.name = name;
    this.value = value;
    this.target = target;
  }

  public ResolvedType getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  @Override
  public Expression getValue() {
    return value;
  }

  public void setValue(Expression newValue) {
    this.value = newValue;
  }

  @Override
  public Expression getTarget() {
    return target;
  }

  public void setTarget(Expression newTarget) {
    this.target = newTarget;
  }


  @Override
  public Expression[] getOperands() {
    // The order is target then value; the inherited validate rejects a null in either slot.
    return new Expression[] {target, value};
  }

  @Override
  public boolean isRead() {
    return false;
  }

  @Override
  public <T> T accept(TirVisitor<T> visitor) {
    return visitor.visitInstanceFieldPut(this);
  }

  /**
   * The value operand is compared and hashed too, so two puts that differ only in the stored value
   * are not judged the same.
   */
  @Override
  public boolean sameAs(Object other) {
    return super.sameAs(other)
        && target.sameAs(((InstanceFieldPut) other).target)
        && value.sameAs(((InstanceFieldPut) other).value)
        && Objects.equals(owner, ((InstanceFieldPut) other).owner)
        && Objects.equals(name, ((InstanceFieldPut) other).name);
  }

  @Override
  public int contentHash() {
    return Objects.hash(
        super.contentHash(), target.contentHash(), value.contentHash(), owner, name);
  }

  @Override
  public String toString() {
    // describeValue prints a literal for an immediate value and its identity otherwise, giving
    // e.g. "#6: (#2).count = #4".
    return new StringBuilder()
        .append(getIdentity())
        .append(": ")
        .append(describeTargetParenthesized())
        .append(".")
        .append(name)
        .append(" = ")
        .append(describeValue())
        .toString();
  }
}
