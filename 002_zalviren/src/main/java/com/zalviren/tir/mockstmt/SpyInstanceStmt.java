/*
 * Models a spy wrapped around another expression, which it holds as its single operand; its type
 * is copied from that expression at construction. MockInstanceMethodStmt accepts this kind as a
 * receiver and allows call-real-method actions only on it.
 */
package com.zalviren.tir.mockstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Leaf;
import com.zalviren.tir.expression.Receiver;

import java.util.Objects;

/**
 * This Expression represents a spy instance of a class instance.
 */
public final class SpyInstanceStmt extends Leaf implements Receiver {

  private Expression target;

  public SpyInstanceStmt(final Expression target) {
    super(ExpressionKind.spyInstance, target.getType());
    this.target = target;
  }

  @Override
  public final Expression getTarget() {
    return target;
  }

  public final void setTarget(final Expression target) {
    // The type fixed in the constructor is not recomputed, so it stays the original target's type.
    this.target = target;
  }

  @Override
  public final Expression[] getOperands() {
    return new Expression[] {target};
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
    // Targets are compared by content through sameAs, which matches contentHash, since that hashes
    // the target's content hash.
    return super.sameAs(o) && target.sameAs(((SpyInstanceStmt) o).target);
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), target.contentHash());
  }

  @Override
  public final String toString() {
    return getIdentity() + ": " + "Mockito.spy(" + describeTarget() + ")";
  }
}
