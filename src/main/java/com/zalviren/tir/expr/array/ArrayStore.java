package com.zalviren.tir.expr.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.ArrayAccessNode;
import com.zalviren.tir.matchers.Assigning;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.TypeUtils2;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Array element assignment; the node's type is that of the stored element and the assigned value
 * must fit it.
 */
public class ArrayStore extends ArrayAccessNode implements Assigning {

  private Step value;

  /**
   * Instantiates an array store node.
   *
   * <p>The array store node is used as assignment outer expression. Its result type must flow from
   * the assigned value.
   *
   * @param array the array step
   * @param index the index into the array
   * @param value the value to store in the array
   */
  public ArrayStore(final Step array, final Step index, final Step value) {
    super(ExprKind.arrayStore, array, index);
    // The value must be assignable to the element type; checked only with assertions enabled, and
    // setValue does not recheck it.
    assert TypeUtils2.isAssignable(value.getType(), this.getType())
        : "Result type must flow from assigned value";
    this.value = value;
  }

  @Override
  public final Step getValue() {
    return value;
  }

  public final void setValue(Step value) {
    this.value = value;
  }

  /** Returns the ordered list of operands of {@code this} operation. */
  @Override
  public List<Step> children() {
    // Operands are array, index, value in that order, extending the access operands with the
    // assigned value.
    return Arrays.asList(left, right, value);
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  @Override
  public final boolean isSimple() {
    return false;
  }

  /**
   * Returns result of invoking accept on visitor specified by this matcher.
   *
   * @param visitor for instruction visitor
   * @param <T> visitor return type
   * @return result of visiting this matcher
   */
  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equalsWith(final Object obj, final Matcher.EqualityChecker checker) {
    // Array and index are compared by super.equalsWith, which also establishes the cast below is
    // valid.
    return super.equalsWith(obj, checker) //
            && checker.check(value, ((ArrayStore) obj).value);
  }

  /**
   * Computes the shapeHash code for this matcher.
   *
   * <p>Simple matchers compute an hash code based on their constant value, empty, and leaf matchers
   * delegate to simple matchers, only complex matchers compute a hash code based on the children's
   * hash codes.
   *
   * @return computed shapeHash code
   */
  @Override
  public final int hashDepth(final int index) {
    // Beyond level 0 only the value is added here; the array and index come in through
    // super.hashDepth.
    return index == 0
        ? super.hashDepth(index)
        : Objects.hash(super.hashDepth(index), value.hashDepth(index - 1));
  }

  @Override
  public String toString() {
    StringBuilder result;
    result = new StringBuilder();
    // Prints as an assignment, e.g. "a[i] = v".
    result.append(formatAccess());
    result.append(" = ");
    result.append(describeValue());
    return result.toString();
  }
}
