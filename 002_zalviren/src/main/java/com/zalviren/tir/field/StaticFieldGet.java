/*
 * Expression that reads a named static field of a non-array owner type. It has no operands, takes
 * its type from the owner's field type, and reports itself as not writing. It compares, hashes and
 * prints owner and name.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/** Read a static field. */
public final class StaticFieldGet extends Expression {

  private final ResolvedType owner;
  private final String name;

  public StaticFieldGet(ResolvedType owner, String name) {
    super(ExpressionKind.staticFieldGet, owner.getFieldType(name));

    assert !owner.isArray();

    this.owner = owner;
    this.name = name;
  }

  public ResolvedType getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  @Override
  public Expression[] getOperands() {
    // Returns a fresh empty array, so the inherited validate null-operand check always passes.
    return new Expression[0];
  }

  @Override
  public boolean isWrite() {
    return false;
  }

  @Override
  public <T> T accept(TirVisitor<T> visitor) {
    return visitor.visitStaticFieldGet(this);
  }

  @Override
  public boolean sameAs(Object other) {
    return super.sameAs(other)
        && Objects.equals(owner, ((StaticFieldGet) other).owner)
        && Objects.equals(name, ((StaticFieldGet) other).name);
  }

  @Override
  public int contentHash() {
    return Objects.hash(super.contentHash(), owner, name);
  }

  @Override
  public String toString() {
    // The owner prints through its own toString, so the output is "#3: " followed by the owner, a
    // dot and the field name.
    final StringBuilder sb = new StringBuilder()
        .append(getIdentity())
        .append(": ")
        .append(owner)
        .append(".")
        .append(name);

    return sb.toString();
  }
}
