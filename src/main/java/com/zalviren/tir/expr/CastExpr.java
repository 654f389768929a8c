/*
 * Represents a cast of one inner step to the given type term. The inner step is both its only
 * child and the value it exposes through Assigning, and setInner may replace it. Purity comes from
 * the inner step alone, since the cast itself reports no state or side effects.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Assigning;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CastExpr extends Step implements Assigning {
  private Step inner;

  public CastExpr(TypeTerm type, Step inner) {
    super(ExprKind.cast, type);
    this.inner = inner;
  }

  @Override
  public final Step getValue() {
    return inner;
  }

  public final void setInner(Step inner) {
    this.inner = inner;
  }

  @Override
  public final List<Step> children() {
    return Collections.singletonList(inner);
  }

  @Override
  public final boolean isStateful() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final boolean isPure() {
    return inner.isPure();
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker equalityChecker) {
    // The cast of o runs only if super.equalsWith returned true, as && short-circuits.
    return super.equalsWith(o, equalityChecker)
      && equalityChecker.check(inner, ((CastExpr) o).inner);
  }

  @Override
  public final int hashDepth(int depth) {
    // At depth 0 only the base hash counts; at depth 2 the inner step is hashed at depth 1.
    return depth == 0 ? super.hashDepth(depth)
      : Objects.hash(super.hashDepth(depth), inner.hashDepth(depth - 1));
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append("(").append(getType().toString()).append(")");
    sb.append(" (").append(describeValue()).append(")");
    return sb.toString();
  }
}
