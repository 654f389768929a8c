/*
 * Represents a leaf step standing for an injected dependency of the given type, optionally tied to
 * a bean name. It has no children and reports itself pure; equality, hashing and same-kind
 * ordering each extend the base behaviour with the nullable bean name.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class InjectDependencyExpr extends Step {
  @Nullable
  private final String beanName;

  public InjectDependencyExpr(TypeTerm type, @Nullable String beanName) {
    super(ExprKind.injectDependency, type);
    this.beanName = beanName;
  }

  @Nullable
  public final String getBeanName() {
    return beanName;
  }

  @Override
  public final boolean equalsWith(Object that, EqualityChecker checker) {
    return super.equalsWith(that, checker)
           && Objects.equals(beanName, ((InjectDependencyExpr) that).beanName);
  }

  @Override
  public final int hashDepth(int depth) {
    return Objects.hash(super.hashDepth(depth), beanName);
  }

  @Override
  public List<Step> children() {
    return Collections.emptyList();
  }

  @Override
  public final boolean isPure() {
    return true;
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  protected final int compareSameKind(Step o) {
    InjectDependencyExpr that = (InjectDependencyExpr) o;
    // Either name may be null, so comparison goes through compareNullableStrings instead of
    // String.compareTo.
    return MatcherOrdering.compareNullableStrings(beanName, that.beanName);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append("InjectDependency(type=").append(getType());
    // The bean name part is printed only when present, e.g. InjectDependency(type=T) versus
    // InjectDependency(type=T, beanName='b') after the appendTo prefix.
    if (beanName != null) {
      sb.append(", beanName='").append(beanName).append('\'');
    }
    sb.append(')');
    return sb.toString();
  }
}
