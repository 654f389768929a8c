/*
 * Represents a function or method parameter as a Step node of kind argument that carries its
 * inferred type. It has no children, reports itself as neither leaf, simple nor constant, and
 * dispatches to the visitor's overload for this class. Equality is identity only.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

/** The expression that represents a function/method parameter. */
public final class ArgumentExpr extends Step {

  /**
   * Instantiate argument expression with inferred type information {@code inferred}.
   *
   * @param inferred type
   */
  public ArgumentExpr(final TypeTerm inferred) {
    super(ExprKind.argument, inferred);
  }

  @Override
  public final List<Step> children() {
    return Collections.emptyList();
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  @Override
  public final boolean isSimple() {
    return false;
  }

  @Override
  public final boolean isConstant() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equals(final Object other) {
    // Identity equality means two parameter nodes with equal types are still distinct.
    return this == other;
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    // The text is whatever appendTo writes, then "param" and the value from describe().
    result.append("param").append(this.describe().getValue());
    return result.toString();
  }
}
