/*
 * Models a leaf expression of kind mockClass whose type is the class being mocked statically; it
 * has no operands, never counts as a write, dispatches to the visitor's overload for its own
 * class, and prints as a PowerMock.mockStatic call.
 */
package com.zalviren.tir.mockstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Leaf;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedType;

public final class MockClassStmt extends Leaf {

  public MockClassStmt(final ResolvedType mockedClass) {
    super(ExpressionKind.mockClass, mockedClass);
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final Expression[] getOperands() {
    return new Expression[0];
  }

  @Override
  public final boolean isWrite() {
    return false;
  }

  @Override
  public final String toString() {
    return getIdentity() + ": " + "PowerMock.mockStatic(" + getType() + ")";
  }
}
