/*
 * Models the this reference as a Step typed with the test class's forward-declared type term. It
 * has no children, is not constant, and every instance compares equal to every other.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Collections;
import java.util.List;

/** Pseudo matcher for this expression. */
public final class ThisExpr extends Step {

  /** Constructs {@code this} expression object. */
  public ThisExpr() {
    super(ExprKind.thisExpr, TestClassForwardDeclaration.TYPE_TERM);
  }

  @Override
  public final List<Step> children() {
    return Collections.emptyList();
  }

  @Override
  public final boolean isConstant() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equalsWith(final Object obj, final Matcher.EqualityChecker checker) {
    if (obj == this) {
      return true;
    } else if (obj == null) {
      return false;
    }
    // Any two ThisExpr objects count as equal and the checker is never consulted, since the node
    // holds nothing beyond its fixed kind and type.
    if (getClass() == obj.getClass()) {
      return true;
    }
    return false;
  }

  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    result.append("this");
    return result.toString();
  }
}
