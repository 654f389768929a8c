/*
 * Wraps an ImmediateExpr as the matcher's single argument step and takes its type from that
 * expression. equals and hashCode use the expression's own equals, whereas equalsWith hands both
 * expressions to the supplied checker and hashDepth recurses into the expression with a depth
 * budget.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A matcher that wraps an immediate expression.
 */
public final class ImmediateMatcher extends AbstractMatcher {
  public final ImmediateExpr invocationMatcher;

  public ImmediateMatcher(ImmediateExpr invocationMatcher) {
    this.invocationMatcher = invocationMatcher;
  }

  @Override
  public final List<Step> getArguments() {
    // Collections.singletonList is immutable, so callers cannot add to or remove from the returned
    // arguments.
    return Collections.singletonList(invocationMatcher);
  }

  @Override
  public final TypeTerm getType() {
    return invocationMatcher.getType();
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ImmediateMatcher that = (ImmediateMatcher) o;
    return invocationMatcher.equals(that.invocationMatcher);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(invocationMatcher);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker checker) {
    if (o instanceof ImmediateMatcher) {
      return checker.check(invocationMatcher, ((ImmediateMatcher) o).invocationMatcher);
    }
    return false;
  }

  @Override
  public final int hashDepth(int depth) {
    // Depth 0 stops the recursion with the constant 1; otherwise the expression is hashed one
    // level shallower, e.g. hashDepth(2) calls invocationMatcher.hashDepth(1).
    if (depth == 0) {
      return 1;
    }
    return invocationMatcher.hashDepth(depth - 1);
  }

  @Override
  public final String toString() {
    return "immediate(" +
        invocationMatcher.describe() +
        ")";
  }

  @Override
  public final <U> U accept(MatcherVisitor<U> visitor) {
    return visitor.visitImmediate(this);
  }
}
