/*
 * Represents an assertion that running a body step throws a given exception type. The exception
 * type is kept as the step's own type through the superclass, and the body is the single,
 * replaceable child. Matching and hashing combine that type with the body, and toString prints the
 * type before the described body.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Models assertThrows(Exception, void)
 *
 */
public final class AssertThrows extends Step implements Nested {

  private Step body;

  public AssertThrows(TypeTerm exception, Step body) {
    super(ExprKind.assertException, exception);
    this.body = body;
  }

  public final Step getBody() {
    return body;
  }

  public final void setBody(Step body) {
    this.body = body;
  }

  @Override
  public final List<Step> children() {
    return Collections.singletonList(body);
  }

  @Override
  public final boolean isPure() {
    return false;
  }

  @Override
  public final boolean isCollectable() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit(this);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    AssertThrows that = (AssertThrows) o;
    if (!super.equalsWith(o, eqLike)) return false;
    if (!eqLike.check(body, that.body)) return false;

    return true;
  }

  @Override
  public final int hashDepth(int l) {
    // Depth 0 hashes only what the superclass covers; deeper levels add the body hashed one level
    // shallower, e.g. hashDepth(1) adds body.hashDepth(0).
    if (l == 0) return super.hashDepth(l);

    return Objects.hash(super.hashDepth(l), body.hashDepth(l - 1));
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append("assertThrows(")
        .append(getType())
        .append(", ")
        .append(body.describe())
        .append(")");
    return sb.toString();
  }
}
