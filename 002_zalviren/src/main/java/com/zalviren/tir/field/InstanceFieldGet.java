/*
 * Expression that reads a named field of a non-array owner type from a target object, which is its
 * single operand. The four-argument constructor takes the type explicitly, and the three-argument
 * one looks it up on the owner. It reports itself as not writing, compares and hashes target,
 * owner and name, and prints as "#5: (#2).count".
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/** Read an instance field. */
public final class InstanceFieldGet extends Expression implements Receiver {

  private final ResolvedType owner;
  private final String name;

  private Expression target;

  public InstanceFieldGet(ResolvedType owner, Expression target, String name) {
    this(owner, owner.getFieldType(name), target, name);
  }

  public InstanceFieldGet(
      ResolvedType owner, ResolvedType type, Expression target, String name) {
    super(ExpressionKind.fieldGet, type);

    // These checks run only with assertions enabled; target must be non-null because sameAs,
    // contentHash and the operand list use it directly.
    assert !owner.isArray();
    assert type != null;
    assert target != null;

    this.owner = owner;
    this.name = name;
    this.target = target;
  }

  public ResolvedType getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  @Override
  public Expression getTarget() {
    return target;
  }

  /**
   * Replaces the target that getOperands returns; unlike the constructor, it does not assert
   * non-null.
   */
  public void setObject(Expression newTarget) {
    this.target = newTarget;
  }

  @Override
  public Expression[] getOperands() {
    return new Expression[] {target};
  }

  @Override
  public boolean isWrite() {
    return false;
  }

  @Override
  public <T> T accept(TirVisitor<T> visitor) {
    return visitor.visitInstanceFieldGet(this);
  }

  @Override
  public boolean sameAs(Object other) {
    return super.sameAs(other)
        && target.sameAs(((InstanceFieldGet) other).target)
        && Objects.equals(owner, ((InstanceFieldGet) other).owner)
        && Objects.equals(name, ((InstanceFieldGet) other).name);
  }

  @Override
  public int contentHash() {
    return Objects.hash(super.contentHash(), target.contentHash(), owner, name);
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append(getIdentity())
        .append(": ")
        .append(describeTargetParenthesized())
        .append(".")
        .append(name)
        .toString();
  }
}
