/*
 * Expression that stores its single operand, a value, into a named static field of a non-array
 * owner. It is typed by the field's type, reports itself as not reading, and compares, hashes and
 * prints owner, name and value.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.ValueSource;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/** Write to a static field. */
public final class StaticFieldPut extends Expression implements ValueSource {

  private final ResolvedType owner;
  private final String name;

  private Expression value;

  public StaticFieldPut(
      ResolvedType owner, String name, Expression value) {
    super(ExpressionKind.staticFieldPut, owner.getFieldType(name));

    assert !owner.isArray();
    // Checked only with assertions enabled: the field type must be assignable from the value's
    // type, and setValue does not repeat this check.
    assert getType().isAssignableFrom(value.getType());

    this.owner = owner;
    this.name = name;
    this.value = value;
  }

  @Override
  public Expression getValue() {
    return value;
  }

  public void setValue(Expression newValue) {
    this.value = newValue;
  }

  public ResolvedType getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  @Override
  public Expression[] getOperands() {
    // The value is the only operand, since a static field has no target object.
    return new Expression[] {value};
  }

  @Override
  public boolean isRead() {
    return false;
  }

  @Override
  public <T> T accept(TirVisitor<T> visitor) {
    return visitor.visitStaticFieldPut(this);
  }

  /**
   * As with instance puts, the value is compared and hashed too, so puts of different values to
   * one field are not judged the same.
   */
  @Override
  public boolean sameAs(Object other) {
    return super.sameAs(other)
        && value.sameAs(((StaticFieldPut) other).value)
        && Objects.equals(owner, ((StaticFieldPut) other).owner)
        && Objects.equals(name, ((StaticFieldPut) other).name);
  }

  @Override
  public int contentHash() {
    return Objects.hash(super.contentHash(), value.contentHash(), owner, name);
  }

  @Override
  public String toString() {
    // describeValue gives a literal for an immediate value and an identity otherwise, so the
    // output reads like "#7: " then the owner, ".name = #5".
    return new StringBuilder()
        .append(getIdentity())
        .append(": ")
        .append(owner)
        .append(".")
        .append(name)
        .append(" = ")
        .append(describeValue())
        .toString();
  }
}
