/*
 * Models an assertion step of void type that compares an expected operand with an actual one, may
 * be negated, and carries a message. Equality and hashing look at the two operands and the
 * negation flag, while the message only affects printing and the final tie-break in ordering.
 * Subclasses supply the expression kind and build their printed form from argumentsString.
 */
package com.zalviren.tir.matchers;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Base class of void assertions on an expected and an actual step with a message.
 */
public abstract class BinaryAssertion extends Step implements Nested {

  private Step first;
  private Step second;
  private String key;
  private final boolean reversed;

  /**
   * When assertions are enabled, fails with an AssertionError unless the given type equals the
   * shared void type; the type itself comes from the caller.
   */
  protected BinaryAssertion(
      ExprKind exprKind,
      ClassTypeTerm voidType,
      Step first,
      Step second,
      String key,
      boolean reverse) {
    super(exprKind, voidType);
    assert voidType.equals(TypeUtils2.voidType) : "assert should return void";
    this.first = first;
    this.second = second;
    this.key = key;
    this.reversed = reverse;
  }

  public final Step getLeft() {
    return first;
  }

  public final void setLeft(Step first) {
    this.first = first;
  }

  public Step getRight() {
    return second;
  }

  public final void setRight(Step second) {
    this.second = second;
  }

  public final void setKey(String key) { this.key = key; }

  public final String getMessage() {
    return key;
  }

  public final boolean isNegated() {
    return reversed;
  }

  /**
   * Lists both operands.
   *
   * @return Operand steps.
   */
  @Override
  public List<Step> children() {
    return Arrays.asList(first, second);
  }

  /**
   * Reports assertions as non-deterministic, unlike the Step default of true.
   */
  @Override
  public boolean isDeterministic() {
    return false;
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  //
  // equals/isEqual/hashCode
  //
  @Override
  public final boolean equalsWith(Object o, EqualityChecker checker) {
    if (super.equalsWith(o, checker) && checker.check(first, ((BinaryAssertion) o).first)
        && checker.check(second, ((BinaryAssertion) o).second)
        && reversed == ((BinaryAssertion) o).reversed) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashDepth(int i) {
    // The type is left out because it is always void. `key` is left out to stay consistent with
    // `equalsWith`.
    if (i == 0)
      return Objects.hash(reversed);
    return Objects.hash(first.hashDepth(i - 1), second.hashDepth(i - 1), reversed);
  }

  //
  // toString
  //
  protected final String argumentsString() {
    // Prints operands by their step identifiers, for example "expected: #4, actual: #7, message:
    // null" when no key was set.
    final StringBuilder sb = new StringBuilder();
    sb.append("expected: ").append(getLeft().describe()).append(", ");
    sb.append("actual: ").append(getRight().describe()).append(", ");
    sb.append("message: ").append(key);
    return sb.toString();
  }

  //
  // compareTo
  //
  @Override
  protected final int compareDetails(Step otherStep) {
    // Runs last in Step.compareWith, only after kind, class, type and operands tie; a non-negated
    // assertion sorts before a negated one, and then keys compare alphabetically.
    assert getClass().equals(otherStep.getClass()) : "Same class step is expected";
    BinaryAssertion other = (BinaryAssertion) otherStep;
    if (reversed != other.reversed) {
      return reversed ? 1 : -1;
    }
    // A null key sorts first.
    return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(key, other.key);
  }
}
