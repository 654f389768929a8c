/*
 * Wraps a single invocation step that must complete without throwing, and takes the invocation's
 * type as its own. The operand is its only child and can be replaced through setOperand. Matching,
 * hashing and equality all go through the operand alone, so two wrappers around equal operands are
 * interchangeable.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents passing a method invocation as argument which will be run and if
 * an exception is thrown, the test will fail.
 */
public class AssertDoesNotThrow extends Step implements Nested {

  private Step operand;

  public AssertDoesNotThrow(Step operand) {
    super(ExprKind.assertDoesNotThrow, operand.getType());
    // This check runs only with assertions enabled, and setOperand does not repeat it, so a
    // replacement operand is stored as given.
    assert operand instanceof Invocation : "assertDoesNotThrow needs an invocation as argument";
    this.operand = operand;
  }

  public final Step getOperand() {
    return operand;
  }

  public final void setOperand(Step newOperand) {
    operand = newOperand;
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
  public List<Step> children() {
    return Collections.singletonList(operand);
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit(this);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    // super.equalsWith is not consulted here; the identity and class checks plus the operand match
    // decide the result.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AssertDoesNotThrow that = (AssertDoesNotThrow) o;
    return eqLike.check(operand, that.operand);
  }

  @Override
  public final int hashDepth(int l) {
    return hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final AssertDoesNotThrow that = (AssertDoesNotThrow) o;
    return operand.equals(that.operand);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operand);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append("AssertDoesNotThrow(")
        .append(operand.describe())
        .append(")");
    return sb.toString();
  }
}
