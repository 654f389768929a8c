/*
 * Models a leaf of kind mockDeferToSystemLoader that holds a list of package names. Unlike the
 * other leaves here it carries data, so sameAs and contentHash extend the inherited comparison
 * with that list.
 */
package com.zalviren.tir.mockstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Leaf;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.List;
import java.util.Objects;

/**
 * This Expression represents using the @PowerMockIgnore annotation on a unit test to ignore the
 * given packages from PowerMock byte code manipulation.
 */
public class PowerMockIgnoreStmt extends Leaf {

  private final List<String> packages;

  public PowerMockIgnoreStmt(final ResolvedType type, final List<String> packages) {
    super(ExpressionKind.mockDeferToSystemLoader, type);
    // Both asserts run only with Java assertions enabled; the list reference is kept as passed, so
    // later changes to the caller's list show through every method here.
    assert type.isVoid();
    assert !packages.isEmpty();
    this.packages = packages;
  }

  public final List<String> getPackages() {
    return packages;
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
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean sameAs(final Object o) {
    return super.sameAs(o) && Objects.equals(this.packages, ((PowerMockIgnoreStmt) o).packages);
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), packages);
  }

  @Override
  public String toString() {
    // Packages a.b and c.d print as @PowerMockIgnore(a.b, c.d).
    return getIdentity() + ": " + "@PowerMockIgnore(" + String.join(", ", packages) + ")";
  }
}
