/*
 * Represents an assertion that a step is, or with negation is not, an instance of a type. The
 * tested type is passed to the superclass as the step's own type, so getType() supplies the
 * right-hand side of instanceof. The instance is the single child and may be replaced, the message
 * is mutable, and negation is fixed at construction. Matching and hashing use the superclass part,
 * the instance and the negation flag, while the message only affects ordering and printing.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Models the assertTrue(x instanceof Y) or assertFalse(x instanceof Y) call.
 */
public class AssertInstanceOf extends Step implements Nested {

  private Step instance;
  private String message;
  private final boolean negated;

  public AssertInstanceOf(
      TypeTerm assertionType,
      Step instance,
      String message,
      boolean negation) {

    super(ExprKind.assertInstanceOf, assertionType);
    this.instance = instance;
    this.message = message;
    this.negated = negation;
  }

  // Setters/getters

  public final Step getInstance() {
    return instance;
  }

  public final void setInstance(Step instance) {
    this.instance = instance;
  }

  public final void setMessage(String message) {
    this.message = message;
  }

  public final String getMessage() {
    return message;
  }

  public final boolean isNegated() {
    return negated;
  }

  @Override
  public List<Step> children() {
    return Collections.singletonList(instance);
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
    return tv.visit2(this);
  }

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    // The message is not compared, so two assertions that differ only in message text match.
    if (!super.equalsWith(o, eqLike)) return false;
    if (!eqLike.check(instance, ((AssertInstanceOf) o).instance)) return false;
    if (negated != ((AssertInstanceOf) o).negated) return false;
    return true;
  }

  @Override
  public final int hashDepth(int l) {
    // Depth 0 leaves the instance out; deeper levels add it hashed one level shallower, e.g.
    // hashDepth(2) includes instance.hashDepth(1).
    if (l == 0) return Objects.hash(super.hashDepth(l), negated);

    return Objects.hash(super.hashDepth(l), instance.hashDepth(l - 1), negated);
  }

  /**
   * Orders non-negated before negated, then by message; a null message sorts first.
   */
  @Override
  protected final int compareDetails(Step l1) {
    assert getClass().equals(l1.getClass()) : "Same class step is expected";
    AssertInstanceOf that = (AssertInstanceOf) l1;
    // For example, two non-negated assertions with messages "a" and "b" skip this branch and get a
    // negative result from String's natural order.
    if (negated != that.negated) {
      return negated ? 1 : -1;
    }
    return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(this.message, that.message);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    // Negation picks assertFalse over assertTrue instead of adding a "!" prefix, and a null
    // message is printed as "message: null".
    if (negated) {
      sb.append("assertFalse(");
    } else {
      sb.append("assertTrue(");
    }
    sb.append(instance.describe())
        .append(" instanceof ")
        .append(getType())
        .append(", ");
    sb.append("message: ")
        .append(message)
        .append(")");
    return sb.toString();
  }
}
